/*
 * Shows staff leave as two tabs: one to apply for leave and one listing the leave already applied
 * for. The layout is inflated once and cached. Each onCreateView builds a new pager adapter with
 * both tabs, links the tab layout to the pager, and sets the leave-application action bar with the
 * drawer enabled.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class MFragStaffLeave extends Fragment {


    private Communicator comm;
    /**
     * Holds the inflated layout so that initViews, which reads from it, only runs after the first
     * inflation.
     */
    private View view;
    private ViewPagerAdapter adapter;
    private ViewPager pager;
    private TabLayout tabLayout;

    public MFragStaffLeave() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        comm = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated only once. Later calls skip straight to rebuilding the tabs.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_mfrag_staff_leave, container, false);
            initViews();
        }

        // A new adapter on each view creation gives the pager fresh ApplyForLeave and
        // StaffAppliedLeave instances.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        tabLayout.setVisibility(View.VISIBLE);
        adapter.addFragments(new ApplyForLeave(), getString(R.string.apply_for_leave));
        adapter.addFragments(new StaffAppliedLeave(), getString(R.string.appliedLeave));
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);


        // The action bar title is the same leave_application string used by the other leave
        // screens.
        comm.setDrawerEnabled(true);
        comm.setActionBarType(0);
        comm.setActionBarText(getString(R.string.leave_application));

        return view;
    }

    private void initViews() {
        tabLayout = view.findViewById(R.id.tabLayout);
        pager = view.findViewById(R.id.pager);
    }

}
