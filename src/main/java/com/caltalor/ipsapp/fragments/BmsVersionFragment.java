/*
 * Shows fragment_bms_version and, through ScreenFragment, the version in its arguments; create()
 * returns a new instance.
 */
package com.caltalor.ipsapp.fragments;

import com.caltalor.ipsapp.R;

public class BmsVersionFragment extends ScreenFragment {
    public BmsVersionFragment() {
        super(R.layout.fragment_bms_version);
    }

    public BmsVersionFragment create() {
        return new BmsVersionFragment();
    }
}
