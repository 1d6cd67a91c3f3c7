/*
 * Feeds a tabbed pager from (fragment, title) pairs stored in one list, so tab position n shows
 * fragment n with title n. addFragments attaches the timetable model before storing the pair.
 * clearFrags only empties the list and does not tell the pager itself.
 */
package com.obnomex.schoolediary.Adapters;

import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obnomex.schoolediary.Models.TimeTableModel;

import java.util.ArrayList;
import java.util.List;

public class TimeTableVpAdapter extends FragmentPagerAdapter {

    private List<Pair<Fragment, String>> fragmentList = new ArrayList<>();

    public TimeTableVpAdapter(FragmentManager fm) {
        super(fm);
    }

    public void clearFrags() {
        fragmentList.clear();
    }

    @Override
    public Fragment getItem(int position) {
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

    /**
     * Replaces any arguments the fragment already had with a Bundle holding just the model under
     * "model". The fragment must not be attached yet when this is called.
     */
    public void addFragments(Fragment fragment, String title, TimeTableModel model) {
        //// Creating bundle.
        Bundle bundle = new Bundle();
        //// Setting data into bundle.
        bundle.putSerializable("model", model);
        //// Setting bundle in fragment.
        fragment.setArguments(bundle);
        fragmentList.add(Pair.create(fragment, title));
    }
}
