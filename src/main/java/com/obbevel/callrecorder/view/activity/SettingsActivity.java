/*
 * Shows the settings screen, a toolbar with an up arrow above a SettingsFragment placed in the
 * settings container, and closes the screen when up is pressed.
 */
package com.obbevel.callrecorder.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.fragment.SettingsFragment;

/**
 * Settings Activity
 */
public class SettingsActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ToolbarActivity's override installs this layout's toolbar as the support action bar,
		// which is what the next call returns.
		setContentView(R.layout.settings_activity);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction().add(R.id.settings_container, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle home button
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen rather than navigating to a declared parent, returning to
			// the activity beneath it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
