package com.welsavio.eprescription.fragments;

import com.welsavio.eprescription.activity.HomeActivity;
import com.welsavio.eprescription.pharmestric.phrfragment.PharmaHomeFragment;

/**
 * The patient's tab 1: their own prescriptions, listed as the pharmacist's are.
 */
public class PrescriptFragment extends PharmaHomeFragment {
    @Override
    protected void markTab() {
        HomeActivity.setData("1");
    }

    @Override
    protected String endpoint() {
        return "GetUserPrescriptions";
    }
}
