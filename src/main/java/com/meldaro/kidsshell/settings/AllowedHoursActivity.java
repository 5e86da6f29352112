package com.meldaro.kidsshell.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.meldaro.kidsshell.whisperartsapps.TrackableActivity;

/**
 * Hosts AllowedHoursFragment, which adds, edits and deletes the ranges and handles the menu
 * (its "add" item and Up).
 */
public class AllowedHoursActivity extends TrackableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new AllowedHoursFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
		// the fragment adds its menu items only when asked to
		fragment.setHasOptionsMenu(true);
	}
}
