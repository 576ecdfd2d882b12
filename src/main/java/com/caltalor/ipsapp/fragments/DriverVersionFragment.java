/*
 * Shows fragment_driver_version and, through ScreenFragment, the version passed in its arguments;
 * create() gives a new instance.
 */
package com.caltalor.ipsapp.fragments;

import com.caltalor.ipsapp.R;

public class DriverVersionFragment extends ScreenFragment {
    public DriverVersionFragment() {
        super(R.layout.fragment_driver_version);
    }

    public DriverVersionFragment create() {
        return new DriverVersionFragment();
    }
}
