/*
 * Holds one custom permission name as a constant for code to reference.
 */
package com.garbetor.england2015;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garbetor.england2015.permission.C2D_MESSAGE";
    }
}
