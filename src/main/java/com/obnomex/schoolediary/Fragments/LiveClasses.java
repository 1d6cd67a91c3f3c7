/*
 * Hosts the live-class screen as three tabs: past, today and upcoming. The logged-in role decides
 * which set of list fragments fills them: the SP set for "STUDENT_PARENT" and the STCT set for any
 * other role. The screen opens on the Today tab. An add button, hidden for students and parents,
 * opens AddEditLiveClass. A successful result from it is announced through a local broadcast so
 * any receivers registered for that action can reload.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Activities.AddEditLiveClass;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

public class LiveClasses extends Fragment {

    private Context ctx;
    /**
     * The inflated view is cached so the pager and its child fragments are built only once for
     * this fragment instance.
     */
    private View view;
    private Communicator comm;

    private ViewPager vp;
    private ImageView addClassIv;
    private TabLayout tabLayout;

    /**
     * Request code that ties the add-class activity's result back to onActivityResult.
     */
    private final int RC_ADD_LIVE_CLASS = 1100;

    public LiveClasses() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_live_classes, container, false);
            vp = view.findViewById(R.id.vp);
            addClassIv = view.findViewById(R.id.addClassIv);
            tabLayout = view.findViewById(R.id.tabLayout);

            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            // The role check ignores case when choosing between the SP and STCT tab sets.
            if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                viewPagerAdapter.addFragments(new PastLiveClassesSP(), "Past Classes");
                viewPagerAdapter.addFragments(new TodaysLiveClassesSP(), "Today");
                viewPagerAdapter.addFragments(new UpcomingLiveClassesSP(), "Upcoming");
            } else {
                viewPagerAdapter.addFragments(new PastLiveClassesSTCT(), "Past Classes");
                viewPagerAdapter.addFragments(new TodaysLiveClassesSTCT(), "Today");
                viewPagerAdapter.addFragments(new UpcomingLiveClassesSTCT(), "Upcoming");
            }
            vp.setAdapter(viewPagerAdapter);
            tabLayout.setupWithViewPager(vp);
            // A limit of 3 keeps the neighbouring pages of the three-tab pager alive, so switching
            // tabs does not rebuild their lists.
            vp.setOffscreenPageLimit(3);
            // Index 1 is the second tab added, Today, which is the tab shown on opening.
            vp.setCurrentItem(1);
            addClassIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isEditMode false opens the activity to create a class rather than edit one.
                    startActivityForResult(new Intent(ctx, AddEditLiveClass.class).putExtra("isEditMode", false), RC_ADD_LIVE_CLASS);
                }
            });

            updateUI();
        }
        comm.setDrawerEnabled(true);
        comm.setActionBarType(0);
        comm.setActionBarText(getString(R.string.live_classes));
        return view;
    }

    /**
     * Only students and parents lose the add button. Every other role sees it.
     */
    private void updateUI() {
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
            addClassIv.setVisibility(View.GONE);
        else
            addClassIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_ADD_LIVE_CLASS) {
            if (resultCode == Activity.RESULT_OK) {
                // The "LIVE_CLASSES_UPDATED" broadcast is sent only when the add activity returns
                // RESULT_OK, not when it is cancelled.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("LIVE_CLASSES_UPDATED"));
            }
        }
    }
}
