/*
 * Shows the profile saved in the shared preference file (name, email, phone, date of birth and
 * address) and offers a logout. Logout empties the whole file and starts LoginActivity in a new
 * task. On each resume the fragment passes its tab number to the home activity that matches the
 * saved user type.
 */
package com.welsavio.eprescription.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welsavio.eprescription.R;
import com.welsavio.eprescription.activity.HomeActivity;
import com.welsavio.eprescription.activity.LoginActivity;
import com.welsavio.eprescription.pharmestric.PharmisticHomeActivity;
import com.welsavio.eprescription.utils.Utils;

/**
 * The saved profile, in both homes, with a logout that clears it and returns to LoginActivity.
 */
public class ProfileFragment extends Fragment {
    View view;
    /**
     * Set in onCreateView. The logout listener and onResume both run later and read it.
     */
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        // A key that is missing reads as an empty string, so its text view stays blank.
        sharedPreferences = getContext().getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        ((TextView) view.findViewById(R.id.txtName)).setText(sharedPreferences.getString(Utils.name, ""));
        ((TextView) view.findViewById(R.id.txtEmail)).setText(sharedPreferences.getString(Utils.email, ""));
        ((TextView) view.findViewById(R.id.txtPhone)).setText(sharedPreferences.getString(Utils.phone, ""));
        ((TextView) view.findViewById(R.id.txtDob)).setText(sharedPreferences.getString(Utils.dateOfBirth, ""));
        ((TextView) view.findViewById(R.id.txtAddress)).setText(sharedPreferences.getString(Utils.address, ""));
        view.findViewById(R.id.relLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the profile is already gone before the login
                // screen starts.
                sharedPreferences.edit().clear().commit();
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the home activity and its back stack,
                // so Back cannot return to the signed-out home.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the exact string "User" selects HomeActivity. Any other value, including the empty
        // default, goes to PharmisticHomeActivity.
        if (sharedPreferences.getString(Utils.userType, "").equals("User")) {
            HomeActivity.setData("4");
        } else {
            PharmisticHomeActivity.setData("3");
        }
    }
}
