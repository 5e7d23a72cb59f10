/*
 * Holds an ordered list of status pages for a view pager: callers append pages with addPage, and
 * the pager reads them back by position and by count.
 */
package com.branezo.inky_secure;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.branezo.inky_secure.helper.StatusFragment;

import java.util.ArrayList;

class StartupPagerAdapter extends FragmentPagerAdapter {

	final StartupInfoActivity activity;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	public StartupPagerAdapter (StartupInfoActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	/**
	 * Pages appear in the order of the calls, and getItem indexes the same list, so a position
	 * outside 0 to count-1 throws.
	 */
	public void addPage(int iconID, String title, String message) {
		StatusFragment frag = new StatusFragment();
		frag.setContent(iconID, title, message);
		fragments.add(frag);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
