/*
 * Drives the calendar screen against matches written straight into the database: setup fixes the
 * default time zone, stores three matches through DBHelper and builds EnglandActivity, whose
 * fragment fills the calendar list. One test reads group and child views from the list's adapter
 * to check round titles, teams, kick-off text and score colour; the other two tap a match through
 * tapMatch and press a button on the dialog that the tap shows. The zone saved when the instance
 * is built is put back after each test.
 */
package com.garbetor.england2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.garbetor.england2015.Launcher.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Read when JUnit builds the instance for a test, before storeMatchesAndOpen changes the
     * default, so it holds the zone to put back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private EnglandActivity activity;
    private ExpandableListView calendar;

    @Before
    public void storeMatchesAndOpen() {
        // A fixed zone makes the kick-off text come out the same on any machine that runs the
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Round 1 has a finished and a live match, round 2 none, round 3 one not started; 1786802400 is
        // 15.08.2026 14:00 UTC, shown two hours back in the device's zone.
        dbHelper.setMatches(db, list("Arsenal", "Everton", "Chelsea"), list("Chelsea", "Liverpool", "Arsenal"),
                list(1, 3, 2), list(2, 4, 1), list(2, 1, 0), list(1, 0, 0),
                list(1786802400L, 1786811400L, 1787407200L), list(2, 1, 0), list(1, 1, 3), list(101, 102, 103));
        db.close();
        // setup() takes the activity through creation to resumed; with no saved state, onCreate
        // adds the calendar fragment, and the matches are already stored by then.
        activity = Robolectric.buildActivity(EnglandActivity.class).setup().get();
        calendar = (ExpandableListView) activity.findViewById(R.id.calendar);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void showsEachRoundWithItsMatches() {
        ExpandableListAdapter rounds = calendar.getExpandableListAdapter();
        // Three groups though only rounds 1 and 3 hold matches, so a round in between with none
        // still gets a group, checked empty below.
        assertEquals(3, rounds.getGroupCount());
        assertEquals("1 Round", text(rounds.getGroupView(0, true, null, calendar), R.id.textNumberRound));
        assertEquals("2 Round", text(rounds.getGroupView(1, true, null, calendar), R.id.textNumberRound));
        assertEquals(2, rounds.getChildrenCount(0));
        assertEquals(0, rounds.getChildrenCount(1));
        assertEquals(1, rounds.getChildrenCount(2));

        View finished = rounds.getChildView(0, 0, false, null, calendar);
        assertEquals("Arsenal", text(finished, R.id.textHomeTeam));
        assertEquals("Chelsea", text(finished, R.id.textAwayTeam));
        assertEquals("15.08.2026, 15:00", text(finished, R.id.textKickOff));
        assertEquals("2 : 1", text(finished, R.id.textMatchScore));
        // Status 2, the finished match, keeps the score black, while status 1 in the next row
        // turns it red.
        assertEquals(Color.BLACK, score(finished).getCurrentTextColor());

        View live = rounds.getChildView(0, 1, false, null, calendar);
        assertEquals("1 : 0", text(live, R.id.textMatchScore));
        assertEquals("15.08.2026, 17:30", text(live, R.id.textKickOff));
        assertEquals(Color.RED, score(live).getCurrentTextColor());

        // A recycled row that was red turns black again for a match that is not live.
        View notStarted = rounds.getChildView(2, 0, false, live, calendar);
        assertEquals("Chelsea", text(notStarted, R.id.textHomeTeam));
        assertEquals("- : -", text(notStarted, R.id.textMatchScore));
        assertEquals(Color.BLACK, score(notStarted).getCurrentTextColor());
    }

    @Test
    public void okOpensTheMatchPage() {
        AlertDialog dialog = tapMatch(2, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Group 2 is round 3, whose only match is the third in the stored lists, with event id
        // 103, so its page address ends in 103.html.
        assertEquals("http://england.lorush.com/competitions/103.html", page.getDataString());
    }

    @Test
    public void cancelClosesTheDialog() {
        AlertDialog dialog = tapMatch(0, 1);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private AlertDialog tapMatch(int group, int child) {
        // Expanding first gives the child a place in the flat list; a child of a collapsed group
        // has no flat position to click.
        calendar.expandGroup(group);
        int position = calendar.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View row = calendar.getExpandableListAdapter().getChildView(group, child, false, null, calendar);
        // The click goes through the list's child-click handling with the child index as id, which
        // is what shows the dialog read back next.
        calendar.performItemClick(row, position, child);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static TextView score(View row) {
        return row.findViewById(R.id.textMatchScore);
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... values) {
        return new ArrayList<T>(Arrays.asList(values));
    }
}
