/*
 * Shows the profile screen as a tab pager whose pages depend on the logged-in role. Class teachers
 * get a student list and a teacher profile under visible tabs, and everyone else gets only the
 * teacher profile with the tabs hidden. The root view is inflated once and kept in a field, so
 * later onCreateView calls reuse it and only rebuild the adapter's pages. A tab listener bolds the
 * selected tab title and resets the unselected one, and an optional "selection" argument picks the
 * starting page.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

public class Profile extends Fragment {

    private static final String TAG = "Profile";

    private View view;

    private Context context;

    private Communicator communicator;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private ViewPagerAdapter vpAdapter;

    /**
     * Read from the "selection" argument only when the view is first built; it stays empty when no
     * arguments are given, which opens page 0.
     */
    private String selection = "";

    public Profile() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // The host activity must implement Communicator; otherwise this cast throws
        // ClassCastException on attach.
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        communicator.setActionBarType(0);
        communicator.setDrawerEnabled(true);
        communicator.setActionBarText(getString(R.string.profile));

        // The view survives in the field across onCreateView calls, so inflation, view lookup,
        // argument reading and the tab listener happen only the first time, which keeps the
        // listener from being registered twice.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_profile, container, false);
            initViews(view);
            initClicks();

            if (getArguments() != null) {
                selection = getArguments().getString("selection");
            }

            vpAdapter = new ViewPagerAdapter(getChildFragmentManager(), 1);

            tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // The casts assume the TabLayout's first child is a row holding one view per
                    // tab, each with its title TextView at index 1; the local named tabLayout
                    // below shadows the field from here on.
                    LinearLayout layout = (LinearLayout) tabLayout.getChildAt(0);
                    LinearLayout tabLayout = (LinearLayout) layout.getChildAt(tab.getPosition());
                    TextView tabTextView = (TextView) tabLayout.getChildAt(1);
                    tabTextView.setTypeface(tabTextView.getTypeface(), Typeface.BOLD);

                    Log.e(TAG, "onTabSelected: " + tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    LinearLayout layout = (LinearLayout) tabLayout.getChildAt(0);
                    LinearLayout tabLayout = (LinearLayout) layout.getChildAt(tab.getPosition());
                    TextView tabTextView = (TextView) tabLayout.getChildAt(1);
                    // A null typeface with NORMAL falls back to the default font instead of
                    // keeping the bold face set on selection.
                    tabTextView.setTypeface(null, Typeface.NORMAL);

                    Log.e(TAG, "onTabUnselected: " + tab.getPosition());
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        // Pages are cleared before being re-added, so reusing the cached view does not stack
        // duplicate pages in the adapter.
        vpAdapter.clearFrags();

        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("CLASS_TEACHER")) {
            tabLayout.setVisibility(View.VISIBLE);
            vpAdapter.addFragments(new StudentProfileList(), getString(R.string.student));
            vpAdapter.addFragments(new TeacherProfile(), getString(R.string.teacherProfile));
        } else {
            tabLayout.setVisibility(View.GONE);
            vpAdapter.addFragments(new TeacherProfile(), getString(R.string.teacherProfile));
        }

        viewPager.setAdapter(vpAdapter);
        // Called after setAdapter so the tabs are rebuilt from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        // Bold the title of the first tab
        LinearLayout layout = (LinearLayout) tabLayout.getChildAt(0);
        LinearLayout tabLayout = (LinearLayout) layout.getChildAt(0);
        TextView tabTextView = (TextView) tabLayout.getChildAt(1);
        tabTextView.setTypeface(tabTextView.getTypeface(), Typeface.BOLD);

        // "myProfile" in any case opens page 1, the teacher profile for class teachers; any other
        // value opens page 0. The pages must be set first, or the pager ignores the call.
        if (selection.equalsIgnoreCase("myProfile")) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.vpProfile);
    }

    private void initClicks() {

    }
}
