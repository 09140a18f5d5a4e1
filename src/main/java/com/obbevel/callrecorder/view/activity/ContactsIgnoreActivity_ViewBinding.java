/*
 * Looks up ContactsIgnoreActivity's sticky list, loading container and empty-text view by id in
 * the given root view and assigns them to the activity's fields. ButterKnife's lookup fails at
 * once if an id is missing or the view has another type. unbind nulls the fields and forgets the
 * target, and a second call throws because the target is already null.
 */
package com.obbevel.callrecorder.view.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;

public class ContactsIgnoreActivity_ViewBinding implements Unbinder {
  private ContactsIgnoreActivity target;

  public ContactsIgnoreActivity_ViewBinding(ContactsIgnoreActivity target, View source) {
    this.target = target;

    target.mStickyListHeadersListView = Utils.findRequiredViewAsType(source, R.id.sticky_list_view, "field 'mStickyListHeadersListView'", StickyListHeadersListView.class);
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, R.id.loading_container, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mNoContacts = Utils.findRequiredViewAsType(source, R.id.no_items_txt, "field 'mNoContacts'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactsIgnoreActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStickyListHeadersListView = null;
    target.mLoadingContainer = null;
    target.mNoContacts = null;
  }
}
