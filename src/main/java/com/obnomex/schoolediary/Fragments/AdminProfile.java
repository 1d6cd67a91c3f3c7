/*
 * Shows the admin profile screen by inflating fragment_admin_profile into its container; it keeps
 * no state and adds no behaviour beyond that layout.
 */
package com.obnomex.schoolediary.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.R;

public class AdminProfile extends Fragment {

    public AdminProfile() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_admin_profile, container, false);
    }
}
