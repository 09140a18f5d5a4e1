/*
 * Binds the views of MainActivity's layout to its fields and clears them again. The constructor
 * looks each view up by id under the given root view and casts it to the field's type. unbind then
 * drops every one of those references so the views can be released. An instance binds once in its
 * constructor and can be unbound only once.
 */
package com.obbevel.callrecorder.view.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.obbevel.callrecorder.R;

/**
 * Holds the bound activity until unbind runs; null afterwards marks the binding as cleared.
 */
public class MainActivity_ViewBinding implements Unbinder {
	private MainActivity target;

	public MainActivity_ViewBinding(MainActivity target, View source) {
		this.target = target;

		// Each lookup throws if the id is absent under source or the view is of another type, so
		// the layout must contain all ten views; the quoted string only names the field in that
		// error.
		target.mTabLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
		target.mToolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
		target.mHeaderView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeaderView'", LinearLayout.class);
		target.mViewPager = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", MainActivity.MyViewPager.class);
		target.mDrawerList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.drawer_list, "field 'mDrawerList'", ListView.class);
		target.mDrawerLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
		target.mBatteryOptHint = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.battery_optimization_hint, "field 'mBatteryOptHint'", FrameLayout.class);
		target.mCloseBatOpt = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.close_bat_opt_hint, "field 'mCloseBatOpt'", FrameLayout.class);
		target.mBatteryOptHintTxt = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.battery_optimization_txt, "field 'mBatteryOptHintTxt'", TextView.class);
		target.mBatteryOptHintDetailsTxt = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.battery_optimization_details_txt, "field 'mBatteryOptHintDetailsTxt'", TextView.class);
	}

	@Override
	public void unbind() {
		MainActivity target = this.target;
		// A second call fails here because the first call already set target to null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Resets exactly the fields assigned in the constructor, so after this they all read null.
		target.mTabLayout = null;
		target.mToolbar = null;
		target.mHeaderView = null;
		target.mViewPager = null;
		target.mDrawerList = null;
		target.mDrawerLayout = null;
		target.mBatteryOptHint = null;
		target.mCloseBatOpt = null;
		target.mBatteryOptHintTxt = null;
		target.mBatteryOptHintDetailsTxt = null;
	}
}
