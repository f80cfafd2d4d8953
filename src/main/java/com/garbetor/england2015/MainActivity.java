/*
 * Startup screen that brings the local league database up to date and then opens EnglandActivity.
 * initialization reads the season year stored in first_load and, from the current year and month,
 * decides whether to refresh the team list. It then bumps a counter and queues the match download.
 * DownloadTeams replaces the teams table from a JSON feed. DownloadMatches needs teams already
 * stored; it downloads the matches, stores them through DBHelper and recomputes the league table
 * with countStandings. When DownloadMatches finds no stored teams, a retry button appears that
 * restarts initialization.
 */
package com.garbetor.england2015;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends ActionBarActivity {

	/**
	 * mProgressBar and mTryAgain are toggled as a pair: onPostExecute swaps the spinner for the
	 * button when no teams are stored, and the click listener swaps them back.
	 */
	private ProgressBar mProgressBar;
	private Button mTryAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Tints the spinner by multiplying its indeterminate drawable with a fixed ARGB colour.
		mProgressBar.getIndeterminateDrawable().setColorFilter(0x9900BFFF, PorterDuff.Mode.MULTIPLY);

		mTryAgain = (Button) findViewById(R.id.buttonTryAgain);
		mTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTryAgain.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				// Reruns the whole startup sequence, including the teams check and the counter
				// increment.
				initialization();
			}
		});

		initialization();
	}

	/**
	 * Picks the season year to request. Before August the season counts as having started the
	 * previous year, so March 2016 requests 2015 and September 2016 requests 2016.
	 */
	private void initialization () {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), load = getLoad();

		// load is the season year saved by the last team download; getLoad returns 0 when
		// first_load has no row, and values 0 to 2 always trigger a download.
		switch (load){
			case 0: case 1: case 2:
				if (month < Calendar.AUGUST) {
					new DownloadTeams().execute(year-1);
				} else {
					new DownloadTeams().execute(year);
				}
				break;
			default:
				// Example: load 2014 in 2016 refreshes teams. With load 2015 in 2016, teams are
				// refreshed only from August on; with load equal to the current year, nothing is
				// downloaded.
				if (year - load > 1) {
					if (month < Calendar.AUGUST) {
						new DownloadTeams().execute(year - 1);
					} else {
						new DownloadTeams().execute(year);
					}
				} else if (year > load && month >= Calendar.AUGUST) {
					new DownloadTeams().execute(year);
				}
				break;
		}

		// Runs on every call, so each retry also bumps the counter.
		setCounter();
		// Where AsyncTask.execute runs tasks one at a time on its default serial executor,
		// DownloadTeams finishes before this task reads the teams table.
		new DownloadMatches().execute();
	}

	/**
	 * Returns false only when the teams table is empty. Network or JSON failures still return
	 * true, so the app opens with whatever matches are already stored.
	 */
	private class DownloadMatches extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Expected to return a JSON array of match objects carrying home_id, away_id,
		 * home_team_score, away_team_score, time, match_status, id and event_id.
		 */
		private static final String LINK_MATCHES = "http://scores.example/events/16/English-Premier-League-20162017.json";

		@Override
		protected Boolean doInBackground(Void... params) {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase dbEngland = dbHelper.getWritableDatabase();

			// Maps team id to name so each match can carry both team names; an id absent from the
			// table yields a null name.
			SparseArray<String> dictionary = new SparseArray<String>();
			String columns[] = {"_id", "name"};
			Cursor cursor = dbEngland.query("teams", columns, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					dictionary.append(cursor.getInt(0), cursor.getString(1));
					cursor.moveToNext();
				}
			}
			cursor.close();

			if (dictionary.size() == 0) {
				dbEngland.close();
				return false;
			}
			String serverAnswer = getHttpURLConnection(LINK_MATCHES);
			// An empty string is getHttpURLConnection's failure result; stored matches are kept
			// and the app still proceeds.
			if (serverAnswer.equals("")) {
				dbEngland.close();
				return true;
			}

			JSONArray array;

			try {
				array = new JSONArray(serverAnswer);

				// Parallel lists holding one entry per match at the same index, handed together to
				// DBHelper.setMatches.
				ArrayList<String> listTeamHome = new ArrayList<String>();
				ArrayList<String> listTeamAway = new ArrayList<String>();
				ArrayList<Integer> listHomeId = new ArrayList<Integer>();
				ArrayList<Integer> listAwayId = new ArrayList<Integer>();
				ArrayList<Integer> listResHome = new ArrayList<Integer>();
				ArrayList<Integer> listResAway = new ArrayList<Integer>();
				ArrayList<Long> listTime = new ArrayList<Long>();
				ArrayList<Integer> listGameStatus = new ArrayList<Integer>();
				ArrayList<Integer> listId = new ArrayList<Integer>();
				ArrayList<Integer> listEventId = new ArrayList<Integer>();

				JSONObject object;
				int length = array.length();

				for (int i = 0; i < length; i++) {
					object = array.getJSONObject(i);

					listTeamHome.add(dictionary.get(object.getInt("home_id")));
					listTeamAway.add(dictionary.get(object.getInt("away_id")));

					listHomeId.add(object.getInt("home_id"));
					listAwayId.add(object.getInt("away_id"));
					listResHome.add(object.getInt("home_team_score"));
					listResAway.add(object.getInt("away_team_score"));
					listTime.add(object.getLong("time"));
					listGameStatus.add(object.getInt("match_status"));
					listId.add(object.getInt("id"));
					listEventId.add(object.getInt("event_id"));
				}

				// The transaction is committed only if setMatches returns normally; otherwise
				// endTransaction rolls it back.
				dbEngland.beginTransaction();
				try {
					dbHelper.setMatches(dbEngland, listTeamHome, listTeamAway, listHomeId, listAwayId,
							listResHome, listResAway, listTime, listGameStatus, listId, listEventId);
					dbEngland.setTransactionSuccessful();
				} finally {
					dbEngland.endTransaction();
				}
			} catch (JSONException e) {
				// A parse failure in the loop lands here before the transaction begins, so the
				// matches table is left unchanged.
				dbEngland.close();
				return true;
			}
			dbEngland.close();
			// The database is already closed here; countStandings opens its own connection.
			countStandings();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// true replaces this screen with EnglandActivity, and finish() removes it from the
			// back stack.
			if (result) {
				Intent intent = new Intent(getApplicationContext(), EnglandActivity.class);
				startActivity(intent);
				finish();
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mTryAgain.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Replaces the teams table with the downloaded list and stores params[0] as the season year in
	 * first_load. The boolean result goes nowhere, since onPostExecute is empty.
	 */
	private class DownloadTeams extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Expected to return a JSON object whose teams array holds objects with an integer id and
		 * a team name.
		 */
		private static final String LINK_TEAMS = "http://england.scores.example/teams.json";

		@Override
		protected Boolean doInBackground(Integer... params) {
			int year = params[0];

			String serverAnswer = getHttpURLConnection(LINK_TEAMS);
			// On download failure the stored teams and season year stay unchanged, so the next
			// start makes the same decision again.
			if (serverAnswer.equals("")) {
				return true;
			}

			DBHelper dbHelper = new DBHelper(getApplicationContext());
			SQLiteDatabase dbEngland = dbHelper.getWritableDatabase();
			// One transaction, so a team entry that can't be read leaves the stored teams as they were.
			dbEngland.beginTransaction();
			try {
				JSONObject object = (JSONObject) new JSONTokener(serverAnswer).nextValue();
				JSONArray array = object.getJSONArray("teams");

				dbEngland.delete("teams", null, null);

				ContentValues contentValues = new ContentValues();
				int length = array.length();

				for (int i = 0; i < length; i++) {
					object = array.getJSONObject(i);
					contentValues.put("_id", object.getInt("id"));
					contentValues.put("name", object.getString("team"));
					// Statistics start at zero; countStandings fills them from the matches table.
					contentValues.put("matches_played", 0);
					contentValues.put("won", 0);
					contentValues.put("draw", 0);
					contentValues.put("lost", 0);
					contentValues.put("goals_for", 0);
					contentValues.put("goals_against", 0);
					contentValues.put("goals_difference", 0);
					contentValues.put("points", 0);
					contentValues.put("logo", 0);
					dbEngland.insert("teams", null, contentValues);
					// The same ContentValues is reused, so it is cleared after each insert.
					contentValues.clear();
				}

				// Recording the season here is what stops initialization from downloading teams
				// again until the season rolls over.
				contentValues.put("load", year);
				String where = "_id = 1";
				dbEngland.update("first_load", contentValues, where, null);
				contentValues.clear();
				dbEngland.setTransactionSuccessful();

			} catch (JSONException e) {
				// Returning inside try still runs finally, which ends the transaction without it
				// being marked successful and so also undoes the delete.
				return false;
			} finally {
				dbEngland.endTransaction();
				dbEngland.close();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {}

	}

	/**
	 * Performs a GET and returns the body with a newline after every line, or an empty string on
	 * any failure. Callers therefore cannot tell a failure from an empty body. Text is decoded
	 * with the default charset.
	 */
	private String getHttpURLConnection(String str) {
		URL url;
		HttpURLConnection urlConnection;

		try {
			url = new URL(str);
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			return "";
		} catch (IOException e) {
			return "";
		}

		try {
			InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder stringBuilder = new StringBuilder();
			String line;

			try {
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				str = stringBuilder.toString();
			} catch (IOException e) {
				str = "";
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					// A failure while closing also discards text already read.
					str = "";
				}
			}
		} catch (IOException e) {
			str = "";
		} finally {
			// Runs on every path once the connection has been opened.
			urlConnection.disconnect();
		}

		return str;
	}

	/**
	 * Rebuilds teams from the teams_id and teams resource arrays, paired by index, so teams needs
	 * at least as many entries as teams_id. It records year in first_load, running on the calling
	 * thread without a transaction.
	 */
	private void setTeamsWithLoad(int year) {
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase dbEngland = dbHelper.getWritableDatabase();
		dbEngland.delete("teams", null, null);

		String[] idTeams = getResources().getStringArray(R.array.teams_id);
		String[] nameTeams = getResources().getStringArray(R.array.teams);

		ContentValues contentValues = new ContentValues();
		int length = idTeams.length;

		for (int i = 0; i < length; i++) {
			contentValues.put("_id", idTeams[i]);
			contentValues.put("name", nameTeams[i]);
			contentValues.put("matches_played", 0);
			contentValues.put("won", 0);
			contentValues.put("draw", 0);
			contentValues.put("lost", 0);
			contentValues.put("goals_for", 0);
			contentValues.put("goals_against", 0);
			contentValues.put("goals_difference", 0);
			contentValues.put("points", 0);
			contentValues.put("logo", 0);

			dbEngland.insert("teams", null, contentValues);
			contentValues.clear();
		}

		contentValues.put("load", year);
		String where = "_id = 1";
		dbEngland.update("first_load", contentValues, where, null);
		contentValues.clear();
		dbEngland.close();
	}

	/**
	 * Reads load from the first row of first_load, whatever its _id, and returns 0 when the table
	 * is empty.
	 */
	private int getLoad() {
		int load = 0;

		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase dbEngland = dbHelper.getReadableDatabase();

		String columns[] = {"load"};
		Cursor cursor = dbEngland.query("first_load", columns, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			load = cursor.getInt(0);
		}

		cursor.close();
		dbEngland.close();

		return load;
	}

	/**
	 * Increments counter in the vote_application row with _id 1. If that row is missing, counter
	 * starts at 0 but the update matches no row, so nothing is stored.
	 */
	private void setCounter() {
		DBHelper dbHelper = new DBHelper(getApplicationContext());
		SQLiteDatabase dbEngland = dbHelper.getWritableDatabase();
		int counter = 0;

		String columns[] = {"counter"};
		String where = "_id = 1";
		Cursor cursor = dbEngland.query("vote_application", columns, where, null, null, null, null);
		if (cursor.moveToFirst()) {
			counter = cursor.getInt(0);
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("counter", ++counter);
		dbEngland.update("vote_application", contentValues, where, null);

		cursor.close();
		contentValues.clear();
		dbEngland.close();
	}

	/**
	 * Rebuilds every team's statistics from scratch: they are zeroed in the table, accumulated
	 * from finished matches in memory, then written back per team.
	 */
	private void countStandings() {
		int[] results;
		SQLiteDatabase dbEngland = new DBHelper(getApplicationContext()).getWritableDatabase();
		ContentValues cv = new ContentValues();
		ArrayList<String> teams = new ArrayList<String>();
		String[] columns = {"_id"};
		Cursor cursor = dbEngland.query("teams", columns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				teams.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
		for (int i = 0, size = teams.size(); i < size; i++) {
			cv.put("matches_played", 0);
			cv.put("won", 0);
			cv.put("draw", 0);
			cv.put("lost", 0);
			cv.put("goals_for", 0);
			cv.put("goals_against", 0);
			cv.put("goals_difference", 0);
			cv.put("points", 0);
			String where = "_id = " + teams.get(i);
			dbEngland.update("teams", cv, where, null);
			cv.clear();
		}
		// Per-team array layout: 0 played, 1 won, 2 drawn, 3 lost, 4 goals for, 5 goals against, 6
		// goal difference, 7 points.
		SparseArray<int[]> standings = new SparseArray<int[]>();

		columns = new String[]{"_id", "matches_played", "won", "draw", "lost", "goals_for", "goals_against",
				"goals_difference", "points"};
		// Reads back the values just reset, so every array starts at zero.
		cursor = dbEngland.query("teams", columns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				standings.append(cursor.getInt(0), new int[]{cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8)});
				cursor.moveToNext();
			}
		}
		cursor.close();

		int[] goalsH, goalsA;
		int homeScore, awayScore, difference;
		columns = new String[]{"home_team_id", "away_team_id", "home_team_score", "away_team_score"};
		// Only matches whose match_status is 2 count toward the table.
		String where = "match_status = 2";
		cursor = dbEngland.query("matches", columns, where, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				goalsH = standings.get(cursor.getInt(0));
				goalsA = standings.get(cursor.getInt(1));
				// A team missing from the teams table still gets an array, so the match counts for
				// its opponent; the update of its row then changes nothing.
				if (goalsH == null) goalsH = new int[8];
				if (goalsA == null) goalsA = new int[8];
				homeScore = cursor.getInt(2);
				awayScore = cursor.getInt(3);
				goalsH[4] += homeScore;
				goalsA[4] += awayScore;
				goalsH[5] += awayScore;
				goalsA[5] += homeScore;
				// Example, a 2-1 home win: both sides gain a game played. The home side gets a
				// win, 3 points, goals 2 for and 1 against (difference +1); the away side gets a
				// loss, goals 1 for and 2 against (difference -1).
				difference = homeScore - awayScore;
				if (difference > 0) {
					goalsH[0]++;
					goalsA[0]++;
					goalsH[1]++;
					goalsA[3]++;
					goalsH[6] = goalsH[4] - goalsH[5];
					goalsA[6] = goalsA[4] - goalsA[5];
					goalsH[7] += 3;
				} else if (difference < 0) {
					goalsH[0]++;
					goalsA[0]++;
					goalsH[3]++;
					goalsA[1]++;
					goalsH[6] = goalsH[4] - goalsH[5];
					goalsA[6] = goalsA[4] - goalsA[5];
					goalsA[7] += 3;
				} else {
					goalsH[0]++;
					goalsA[0]++;
					goalsH[2]++;
					goalsA[2]++;
					goalsH[6] = goalsH[4] - goalsH[5];
					goalsA[6] = goalsA[4] - goalsA[5];
					// A draw gives each side one point.
					goalsH[7]++;
					goalsA[7]++;
				}
				// Putting the arrays back matters for those created for missing teams; arrays
				// already in the map were changed in place.
				standings.put(cursor.getInt(0), goalsH);
				standings.put(cursor.getInt(1), goalsA);
				cursor.moveToNext();
			}
		}
		cursor.close();

		// Writes each entry to the row with its id; logo is left untouched.
		for (int i = 0, size = standings.size(); i < size; i++) {
			results = standings.valueAt(i);
			cv.put("matches_played", results[0]);
			cv.put("won", results[1]);
			cv.put("draw", results[2]);
			cv.put("lost", results[3]);
			cv.put("goals_for", results[4]);
			cv.put("goals_against", results[5]);
			cv.put("goals_difference", results[6]);
			cv.put("points", results[7]);
			where = "_id = " + standings.keyAt(i);
			dbEngland.update("teams", cv, where, null);
			cv.clear();
		}

		dbEngland.close();
	}

}
