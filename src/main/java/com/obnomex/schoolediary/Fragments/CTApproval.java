/*
 * Hosts a two-tab pager of approval screens, homework and class diary, under a TabLayout. The
 * view, the adapter and a tab listener that bolds the selected tab's title are created once and
 * kept. Each time the view is requested, the adapter's pages are rebuilt as fresh fragments and
 * wired to the pager and tabs again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;

public class CTApproval extends Fragment {
    private View view;
    private Context ctx;
    private Communicator communicator;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout rootLayout;
    private ViewPagerAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        ctx = context;
        // The host activity must implement `Communicator`, or this cast throws
        // `ClassCastException`.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, so the drawer and action bar are reset even when the cached
        // view is reused.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.approval));
        // The view, adapter and tab listener are created only once per fragment instance, so the
        // listener is never added twice.
        if (view == null) {
            // get view reference
            view = inflater.inflate(R.layout.fragment_ct_approval, container, false);

            // init views
            initViews(view);
            initClicks();

            // Uses the child fragment manager so the page fragments belong to this fragment rather
            // than to the activity.
            adapter = new ViewPagerAdapter(getChildFragmentManager(), 1);

            tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Assumes TabLayout's first child is a LinearLayout strip and that each tab
                    // view keeps its title TextView at index 1. The casts fail if that layout
                    // differs.
                    LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
                    TextView tabTextView = (TextView) (((LinearLayout) tabStrip.getChildAt(tab.getPosition())).getChildAt(1));
                    tabTextView.setTypeface(tabTextView.getTypeface(), Typeface.BOLD);
                    Log.e("School eDiary", "onTabSelected: " + tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
                    TextView tabTextView = (TextView) (((LinearLayout) tabStrip.getChildAt(tab.getPosition())).getChildAt(1));
                    // Passing null resets the title to the default typeface rather than the one it
                    // had before bolding.
                    tabTextView.setTypeface(null, Typeface.NORMAL);
                    Log.e("School eDiary", "onTabUnselected: " + tab.getPosition());
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        // The pages are cleared and added again on every view creation, so a return from the back
        // stack gets new page fragments instead of duplicate tabs.
        adapter.clearFrags();
        adapter.addFragments(new CTHomeworkApproval(), getString(R.string.homework));
        adapter.addFragments(new CTClassDiaryApproval(), getString(R.string.class_diary));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        rootLayout = view.findViewById(R.id.rootLayout);
    }

    private void initClicks() {
    }
}
