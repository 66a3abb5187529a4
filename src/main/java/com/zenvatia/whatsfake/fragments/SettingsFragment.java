/*
 * Builds the settings page of the main pager, with two clickable rows that both route to this
 * fragment's onClick. The app-info row opens AppInfoActivity. The remove-ads row asks the hosting
 * activity to start the purchase, and it is hidden when AdManager reports ads already unlocked.
 */
package com.zenvatia.whatsfake.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvatia.whatsfake.AppInfoActivity;
import com.zenvatia.whatsfake.BaseAdActivity;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.helpers.AdManager;

/**
 * Page 0 of the main pager: opens the app info screen and the remove-ads purchase.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public SettingsFragment() {

    }

    /**
     * The title is stored under FRAGMENT_TITLE; this class never reads it back.
     */
    public static Fragment newInstance(String title) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        rootView.findViewById(R.id.rlAppInfo).setOnClickListener(this);
        View removeAds = rootView.findViewById(R.id.rlRemoveAds);
        removeAds.setOnClickListener(this);
        // Once ads are removed there is nothing left to buy.
        if (AdManager.getInstance().isNoAdsUnlocked()) {
            // The check runs only when the view is built. An unlock that happens while the page is
            // shown leaves the row visible until the view is recreated.
            removeAds.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlAppInfo:
                startActivity(new Intent(getActivity(), AppInfoActivity.class));
                break;
            case R.id.rlRemoveAds:
                // In a host that is not a BaseAdActivity, the tap does nothing.
                if (getActivity() instanceof BaseAdActivity) {
                    ((BaseAdActivity) getActivity()).promptRemoveAds();
                }
                break;
        }
    }
}
