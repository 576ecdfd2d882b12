/*
 * Subclasses pass only a layout id; one that adds views calls this onCreateView first and works on
 * the view it returns.
 */
package com.caltalor.ipsapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.ipsapp.R;

/**
 * A screen that settings adds over itself in R.id.container: its layout, whose root takes the taps,
 * a back control, and, where the layout has txtVersion, the version that arrives in the arguments.
 */
public abstract class ScreenFragment extends Fragment {
    /**
     * One key for every version a screen shows, driver or BMS.
     */
    static final String EXTRA_DRIVER_VERSION = "com.caltalor.ipsapp.EXTRA_DRIVER_VERSION";
    private final int mLayout;

    ScreenFragment(int layout) {
        mLayout = layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View rootView = inflater.inflate(mLayout, container, false);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        TextView version = (TextView) rootView.findViewById(R.id.txtVersion);
        // Arguments must be set when the layout has txtVersion; a missing key gives null, which
        // TextView shows as empty text.
        if (version != null)
            version.setText(getArguments().getString(EXTRA_DRIVER_VERSION));
        return rootView;
    }
}
