package com.garbetor.england2015;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The app's main screen, opened by the splash when the start is done: it shows the calendar.
 */
public class EnglandActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new CalendarFragment()).commit();
		}
	}

}
