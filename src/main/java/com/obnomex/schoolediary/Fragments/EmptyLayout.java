/*
 * Shows a fixed layout with no data or behaviour of its own; it only inflates
 * fragment_empty_layout, and the fragment manager attaches it to the container.
 */
package com.obnomex.schoolediary.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.R;

public class EmptyLayout extends Fragment {

    public EmptyLayout() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty_layout, container, false);
    }
}
