/*
 * Fragment that inflates the staff list layout once, caches the view so later calls return the
 * same instance, and keeps the host activity as a Communicator without using it.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;

public class StaffList extends Fragment {
    private View view;
    private Communicator comm;
    public StaffList() {
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement Communicator.
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only the first time, so the layout's state survives when the fragment is shown
        // again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_staff_list, container, false);
        }
        return view;
    }
}
