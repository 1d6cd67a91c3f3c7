/*
 * Shows fees as two tabs, "Due Fees" and "Fees Paid". onCreateView sets the action bar, inflates
 * the layout once, and finds the tab layout and pager. onResume then builds a new pager adapter on
 * every resume. Because the adapter is created in onResume, the pager is always reset to fresh
 * child fragments when the screen comes back into view.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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

public class MFragFees extends Fragment {

    private Context ctx;
    /**
     * The view is cached across view recreations. initViews runs only when it is first inflated.
     */
    private View view;
    private Communicator comm;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    public MFragFees() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar title, type 0 and an enabled drawer are set on every creation, before the
        // cached view is returned.
        comm.setActionBarText(getString(R.string.fees));
        comm.setActionBarType(0);
        comm.setDrawerEnabled(true);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_mfrag_fees, container, false);
            initViews();
        }
        return view;
    }

    private void initViews() {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.pager);
    }

    /**
     * Needs tabLayout and viewPager, which are set by initViews during onCreateView, and
     * onCreateView always runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("School eDiary", "TAG7");
        // A new adapter on each resume replaces the previous one, so the two tabs are reattached
        // to the pager every time.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPagerAdapter.addFragments(new DueFees(), "Due Fees");
        viewPagerAdapter.addFragments(new FeesPaid(), "Fees Paid");
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
