/*
 * Binds four views from an inflated layout into fields of a RecordedCallsInbox, then clears them
 * again when asked. The constructor looks each view up by id and casts it to the field's type.
 * unbind() sets the same four fields back to null and can succeed only once per binding instance.
 */
package com.obbevel.callrecorder.view.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

public class RecordedCallsInbox_ViewBinding implements Unbinder {
	private RecordedCallsInbox target;

	public RecordedCallsInbox_ViewBinding(RecordedCallsInbox target, View source) {
		this.target = target;

		// Each lookup throws if the id is absent or the view has a different class. The quoted
		// text names the field in that error message.
		target.mStickyListHeadersListView = Utils.findRequiredViewAsType(source, R.id.sticky_list_view, "field 'mStickyListHeadersListView'", StickyListHeadersListView.class);
		target.mLoadingContainer = Utils.findRequiredViewAsType(source, R.id.loading_container, "field 'mLoadingContainer'", RelativeLayout.class);
		target.mNoRecorded = Utils.findRequiredViewAsType(source, R.id.tv_no_recorded, "field 'mNoRecorded'", TextView.class);
		target.mAdContainer = Utils.findRequiredViewAsType(source, R.id.ad_container, "field 'mAdContainer'", FrameLayout.class);
	}

	@Override
	public void unbind() {
		RecordedCallsInbox target = this.target;
		// The first unbind() nulls the target reference, so any second call fails here instead of
		// touching a released fragment.
		if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
		this.target = null;

		target.mStickyListHeadersListView = null;
		target.mLoadingContainer = null;
		target.mNoRecorded = null;
		target.mAdContainer = null;
	}
}
