/*
 * Gives subclasses a toolbar as their action bar: setting the content view finds the view with id
 * toolbar, titles it with the app name and installs it.
 */
package com.obbevel.callrecorder.view.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.obbevel.callrecorder.R;

/**
 * Add support for toolbar activities
 */
public class ToolbarActivity extends AppCompatActivity {
	/**
	 * Null until setContentView(int) has run.
	 */
	Toolbar toolbar;

	private void setupToolbar() {
		toolbar.setTitle(getString(R.string.app_name));
		toolbar.setContentInsetStartWithNavigation(0);
		setSupportActionBar(toolbar);
	}

	public void setToolbarTitle(String title) {
		// Guards calls made before a layout has been set.
		if (toolbar != null) {
			toolbar.setTitle(title);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Any layout passed here needs a Toolbar with this id, since setupToolbar uses it without
		// a check.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar();
	}
}
