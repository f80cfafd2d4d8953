/*
 * Creates and fills the local SQLite database "England2015" at version 1. onCreate, called by
 * SQLiteOpenHelper when the database is first created, builds four tables and seeds one row each
 * in first_load and vote_application. setMatches replaces the whole matches table, which
 * CalendarFragment later reads round by round.
 */
package com.garbetor.england2015;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
// constructor
        super(context, "England2015", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table first_load (" + "_id integer primary key autoincrement," + "load numeric" + ");"); // this table marks the first application load

        // One ContentValues is reused for every insert; clearing it between rows keeps the
        // previous row's keys out of the next one.
        ContentValues cv = new ContentValues();
        cv.put("load", 0);
        db.insert("first_load", null, cv);
        cv.clear();

        db.execSQL("create table teams (" + "_id integer primary key," + "name text," + "matches_played numeric," + "won numeric," + "draw numeric," + "lost numeric," + "goals_for numeric," + "goals_against numeric," + "goals_difference numeric," + "points numeric," + "logo numeric" + ");"); // this table for team's statistic (League Table)
        // The column names here must match the query strings in CalendarFragment; time holds
        // seconds, which the reader multiplies by 1000.
        db.execSQL("create table matches (" + "_id integer primary key autoincrement," + "home_team text," + "away_team text," + "home_team_id numeric," + "away_team_id numeric," + "home_team_score numeric," + "away_team_score numeric," + "time numeric," + "match_status numeric," + "id_round numeric," + "event_id numeric" + ");"); // this table contains matches from all rounds

        db.execSQL("create table vote_application (" + "_id integer primary key autoincrement," + "counter numeric," + "done numeric" + ");"); // this table contains the counter and the done flag for the request to rate the application; both start at 0
        cv.put("counter", 0);
        cv.put("done", 0);
        db.insert("vote_application", null, cv);
        cv.clear();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void setMatches(SQLiteDatabase db, ArrayList < String > homeTeams, ArrayList < String > awayTeams, ArrayList < Integer > homeTeamsId, ArrayList < Integer > awayTeamsId, ArrayList < Integer > homeTeamScores, ArrayList < Integer > awayTeamScores, ArrayList < Long > times, ArrayList < Integer > matchStatuses, ArrayList < Integer > roundIds, ArrayList < Integer > eventIds) {
        // Every existing match is deleted first, so afterwards the table holds only the given
        // rows; an empty homeTeams leaves it empty.
        db.delete("matches", null, null);
        ContentValues cv = new ContentValues();
        // The row count comes from homeTeams alone; each other list needs at least that many
        // entries, or get(i) throws IndexOutOfBoundsException partway through, after the delete
        // has already run.
        for (int i = 0, len = homeTeams.size(); i < len; i++) {
            cv.put("home_team", homeTeams.get(i));
            cv.put("away_team", awayTeams.get(i));
            cv.put("home_team_id", homeTeamsId.get(i));
            cv.put("away_team_id", awayTeamsId.get(i));
            cv.put("home_team_score", homeTeamScores.get(i));
            cv.put("away_team_score", awayTeamScores.get(i));
            cv.put("time", times.get(i));
            cv.put("match_status", matchStatuses.get(i));
            cv.put("id_round", roundIds.get(i));
            cv.put("event_id", eventIds.get(i));

            db.insert("matches", null, cv);
            cv.clear();
        }
    }
}
