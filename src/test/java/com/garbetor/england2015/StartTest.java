package com.garbetor.england2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import scores.ScoresServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Both are HOST/PATH as ScoresServer maps a request URL to a file under its data folder, so a
     * folder holding one of them answers that download and gives 404 for the other.
     */
    private static final String TEAMS = "england.scores.example/teams.json";
    private static final String MATCHES = "scores.example/events/16/English-Premier-League-20162017.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Launcher launcher = new Launcher();
    private ScoresServer scores;

    @After
    public void stopScores() {
        scores.stop();
    }

    @Test
    public void firstStartStoresTheSeasonAndOpensTheCalendar() throws IOException {
        scores = ScoresServer.start();
        MainActivity splash = launcher.launchSplash();
        Activity next = launcher.settle(splash);

        assertTrue(next instanceof EnglandActivity);
        assertTrue(splash.isFinishing());
        // The current season is stored, which is what lets a later start in the same season keep
        // the stored teams.
        assertEquals(Arrays.asList("[" + currentSeason() + "]"), rows("SELECT load FROM first_load"));
        assertEquals(Arrays.asList("[1]"), rows("SELECT counter FROM vote_application"));
        // Columns come back in SELECT order: event 101 is Arsenal against Chelsea, 2 : 1, status
        // 2, round 1. In the teams rows, Everton's 4 points are a win (3) plus a draw (1), and its
        // goals 1 + 2 for and 1 + 0 against give a difference of 2.
        assertEquals("[101, Arsenal, Chelsea, 2, 1, 2, 1]", rows("SELECT event_id, home_team, away_team, "
                + "home_team_score, away_team_score, match_status, id_round FROM matches ORDER BY event_id").get(0));
        // Only the finished matches count: Arsenal beat Chelsea 2:1, Everton drew 1:1 with Liverpool and
        // won 2:0 at Chelsea; Liverpool's live 1:0 against Arsenal does not count yet.
        assertEquals(Arrays.asList(
                "[Arsenal, 1, 1, 0, 0, 2, 1, 1, 3]",
                "[Chelsea, 2, 0, 0, 2, 1, 4, -3, 0]",
                "[Everton, 2, 1, 1, 0, 3, 1, 2, 4]",
                "[Liverpool, 1, 0, 1, 0, 1, 1, 0, 1]"),
                rows("SELECT name, matches_played, won, draw, lost, goals_for, goals_against, goals_difference, points "
                        + "FROM teams ORDER BY _id"));
    }

    @Test
    public void tryAgainShowsWithoutTeamsAndStartsAgain() throws IOException {
        // Only the matches file is served, so the teams download gets a 404 and the splash stays,
        // with try again shown and the progress bar hidden.
        Path data = serve(MATCHES);
        MainActivity splash = launcher.launchSplash();
        assertSame(splash, launcher.settle(splash));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        View tryAgain = splash.findViewById(R.id.buttonTryAgain);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());

        // The server looks up its folder on each request, so adding the teams file now lets the
        // retry find it; Files.copy fails if the target already exists, which it doesn't here.
        copy(TEAMS, data);
        tryAgain.performClick();
        // Both views flip at once on the click, before any download runs, since the paused
        // executor holds them until settle.
        assertEquals(View.INVISIBLE, tryAgain.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        assertTrue(launcher.settle(splash) instanceof EnglandActivity);
        // One failed start and its retry leave the counter at 2, against 1 after a single start.
        assertEquals(Arrays.asList("[2]"), rows("SELECT counter FROM vote_application"));
    }

    @Test
    public void currentSeasonKeepsTheStoredTeams() throws IOException {
        // Teams named Old mark the stored ones: had the start downloaded teams, the first match
        // would read Arsenal against Chelsea, as in olderSeasonDownloadsTheTeams.
        storeSeason(currentSeason());
        serve(TEAMS, MATCHES);
        launcher.settle(launcher.launchSplash());

        assertEquals("[Old 1, Old 2]", rows("SELECT home_team, away_team FROM matches ORDER BY event_id").get(0));
    }

    @Test
    public void olderSeasonDownloadsTheTeams() throws IOException {
        // A season one year back counts as old, so the start downloads the teams, replaces the Old
        // names and stores the current season.
        storeSeason(currentSeason() - 1);
        serve(TEAMS, MATCHES);
        launcher.settle(launcher.launchSplash());

        assertEquals(Arrays.asList("[" + currentSeason() + "]"), rows("SELECT load FROM first_load"));
        assertEquals("[Arsenal, Chelsea]", rows("SELECT home_team, away_team FROM matches ORDER BY event_id").get(0));
    }

    @Test
    public void badMatchesKeepTheStoredOnesAndOpenTheCalendar() throws IOException {
        Path data = serve(TEAMS);
        // A cut-off JSON array, so reading the matches answer fails.
        writeMatches(data, "[{\"id\": 1,");
        storeSeason(currentSeason());
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One stored match, event 7; finding it alone afterwards shows the bad answer replaced
        // nothing.
        dbHelper.setMatches(db, list("Old 1"), list("Old 2"), list(1), list(2),
                list(3), list(0), list(1786802400L), list(2), list(1), list(7));
        db.close();

        assertTrue(launcher.settle(launcher.launchSplash()) instanceof EnglandActivity);
        assertEquals(Arrays.asList("[7, Old 1]"), rows("SELECT event_id, home_team FROM matches"));
    }

    @Test
    public void finishedMatchOfAnUnknownTeamCountsForTheKnownOne() throws IOException {
        Path data = serve(TEAMS);
        // Home id 1 is the row read back below, Arsenal in the served teams; away id 9 is the side
        // the test's name calls unknown.
        writeMatches(data, "[{\"id\": 1, \"event_id\": 5, \"home_id\": 1, \"away_id\": 9, "
                + "\"home_team_score\": 2, \"away_team_score\": 0, \"time\": 1786802400, \"match_status\": 2}]");

        assertTrue(launcher.settle(launcher.launchSplash()) instanceof EnglandActivity);
        // One finished 2 : 0 home win gives Arsenal one match, one win, 2 goals for, 0 against and
        // 3 points.
        assertEquals(Arrays.asList("[Arsenal, 1, 1, 2, 0, 3]"),
                rows("SELECT name, matches_played, won, goals_for, goals_against, points FROM teams WHERE _id = 1"));
    }

    /** The season by the rule in MainActivity.initialization: one starting in August counts from its year. */
    private static int currentSeason() {
        Calendar today = Calendar.getInstance();
        // July 2026 gives 2025, August 2026 gives 2026.
        return today.get(Calendar.MONTH) < Calendar.AUGUST ? today.get(Calendar.YEAR) - 1 : today.get(Calendar.YEAR);
    }

    /** Stores four teams named "Old 1" to "Old 4" as the given season's. */
    private static void storeSeason(int season) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        for (int id = 1; id <= 4; id++) {
            values.put("_id", id);
            values.put("name", "Old " + id);
            db.insert("teams", null, values);
        }
        values.clear();
        values.put("load", season);
        // An update, so the season lands only in a first_load row with _id 1 that the database
        // already holds.
        db.update("first_load", values, "_id = ?", new String[]{"1"});
        db.close();
    }

    /** Starts the scores stand-in on a data folder that holds the named sample files only. */
    private Path serve(String... files) throws IOException {
        Path data = folder.newFolder().toPath();
        for (String file : files) {
            copy(file, data);
        }
        // Kept in scores so stopScores ends it and clears the proxy settings after the test.
        scores = ScoresServer.start(data);
        return data;
    }

    /** Puts the given matches answer in a served data folder. */
    private static void writeMatches(Path data, String json) throws IOException {
        Files.createDirectories(data.resolve(MATCHES).getParent());
        Files.write(data.resolve(MATCHES), json.getBytes());
    }

    private static void copy(String file, Path data) throws IOException {
        Files.createDirectories(data.resolve(file).getParent());
        // Samples come from ScoresServer.DATA, a path read relative to the working directory
        // unless the scores.data property names another.
        Files.copy(Paths.get(ScoresServer.DATA, file), data.resolve(file));
    }

    private static List<String> rows(String sql) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> rows = new ArrayList<String>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            List<String> row = new ArrayList<String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString turns every column into text, so numbers compare as digits in the
                // joined row.
                row.add(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... values) {
        return new ArrayList<T>(Arrays.asList(values));
    }
}
