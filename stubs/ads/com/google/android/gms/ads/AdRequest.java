package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad request: ad services are not rebuilt here. It carries nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
