/*
 * Wires ContactHistory's sticky list, loading container and empty-text view from the given root
 * view, using ButterKnife's lookup, which fails at once if an id is missing or the view has
 * another type. unbind nulls those fields and drops the target so the views can be released; it
 * works once and throws on a second call.
 */
package com.obbevel.callrecorder.view.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

public class ContactHistory_ViewBinding implements Unbinder {
  private ContactHistory target;

  public ContactHistory_ViewBinding(ContactHistory target, View source) {
    this.target = target;

    target.mStickyListHeadersListView = Utils.findRequiredViewAsType(source, R.id.sticky_list_view, "field 'mStickyListHeadersListView'", StickyListHeadersListView.class);
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, R.id.loading_container, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mNoRecorded = Utils.findRequiredViewAsType(source, R.id.tv_no_recorded, "field 'mNoRecorded'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactHistory target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStickyListHeadersListView = null;
    target.mLoadingContainer = null;
    target.mNoRecorded = null;
  }
}
