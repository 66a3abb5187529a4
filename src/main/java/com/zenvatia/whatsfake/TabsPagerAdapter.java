/*
 * Pager adapter that serves a fixed list of fragments, each paired with the tab title at the same
 * index.
 */
package com.zenvatia.whatsfake;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 *
 * This class helps to show any number of fragments with tab header title
 * 
 *
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;
	private List<String> titles;

	public TabsPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		// Both lists are checked up front so getItem and getPageTitle can use the same index
		// safely. The lists are stored by reference, so later changes to them show through.
		if (fragments == null || titles == null) {
			throw new IllegalArgumentException(
					"fragments or titles cannot be null");
		}
		if (fragments.size() != titles.size()) {
			throw new IllegalArgumentException(
					"fragments and titles count are not same");
		}
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments != null ? fragments.size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

}
