/*
 * Home screen whose tabbed pages depend on the role of the logged-in user. On the first view
 * creation it finds the tab layout and pager, fills a ViewPagerAdapter with three fragments chosen
 * by Constants.appData.getLoggedInAs(), binds the pager to the tabs, and adds a listener that
 * bolds the selected tab's label. The adapter uses BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
 * the visible page is resumed. Each time the view is returned it re-enables the drawer and resets
 * the action bar through the Communicator host, which onAttach casts from the context.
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;

public class HomeFragment extends Fragment {


    private final static String TAG = "HomeFragment";

    private Communicator communicator;

    private Context ctx;

    private android.view.View view;

    private LinearLayout rootLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ViewPagerAdapter adapter;

    private AsyncCall postGetSessionCall;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Communicator; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        communicator = (Communicator) context;
        this.ctx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public android.view.View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is cached, so the pages and tab listener are set up once per fragment
        // instance and reused when the view is recreated.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);

            // Must run before the pager and tabs are used below, since it assigns those fields.
            initViews(view);

            // ****************** VIEW PAGER ADAPTER CREATION - VIEW PAGER WITH TAB LAYOUT ***************
            adapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            adapter.clearFrags();

            Log.e(TAG, "HomeFragment Created");

            /* IF CONDITION PARENT APP FRAGMENT ADDITION */
            if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {

                adapter.addFragments(new NoticeBoard(), "Notice Board");
                adapter.addFragments(new Homework(), "Homework");
                adapter.addFragments(new ClassDiary(), "Class Diary");

            }


      /* ELSE IF CONDITION TEACHER APP FRAGMENT ADDITION */
            else if (Constants.appData.getLoggedInAs().equals("CLASS_TEACHER")) {

                adapter.addFragments(new NoticeBoard(), "Notice Board");
                adapter.addFragments(new CTTimeTable(), "Time Table");
                adapter.addFragments(new CTApproval(), "Approval");

            } else if (Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {

                // Unlike the two checks above, this role match ignores case; it adds the same
                // three pages as the class teacher branch.
                adapter.addFragments(new NoticeBoard(), "Notice Board");
                adapter.addFragments(new CTTimeTable(), "Time Table");
                adapter.addFragments(new CTApproval(), "Approval");

            }

            // If the role matched none of the three branches, no pages were added and the pager
            // and tabs start empty.
            viewPager.setAdapter(adapter);
            // Builds the tabs from the pager's adapter, so it has to follow setAdapter.
            tabLayout.setupWithViewPager(viewPager);

            tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Reaches into the TabLayout's own views: child 0 is taken as the tab strip,
                    // its child at the tab's position as the tab, and that tab's child 1 as the
                    // label, so any other structure makes these casts throw.
                    LinearLayout ll = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                    TextView textView = (TextView) ll.getChildAt(1);
                    // Keeps the label's current typeface family and only adds bold.
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    Log.e(TAG, "onTabSelected: " + tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    LinearLayout ll = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                    TextView textView = (TextView) ll.getChildAt(1);
                    // Passing null resets the label to the default typeface in normal style rather
                    // than un-bolding the current family.
                    textView.setTypeface(null, Typeface.NORMAL);
                    Log.e(TAG, "onTabUnselected: " + tab.getPosition());
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        }

        // Runs outside the cached-view branch so that coming back from screens that disable the
        // drawer, such as the activity student list, turns it on again.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.home));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(android.view.View v) {
        tabLayout = v.findViewById(R.id.tabLayout);
        viewPager = v.findViewById(R.id.viewPager);
        rootLayout = v.findViewById(R.id.rootLayout);

    }

}
