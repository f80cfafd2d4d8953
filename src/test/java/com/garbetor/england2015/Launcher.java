package com.garbetor.england2015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import scores.ScoresServer;

/**
 * The README's start command: starts the scores stand-in, launches MainActivity as a phone's
 * launcher would, lets its downloads finish, follows the intent that it starts and prints what the
 * screens show. It asserts nothing, and the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final PausedExecutorService downloads = new PausedExecutorService();

    @Test
    public void launch() throws Exception {
        ScoresServer scores = ScoresServer.start();
        try {
            Activity screen = settle(launchSplash());
            if (screen instanceof MainActivity) {
                TextView tryAgain = screen.findViewById(R.id.buttonTryAgain);
                System.out.println("Splash: " + (tryAgain.getVisibility() == View.VISIBLE ? tryAgain.getText() : "loading"));
                return;
            }
            ExpandableListView calendar = screen.findViewById(R.id.calendar);
            ExpandableListAdapter rounds = calendar.getExpandableListAdapter();
            for (int group = 0; group < rounds.getGroupCount(); group++) {
                System.out.println(text(rounds.getGroupView(group, true, null, calendar), R.id.textNumberRound));
                for (int child = 0; child < rounds.getChildrenCount(group); child++) {
                    View row = rounds.getChildView(group, child, false, null, calendar);
                    System.out.println("  " + text(row, R.id.textKickOff) + "  " + text(row, R.id.textHomeTeam)
                            + "  " + text(row, R.id.textMatchScore) + "  " + text(row, R.id.textAwayTeam));
                }
            }
        } finally {
            scores.stop();
        }
    }

    /** Starts MainActivity from the launcher; its downloads wait for settle. */
    MainActivity launchSplash() {
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Runs the downloads that the splash started and returns the screen shown next. */
    Activity settle(MainActivity splash) {
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) return splash;
        return Robolectric.buildActivity(EnglandActivity.class, next).setup().get();
    }

    /** The text that a row shows in its view with the given id. */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
