/*
 * Shows every round's matches as an expandable list, one group per round, read from the local
 * SQLite matches table. onCreateView first builds the round numbers with getCountRounds, then
 * getAllMatches fills six parallel lists indexed by round and then by match, and only after that
 * attaches MatchesAdapter, which reads those lists directly for its counts and row text. Tapping a
 * match opens a confirm dialog whose OK button launches a browser view intent for that match's
 * event id. A banner ad is requested below the list.
 */
package com.garbetor.england2015;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CalendarFragment extends Fragment {
    private ExpandableListView mMatches; // the ListView (team names, goals,...)
    private MatchesAdapter matchesAdapter; // the matches adapter for ListView

    /**
     * Holds 1..N from getCountRounds; its length is the group count, and each list below has one
     * entry per element, in the same order.
     */
    private int[] allRounds; // the array contains round numbers
    /**
     * Entry i holds round allRounds[i]'s array, and the six arrays of a round share length and
     * cursor row order, so one [group][child] pair addresses the same match in all of them.
     */
    private ArrayList<String[]> allEventsId; // event ids, needed for the match link on the website
    private ArrayList<String[]> allHomeTeams; // home team names array for all rounds  (ListView)
    private ArrayList<String[]> allAwayTeams; // away team names array for all rounds (ListView)
    /**
     * Status 0 also makes getAllMatches replace the score with "- : -".
     */
    private ArrayList<int[]> allMatchStatuses; // match statuses for all rounds; status 1 shows the score in red, others in black
    private ArrayList<String[]> allScores; // the array contains match scores for all rounds
    private ArrayList<String[]> allKickOff; // the array contains kick off time for all rounds

    // ListView data for 4 visible items
    private class ChildViewHolder {
        TextView mHomeTeams;
        TextView mAwayTeams;
        TextView mKickOff;
        TextView mMatchScore;
    }

    // ListView data for Round visible item
    private class GroupViewHolder {
        TextView mNumberRound;
    }

    // necessary for ListView to work (adapter)
    private class MatchesAdapter extends BaseExpandableListAdapter {

        private LayoutInflater childInflater;
        private LayoutInflater groupInflater;

        public MatchesAdapter(Context context) {
            childInflater = LayoutInflater.from(context);
            groupInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return allRounds.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return allHomeTeams.get(groupPosition).length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Items and ids are just the positions, which is what the stable-ids answer below
            // relies on.
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            GroupViewHolder groupHolder;

            // A null view means there is no recycled row to reuse; otherwise the holder kept in
            // its tag is used.
            if (view == null) {
                view = groupInflater.inflate(R.layout.header_list, null);

                groupHolder = new GroupViewHolder();
                groupHolder.mNumberRound = (TextView) view.findViewById(R.id.textNumberRound);

                view.setTag(groupHolder);
            } else {
                groupHolder = (GroupViewHolder) view.getTag();
            }

            // Example: allRounds[0] = 1 gives "1 Round".
            groupHolder.mNumberRound.setText(allRounds[groupPosition] + " Round");

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            ChildViewHolder childHolder;

            if (view == null) {
                view = childInflater.inflate(R.layout.matches, null);

                childHolder = new ChildViewHolder();
                childHolder.mHomeTeams = (TextView) view.findViewById(R.id.textHomeTeam);
                childHolder.mAwayTeams = (TextView) view.findViewById(R.id.textAwayTeam);
                childHolder.mKickOff = (TextView) view.findViewById(R.id.textKickOff);
                childHolder.mMatchScore = (TextView) view.findViewById(R.id.textMatchScore);

                view.setTag(childHolder);
            } else {
                childHolder = (ChildViewHolder) view.getTag();
            }

            childHolder.mHomeTeams.setText(allHomeTeams.get(groupPosition)[childPosition]);
            childHolder.mAwayTeams.setText(allAwayTeams.get(groupPosition)[childPosition]);
            childHolder.mKickOff.setText(allKickOff.get(groupPosition)[childPosition]);
            childHolder.mMatchScore.setText(allScores.get(groupPosition)[childPosition]);

            // The color is set in both branches because a recycled row may still be red from an
            // earlier match; status 1 gives red, any other value, including 0, black.
            if (allMatchStatuses.get(groupPosition)[childPosition] == 1) {
                childHolder.mMatchScore.setTextColor(Color.RED);
            } else {
                childHolder.mMatchScore.setTextColor(Color.BLACK);
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar, container, false);
        mMatches = (ExpandableListView) view.findViewById(R.id.calendar);

        // Group and child positions are captured as finals so the dialog's OK handler can look up
        // the event id after the click returns.
        mMatches.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, final int groupPosition, final int childPosition, long rowId) {

                // open the dialog window with OK/Cancel buttons
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("");
                builder.setMessage("You can find the complete information about the match at the Lorush.com website. Open?");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Builds the page address from the clicked match's event id and hands it
                        // to whichever app handles ACTION_VIEW.
                        Uri uri = Uri.parse("http://england.lorush.com/competitions/" + allEventsId.get(groupPosition)[childPosition] + ".html");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                // Returning false reports the click as not consumed, so the list's default
                // handling still runs after the dialog is shown.
                return false;
            }
        });

        // Order matters: getAllMatches loops over allRounds, and the adapter reads the lists these
        // calls fill, so both must come before setAdapter.
        allRounds = getCountRounds();
        getAllMatches();

        matchesAdapter = new MatchesAdapter(getActivity());
        mMatches.setAdapter(matchesAdapter);

        // load the banner ad
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return view;
    }

    // get all matches for every round from database
    private void getAllMatches() {
        allHomeTeams = new ArrayList < String[] > ();
        allAwayTeams = new ArrayList < String[] > ();
        allScores = new ArrayList < String[] > ();
        allKickOff = new ArrayList < String[] > ();
        allMatchStatuses = new ArrayList < int[] > ();
        allEventsId = new ArrayList < String[] > ();
        // The default zone's standard offset from UTC in milliseconds, without daylight saving,
        // added to each kick-off time by hand.
        int rawOffset = TimeZone.getDefault().getRawOffset();

        // open database
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase dbEngland = dbHelper.getReadableDatabase();


        String[] homeTeams = null;
        String[] awayTeams = null;
        String[] scores = null;
        String[] kickOff = null;
        String[] eventsId = null;

        // This order fixes the cursor indices used below: 0 home, 1 away, 2 and 3 scores, 4 time,
        // 5 status, 6 event id.
        String[] columns = {"home_team", "away_team", "home_team_score", "away_team_score", "time", "match_status", "event_id"};
        String selection;

        int matchStatus[] = null;

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        // Each time gets the raw offset added by hand, so the formatter must not add the zone again.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        // examine all rounds
        for (int i = 0, length = allRounds.length; i < length; i++) {
            // One query per round number, with no sort order given.
            selection = "id_round = " + allRounds[i];

            Cursor cursor = dbEngland.query("matches", columns, selection, null, null, null, null);

            // A round without rows gets empty arrays, so it shows no matches.
            int count = cursor.getCount();

            homeTeams = new String[count];
            awayTeams = new String[count];
            scores = new String[count];
            kickOff = new String[count];
            matchStatus = new int[count];
            eventsId = new String[count];

            // moveToFirst fails only on an empty result; the first row is read here, then the loop
            // from j = 1 advances one row per pass, filling exactly count entries.
            if (cursor.moveToFirst()) {

                homeTeams[0] = cursor.getString(0);
                awayTeams[0] = cursor.getString(1);
                matchStatus[0] = cursor.getInt(5);


                // Any non-zero status shows "home : away" from the numeric columns read as
                // strings, e.g. 2 and 1 give "2 : 1"; status 0 shows the placeholder.
                if (matchStatus[0] != 0) {
                    scores[0] = cursor.getString(2) + " : " + cursor.getString(3);
                } else {
                    scores[0] = "- : -";
                }
                // Stored time is in seconds: it is turned into milliseconds, moved back two hours,
                // moved by rawOffset, then printed as UTC. Example: 3600 with rawOffset 10800000
                // gives 3600000 - 7200000 + 10800000 = 7200000, shown as "01.01.1970, 02:00".
                long time = cursor.getLong(4) * 1000 - 2 * 60 * 60 * 1000 + rawOffset;
                date.setTime(time);
                kickOff[0] = sdf.format(date);
                eventsId[0] = cursor.getString(6);

                for (int j = 1; j < count; j++) {
                    cursor.moveToNext();

                    homeTeams[j] = cursor.getString(0);
                    awayTeams[j] = cursor.getString(1);
                    matchStatus[j] = cursor.getInt(5);

                    if (matchStatus[j] != 0) {
                        scores[j] = cursor.getString(2) + " : " + cursor.getString(3);
                    } else {
                        scores[j] = "- : -";
                    }
                    // Same arithmetic as for the first row, with the terms in another order.
                    time = cursor.getLong(4) * 1000 + rawOffset - 2 * 60 * 60 * 1000;
                    date.setTime(time);
                    kickOff[j] = sdf.format(date);
                    eventsId[j] = cursor.getString(6);
                }
            }

            // Added even when empty, so list index i stays aligned with allRounds[i] and with the
            // adapter's group position.
            allHomeTeams.add(homeTeams);
            allAwayTeams.add(awayTeams);
            allScores.add(scores);
            allKickOff.add(kickOff);
            allMatchStatuses.add(matchStatus);
            allEventsId.add(eventsId);

            cursor.close();
        }
        dbEngland.close();
    }

    // get rounds numbers from database
    private int [] getCountRounds() {
        // Stays 0 if the query gives no row, which yields an empty array and no groups.
        int countRounds = 0;
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase dbEngland = dbHelper.getReadableDatabase();

        // Reads only the largest round number, not the distinct set of rounds.
        Cursor cursor = dbEngland.rawQuery("SELECT MAX(id_round) FROM matches", null);
        if (cursor.moveToFirst()) {
            countRounds = cursor.getInt(0);
        }

        cursor.close();
        dbEngland.close();

        // Rounds are taken as numbered from 1 without gaps: a maximum of 38 gives [1, 2, ..., 38],
        // and a number without matches still gets a group with no children.
        int[] allRounds = new int[countRounds];

        for (int i = 0; i < countRounds; i++) {
            allRounds[i] = i+1;
        }

        return allRounds;
    }
}
