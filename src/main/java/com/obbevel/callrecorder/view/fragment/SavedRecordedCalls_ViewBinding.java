/*
 * Binds three views from an inflated layout into fields of a SavedRecordedCalls and clears them
 * again. The constructor finds the list, loading container and empty text by id and casts each to
 * its field's type. unbind() nulls those fields and can succeed only once per instance.
 */
package com.obbevel.callrecorder.view.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

public class SavedRecordedCalls_ViewBinding implements Unbinder {
	private SavedRecordedCalls target;

	public SavedRecordedCalls_ViewBinding(SavedRecordedCalls target, View source) {
		this.target = target;

		// Each lookup throws if the id is absent or the view is of another class; the quoted text
		// names the field in the error.
		target.mStickyListHeadersListView = Utils.findRequiredViewAsType(source, R.id.sticky_list_view, "field 'mStickyListHeadersListView'", StickyListHeadersListView.class);
		target.mLoadingContainer = Utils.findRequiredViewAsType(source, R.id.loading_container, "field 'mLoadingContainer'", RelativeLayout.class);
		target.mNoSavedRecorded = Utils.findRequiredViewAsType(source, R.id.tv_no_recorded, "field 'mNoSavedRecorded'", TextView.class);
	}

	@Override
	public void unbind() {
		SavedRecordedCalls target = this.target;
		// After the first unbind() the target is gone, so a repeat call throws instead of clearing
		// twice.
		if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
		this.target = null;

		target.mStickyListHeadersListView = null;
		target.mLoadingContainer = null;
		target.mNoSavedRecorded = null;
	}
}
