/*
 * Feeds a ViewPager with fragments and tab titles matched by index, so fragment i appears under
 * title i. The constructor rejects null lists and lists of different sizes.
 */
package com.zenvatia.whatsfake.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Both lists are kept by reference, and the page count follows fragments, so titles must stay
     * the same length.
     */
    private List<Fragment> fragments;
    private List<String> titles;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        if (fragments == null || titles == null)
            throw  new IllegalArgumentException("fragments or titles cannot be null");
        if (fragments.size() != titles.size())
            throw new IllegalArgumentException("fragments and titles count are not same");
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
