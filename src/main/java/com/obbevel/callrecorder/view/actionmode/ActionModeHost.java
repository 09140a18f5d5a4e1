package com.obbevel.callrecorder.view.actionmode;

import android.support.v7.view.ActionMode;

/**
 * Activity side of a contextual action mode
 */
public interface ActionModeHost {
	boolean isActionModeShowing();

	/**
	 * Returns the started mode so the caller can finish it later.
	 */
	ActionMode startActionMode(ActionMode.Callback callback);

	void setupToolbar();

	void setOverlayVisible(boolean show);
}
