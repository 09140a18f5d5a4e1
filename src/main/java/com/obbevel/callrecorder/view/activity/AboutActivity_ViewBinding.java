/*
 * Connects the five TextView fields of an AboutActivity to views found in a given root view, and
 * clears them again on unbind.
 */
package com.obbevel.callrecorder.view.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbevel.callrecorder.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  /**
   * Each lookup throws if the id is missing or the view is not a TextView, so a layout change
   * breaks binding at creation rather than later.
   */
  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    this.target = target;

    target.mIconsFrom = Utils.findRequiredViewAsType(source,
        R.id.icons_from, "field 'mIconsFrom'", TextView.class);
    target.mFreepick = Utils.findRequiredViewAsType(source,
        R.id.freepick, "field 'mFreepick'", TextView.class);
    target.mSmashicons = Utils.findRequiredViewAsType(source,
        R.id.smashicons, "field 'mSmashicons'", TextView.class);
    target.mGregorCresnar = Utils.findRequiredViewAsType(source,
        R.id.gregor_cresnar, "field 'mGregorCresnar'", TextView.class);
    target.mEmailUs = Utils.findRequiredViewAsType(source,
        R.id.email_us, "field 'mEmailUs'", TextView.class);
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // A second unbind throws, since the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIconsFrom = null;
    target.mFreepick = null;
    target.mSmashicons = null;
    target.mGregorCresnar = null;
    target.mEmailUs = null;
  }
}
