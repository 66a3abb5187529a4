package com.zenvatia.whatsfake.fragments;

import android.support.v4.app.Fragment;

/**
 * Common base of the main screen's page fragments.
 */
public class BaseFragment extends Fragment {
}
