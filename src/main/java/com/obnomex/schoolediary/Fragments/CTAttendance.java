/*
 * Hosts the attendance screens in a tabbed pager whose pages depend on the logged-in role. Class
 * teachers get take, view and own attendance; other users get view and own attendance. The
 * "selection" argument can open the own-attendance page directly.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

public class CTAttendance extends Fragment {
    private static final String TAG = "CTAttendance";
    private View view;
    private Context ctx;
    private Communicator communicator;
    private TabLayout tabLayout;
    private ViewPager pager;
    private ViewPagerAdapter adapter;
    private String selection;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        ctx = context;
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and the arguments read only once, but the adapter below is rebuilt
        // every time.
        if (view == null) {
            // get view reference
            view = inflater.inflate(R.layout.fragment_ctattendance, container, false);

            // init views
            initViews(view);
            initClicks();

            if (getArguments() != null) {
                selection = getArguments().getString("selection");
            }
        }

        // A new adapter with new page fragments is made on every view creation, outside the
        // cached-view check.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), 1);

        // Only the "CLASS_TEACHER" role, compared without case, makes the tab bar visible and adds
        // the take-attendance page. Other roles leave the tab bar's visibility as the layout
        // defines it.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("CLASS_TEACHER")) {
            tabLayout.setVisibility(View.VISIBLE);
            adapter.addFragments(new TakeAttendance(), getString(R.string.takeAtt));
            adapter.addFragments(new ViewAttendance(), getString(R.string.viewAtt));
            adapter.addFragments(new TeacherAttendance(), getString(R.string.myAtt));
        } else {
            adapter.addFragments(new ViewAttendance(), getString(R.string.viewAtt));
            adapter.addFragments(new TeacherAttendance(), getString(R.string.myAtt));
        }

        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        // The literal is the receiver, so a null or missing selection is simply false and opens
        // page 0. Only "myAtt", in any case, jumps to index 2.
        if ("myAtt".equalsIgnoreCase(selection)) {
            pager.setCurrentItem(2);
        } else {
            pager.setCurrentItem(0);
        }

        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.attendance));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        pager = view.findViewById(R.id.pagerCtAttendance);
    }

    private void initClicks() {
    }
}
