/*
 * A screen that only shows fragment_balance_adjust through ScreenFragment; create() returns a new
 * instance.
 */
package com.caltalor.ipsapp.fragments;

import com.caltalor.ipsapp.R;

public class BalanceAdjustFragment extends ScreenFragment {
    public BalanceAdjustFragment() {
        super(R.layout.fragment_balance_adjust);
    }

    public BalanceAdjustFragment create() {
        return new BalanceAdjustFragment();
    }
}
