/*
 * Serves a caller-built list of fragments and tab titles to a view pager. addFragment appends to
 * both lists together, keeping them aligned so position i gets fragment i and title i.
 */
package com.obbevel.callrecorder.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
	
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final List<String> titles=new ArrayList<String>();
	
	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
		
	}
	
	@Override
	public int getItemPosition(Object object) {
		
		// POSITION_NONE makes the pager drop and recreate every existing page on
		// notifyDataSetChanged.
		return POSITION_NONE;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		return  position >= fragments.size() ? null : fragments.get(position);
	}

	public void addFragment(Fragment fragment,String title) {
		fragments.add(fragment);
		titles.add(title);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}

	
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}


}
