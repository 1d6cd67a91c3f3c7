/*
 * Hosts three child fragments in a ViewPager linked to a TabLayout. On each view creation it asks
 * the hosting activity, through Communicator, to enable the drawer, set the action bar type and
 * set the title.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;

/**
 * Pinned notices, homework and class diary entries, one tab each.
 */
public class PinnedMessages extends Fragment {
    private View view;
    private Communicator communicator;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must implement Communicator, otherwise this cast throws
        // ClassCastException at attach.
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every onCreateView, not only the first, so the bar settings are applied again
        // whenever the view returns.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.pinned_messages));
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pinned_messages, container, false);
            tabLayout = view.findViewById(R.id.tabLayout);
            viewPager = view.findViewById(R.id.pager);
        }
        // A new adapter with new child fragments is built each time, even when the view is reused.
        // It uses the child fragment manager, so this fragment owns the pages.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragments(new PinnedNotices(), getString(R.string.notice));
        adapter.addFragments(new PinnedHomeworks(), getString(R.string.homework));
        adapter.addFragments(new PinnedClassDiary(), getString(R.string.class_diary));
        viewPager.setAdapter(adapter);
        // Builds the tabs from the adapter's page titles and keeps tab and page selection in step.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
