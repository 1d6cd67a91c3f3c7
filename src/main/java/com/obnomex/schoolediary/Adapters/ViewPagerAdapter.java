/*
 * Feeds a state-saving pager from stored (fragment, title) pairs, returning the stored fragment
 * instances rather than creating new ones. Each time the pager requests a page, that page's
 * position is written into the fragment's arguments under "pos". Because saveState returns null,
 * no page state is restored after the pager is recreated.
 */
package com.obnomex.schoolediary.Adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Pair<Fragment, String>> fragmentList = new ArrayList<>();

    /**
     * behavior is passed straight to FragmentStatePagerAdapter and controls which pages reach the
     * resumed lifecycle state.
     */
    public ViewPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public void clearFrags() {
        fragmentList.clear();
    }

    /**
     * Can be called more than once for the same position. Each call rewrites "pos" in the same
     * fragment's arguments.
     */
    @Override
    public Fragment getItem(int position) {
        //// Creating empty bundle object.
        Bundle bundle = new Bundle();
        // Checking if fragment contains bundle.
        // This bundle will already be available in case of passing data to fragment.
        if (fragmentList.get(position).first.getArguments() != null) {
            // The existing Bundle is reused, so keys set by the caller before adding the fragment
            // are kept alongside "pos".
            bundle = fragmentList.get(position).first.getArguments();
        }
        //// Setting position.
        bundle.putInt("pos", position);
        //// Setting bundle.
        fragmentList.get(position).first.setArguments(bundle);
        return fragmentList.get(position).first;
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentList.get(position).second;
    }

    public void addFragments(Fragment fragment, String title) {
        fragmentList.add(Pair.create(fragment, title));
    }

    // No pager state is saved
    @Override
    public Parcelable saveState() {
        return null;
    }
}
