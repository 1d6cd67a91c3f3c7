/*
 * Shows leave applications as two tabs, pending and approved. The layout is inflated and its views
 * are found only once, but a new pager adapter is built on every onCreateView. The action bar is
 * then set to the leave-application title with the drawer enabled.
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
public class MFragLeaveApplication extends Fragment {


    private Communicator comm;
    private ViewPagerAdapter adapter;
    private ViewPager pager;
    private TabLayout tabLayout;
    private String selection;
    /**
     * The cached view means initViews runs once, while the tab setup below runs on every view
     * creation.
     */
    private View view;

    public MFragLeaveApplication() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        comm = (Communicator) context;
    }

    /**
     * Returns the same view instance each time, with the pager and tabs rebuilt from a new
     * adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_mfrag_leave_application, container, false);
            initViews(view);
        }

        // This local adapter is the one given to the pager. Tab titles come from string resources,
        // so they follow the app's language.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        tabLayout.setVisibility(View.VISIBLE);
        adapter.addFragments(new PendingLeave(), getString(R.string.pendingLeave));
        adapter.addFragments(new ApprovedLeave(), getString(R.string.approvedLeave));
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);


        // Drawer, bar type and title are reapplied on each creation so returning to this screen
        // restores its action bar.
        comm.setDrawerEnabled(true);
        comm.setActionBarType(0);
        comm.setActionBarText(getString(R.string.leave_application));
        return view;
    }

    /**
     * Looks up the tab layout and the pager with id pagerLeaveApplication in the given inflated
     * view.
     */
    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        pager = view.findViewById(R.id.pagerLeaveApplication);
    }

}
