/*
 * Runs once at launch: on a fresh start it puts the screen from SettingsFragment's create() into
 * R.id.container and calls BLEService.connect.
 */
package com.caltalor.ipsapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.fragments.SettingsFragment;

/**
 * The start: shows the settings screen in R.id.container and connects to the wheel.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With saved state the fragment manager restores the screens itself, so adding and
        // connecting again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment().create()).commit();
            BLEService.connect(this);
        }
    }
}
