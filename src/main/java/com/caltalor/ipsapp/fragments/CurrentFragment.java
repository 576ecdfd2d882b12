/*
 * A screen that only shows fragment_current through ScreenFragment; create() returns a new
 * instance.
 */
package com.caltalor.ipsapp.fragments;

import com.caltalor.ipsapp.R;

public class CurrentFragment extends ScreenFragment {
    public CurrentFragment() {
        super(R.layout.fragment_current);
    }

    public CurrentFragment create() {
        return new CurrentFragment();
    }
}
