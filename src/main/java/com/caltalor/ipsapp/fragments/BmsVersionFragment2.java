/*
 * Takes the view ScreenFragment builds and adds a click handler that opens the upgrade screen on
 * top, passing on the version this screen received.
 */
package com.caltalor.ipsapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltalor.ipsapp.R;

/**
 * The second BMS's version; its upgrade button opens BmsUpgradeFragment2 for that version.
 */
public class BmsVersionFragment2 extends ScreenFragment {
    public BmsVersionFragment2() {
        super(R.layout.fragment_bms_version2);
    }

    /**
     * Ignores this instance and returns a new one, as the other screens do.
     */
    public BmsVersionFragment2 create() {
        return new BmsVersionFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.btnUpgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BmsUpgradeFragment2 fragment = new BmsUpgradeFragment2().create();
                Bundle bundle = new Bundle();
                // Copied into a fresh Bundle under the same key, so getArguments() must not be
                // null here.
                bundle.putString(EXTRA_DRIVER_VERSION, getArguments().getString(EXTRA_DRIVER_VERSION));
                fragment.setArguments(bundle);
                // add, not replace, keeps this screen underneath; addToBackStack lets back remove
                // only the upgrade screen.
                getFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        return rootView;
    }
}
