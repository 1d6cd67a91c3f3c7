/*
 * Shows a week timetable as seven swipeable day tabs, Monday to Sunday, fetched from the back end
 * when the view is first built. onCreateView picks one of two requests by the logged-in role: the
 * student/parent reply gives subject and teacher per period, and the other reply gives class
 * section and subject. Either reply is parsed into mainModelArr and padded to six weekdays. Each
 * day then becomes a page on a TimeTableVpAdapter: a period list, or an EmptyLayout for a day
 * without periods, with a trailing empty Sunday page. The pager is then bound to the tabs, moved
 * to today's tab, and the Sunday label is greyed. The single timeTableCall field holds the request
 * in flight, so a new request or onDestroy can cancel it.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.TimeTableVpAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.TimeTableModel;
import com.obnomex.schoolediary.Models.TimeTableSubModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPTimeTable extends Fragment {

    /**
     * Inflated once and kept across onCreateView calls, so asking for the view again reuses the
     * built tabs instead of fetching again; the null check in onCreateView depends on this field.
     */
    private View view;
    private Context context;
    /**
     * The hosting activity, cast in onAttach; a host that does not implement Communicator throws
     * ClassCastException at attach time.
     */
    private Communicator communicator;
    /**
     * Holds only the latest request: each fetch cancels the previous one before replacing it.
     */
    private AsyncCall timeTableCall;
    private TimeTableVpAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Day models in reply order, cleared and refilled by each successful reply; index i becomes
     * the page at position i.
     */
    private final ArrayList<TimeTableModel> mainModelArr = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Kept because onViewCreated calls the action bar and drawer methods on it.
        communicator = (Communicator) this.context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates and starts a fetch; later calls return the same view, so
        // the timetable is not reloaded when the fragment's view is requested again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_sp_time_table, container, false);
            initViews(view);
            initClicks();
            // The role string decides the request: STUDENT_PARENT, compared ignoring case, gets
            // the class timetable, and every other role gets the timetable keyed by the user's
            // reference id.
            if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                // Class and section are joined with a hyphen, e.g. class 7 and section B give
                // "7-B".
                String classSec = Constants.appData.getSpClass() + "-" + Constants.appData.getSpSection();
                // The day name is passed on so the reply handler can select today's tab; the
                // switch there matches only full names such as "Monday".
                String currDay = Constants.getCurrentDayName();
                getSpTimeTable(Constants.appData.getSchoolCode(), Constants.appData.getActiveSessionName(), classSec, "c874792257ded66e703366380d8066809dd8be7b1d42a0c369b33e33cf91946e", currDay);
            } else {
                String currDay = Constants.getCurrentDayName();
                getTeacherTimeTable(Constants.appData.getSchoolCode(), Constants.appData.getActiveSessionName(), Constants.appData.getUserRefId(), currDay);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // A reply that arrives after the fragment is gone would build pages on a detached
        // fragment, so the pending request is dropped.
        if (timeTableCall != null) {
            timeTableCall.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the fetch is already under way; the host shows action bar
        // type 0 with the timetable title and enables the drawer.
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.time_table));
        communicator.setDrawerEnabled(true);
        Log.e("School eDiary", tabLayout.getTabCount() + "");
        // Only unselection does work: the label of the tab being left is given the NORMAL style,
        // the counterpart of the bold set on Monday after the teacher timetable loads.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Walks TabLayout's own view tree: child 0 is taken as the strip with one
                // LinearLayout per tab, and child 1 of that tab as its TextView label.
                LinearLayout layout = (LinearLayout) ((LinearLayout) SPTimeTable.this.tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                TextView tabTextView = (TextView) layout.getChildAt(1);
                tabTextView.setTypeface(tabTextView.getTypeface(), Typeface.NORMAL);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.pager);
    }

    /**
     * Requests the class timetable for a student or parent, builds one page per day from the
     * reply, and selects the tab for currDay; admnNo is only forwarded into the URL builder.
     */
    private void getSpTimeTable(String schoolCode, String sessionName, String classSec, String admnNo, String currDay) {

        String timeTableUrl = BackEnd.SP_TIME_TABLE_URL(schoolCode, sessionName, classSec, admnNo);
        Log.e("School eDiary", "timeTableUrl: \n Url: " + timeTableUrl);
        Log.e("day", currDay);

        // A request still running would otherwise finish later and rebuild the pages over this
        // request's result.
        if ((timeTableCall != null) && (!timeTableCall.isCancelled())) {
            timeTableCall.cancel(true);
        }
        // A dialog is made for each request and closed by whichever callback runs.
        Dialog progressDialog = Constants.getProgressDialog(context, "");
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Sent as a POST with an empty body; the values travel in the URL built above, and the
        // auth and db tokens from the app data are handed to the call.
        timeTableCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // Dismissed before any parsing, so a JSON error still leaves the dialog closed.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null response leaves the pager as it was and shows no message.
                if (response != null) {
                    Log.e("School eDiary", "onSuccess: " + response.toString());
                    String responseBody = response.getResponseBody();
                    try {
                        JSONObject object = new JSONObject(responseBody);
                        String status = object.getString("status");
                        // status is read as a string and compared ignoring case, so "true" and
                        // "TRUE" both count as success; a missing status key throws and ends in
                        // the catch below.
                        if (status.equalsIgnoreCase("true")) {

                            // Expected shape: data.routineArray.dayArray, each entry a day name
                            // plus a periods array; a missing key throws JSONException before any
                            // adapter is set, so the pager keeps its old pages.
                            JSONArray dayArr = object.getJSONObject("data").getJSONObject("routineArray").getJSONArray("dayArray");

                            int dayArrLength = dayArr.length();
                            // Cleared only after dayArray has been found, so a reply without it
                            // keeps the old models.
                            mainModelArr.clear();
                            for (int i = 0; i < dayArrLength; i++) {
                                TimeTableModel model = new TimeTableModel();
                                String day = dayArr.getJSONObject(i).getString("day");
                                model.setDay(day);
                                JSONArray periodsArr = dayArr.getJSONObject(i).getJSONArray("periods");

                                int periodsArrLength = periodsArr.length();
                                ArrayList<TimeTableSubModel> subModelArr = new ArrayList<>();
                                // Every field of a period is required: one period without a
                                // teacher sends the whole reply to the catch.
                                for (int j = 0; j < periodsArrLength; j++) {
                                    TimeTableSubModel subModel = new TimeTableSubModel();
                                    String subject = periodsArr.getJSONObject(j).getString("subject");
                                    subModel.setSubject(subject);
                                    String teacher = periodsArr.getJSONObject(j).getString("teacher");
                                    subModel.setTeacher(teacher);
                                    String timeFrom = periodsArr.getJSONObject(j).getString("timeFrom");
                                    String timeTo = periodsArr.getJSONObject(j).getString("timeTo");
                                    subModel.setTimeFrom(timeFrom);
                                    subModel.setTimeTo(timeTo);
                                    subModelArr.add(subModel);
                                }
                                model.setSubModelArr(subModelArr);
                                mainModelArr.add(model);
                            }
                            // Days missing at the end of the week stay as days without periods,
                            // so positions 0 to 5 are Monday to Saturday.
                            while (mainModelArr.size() < 6) {
                                // For example, a reply with Monday to Thursday gets two blank
                                // models, for Friday and Saturday; a reply with six or more days
                                // is left as it is.
                                mainModelArr.add(new TimeTableModel());
                            }

                            // A new adapter on the child fragment manager, since the day pages are
                            // nested inside this fragment.
                            TimeTableVpAdapter adapter = new TimeTableVpAdapter(getChildFragmentManager());

                            for (int i = 0; i < mainModelArr.size(); i++) {

                                // A day with at least one period gets a list page that receives
                                // its model under the "model" key, which SPTimeTablePages reads; a
                                // day without periods gets an EmptyLayout and a blank model.
                                if (mainModelArr.get(i).getSubModelArr().size() > 0) {
                                    SPTimeTablePages homeworkPages = new SPTimeTablePages();
                                    Bundle b = new Bundle();
                                    b.putSerializable("model", mainModelArr.get(i));
                                    homeworkPages.setArguments(b);
                                    adapter.addFragments(homeworkPages, getDayFromIndex(i), mainModelArr.get(i));
                                } else {
                                    adapter.addFragments(new EmptyLayout(), getDayFromIndex(i), new TimeTableModel());
                                }
                            }
                            // Sunday is appended as an empty page after the loop, so with six day
                            // models the tabs run MON to SUN at positions 0 to 6.
                            adapter.addFragments(new EmptyLayout(), getDayFromIndex(6), new TimeTableModel());
                            viewPager.setAdapter(adapter);
                            tabLayout.setupWithViewPager(viewPager);

                            // Full day names select positions 0 to 5; for Sunday, or any other
                            // string, no position is set and the pager stays on the item the
                            // adapter opened with.
                            switch (currDay) {
                                case "Monday":
                                    viewPager.setCurrentItem(0);
                                    break;
                                case "Tuesday":
                                    viewPager.setCurrentItem(1);
                                    break;
                                case "Wednesday":
                                    viewPager.setCurrentItem(2);
                                    break;
                                case "Thursday":
                                    viewPager.setCurrentItem(3);
                                    break;
                                case "Friday":
                                    viewPager.setCurrentItem(4);
                                    break;
                                case "Saturday":
                                    viewPager.setCurrentItem(5);
                                    break;
                                case "Sunday":
                                    break;
                            }

                            // Grey out the Sunday tab
                            LinearLayout tsunLl = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(6);
                            TextView tabTextView = (TextView) tsunLl.getChildAt(1);
                            tabTextView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.disabledTextColor, null));
                        } else {

                            // A failed status shows the server's errmsg when present, else the
                            // generic message, and the pager is not filled.
                            String s = object.has("errmsg") ? object.getString("errmsg") : context.getString(R.string.something_went_wrong);
                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged: the user sees no message, and the dialog
                        // is already closed.
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                // A null failure response only closes the dialog and shows no message.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        timeTableCall.execute(timeTableUrl);
    }

    /**
     * Teacher counterpart of getSpTimeTable: keyed by the user's reference id, and each period
     * carries a class section instead of a teacher name; day names in the reply are not read, so
     * only the position gives the weekday.
     */
    private void getTeacherTimeTable(String schoolCode, String sessionName, String refId, String currDay) {
        String timeTableUrl = BackEnd.CT_ST_TIME_TABLE_URL(schoolCode, sessionName, refId);
        Log.e("School eDiary", "ct/st timeTableUrl: \n Url: " + timeTableUrl);

        if ((timeTableCall != null) && (!timeTableCall.isCancelled())) {
            timeTableCall.cancel(true);
        }
        Dialog progressDialog = Constants.getProgressDialog(context, "");
        if (progressDialog != null) {
            progressDialog.show();
        }
        timeTableCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    Log.e("School eDiary", "onSuccess: " + response.toString());
                    String responseBody = response.getResponseBody();
                    try {
                        JSONObject object = new JSONObject(responseBody);
                        String status = object.getString("status");
                        if (status.equalsIgnoreCase("true")) {
                            JSONArray dayArr = object.getJSONObject("data").getJSONObject("routineArray").getJSONArray("dayArray");

                            int dayArrLength = dayArr.length();
                            mainModelArr.clear();
                            // An empty dayArray shows a no-data message and returns before any
                            // adapter is set, so the pager stays as it was.
                            if (dayArrLength != 0) {
                                for (int i = 0; i < dayArrLength; i++) {
                                    TimeTableModel model = new TimeTableModel();
                                    JSONArray periodsArr = dayArr.getJSONObject(i).getJSONArray("periods");
                                    int periodsArrLength = periodsArr.length();
                                    ArrayList<TimeTableSubModel> subModelArr = new ArrayList<>();
                                    for (int j = 0; j < periodsArrLength; j++) {
                                        TimeTableSubModel subModel = new TimeTableSubModel();
                                        // classSection takes the place of teacher here; all four
                                        // fields must be present, or the reply goes to the catch.
                                        String classSec = periodsArr.getJSONObject(j).getString("classSection");
                                        subModel.setClassSec(classSec);
                                        String subject = periodsArr.getJSONObject(j).getString("subject");
                                        subModel.setSubject(subject);
                                        String timeFrom = periodsArr.getJSONObject(j).getString("timeFrom");
                                        String timeTo = periodsArr.getJSONObject(j).getString("timeTo");
                                        subModel.setTimeFrom(timeFrom);
                                        subModel.setTimeTo(timeTo);
                                        subModelArr.add(subModel);
                                    }
                                    model.setSubModelArr(subModelArr);
                                    mainModelArr.add(model);
                                }
                                // Days missing at the end of the week stay as days without periods,
                                // so positions 0 to 5 are Monday to Saturday.
                                while (mainModelArr.size() < 6) {
                                    mainModelArr.add(new TimeTableModel());
                                }
                            } else {
                                Toast.makeText(context, context.getString(R.string.sorry_no_data_found), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The six blocks below differ only in index and label: a weekday
                            // without periods gets an EmptyLayout and a blank model, and any other
                            // weekday gets a list page.
                            TimeTableVpAdapter adapter = new TimeTableVpAdapter(getChildFragmentManager());

                            // Indices 0..5 are read directly as Monday..Saturday.
                            if (mainModelArr.get(0).getSubModelArr().size() < 1) {
                                adapter.addFragments(new EmptyLayout(), "MON", new TimeTableModel());
                            } else {
                                adapter.addFragments(new SPTimeTablePages(), "MON", mainModelArr.get(0));
                            }

                            if (mainModelArr.get(1).getSubModelArr().size() < 1) {
                                adapter.addFragments(new EmptyLayout(), "TUE", new TimeTableModel());
                            } else {
                                adapter.addFragments(new SPTimeTablePages(), "TUE", mainModelArr.get(1));
                            }

                            if (mainModelArr.get(2).getSubModelArr().size() < 1) {
                                adapter.addFragments(new EmptyLayout(), "WED", new TimeTableModel());
                            } else {
                                adapter.addFragments(new SPTimeTablePages(), "WED", mainModelArr.get(2));
                            }

                            if (mainModelArr.get(3).getSubModelArr().size() < 1) {
                                adapter.addFragments(new EmptyLayout(), "THU", new TimeTableModel());
                            } else {
                                adapter.addFragments(new SPTimeTablePages(), "THU", mainModelArr.get(3));
                            }

                            if (mainModelArr.get(4).getSubModelArr().size() < 1) {
                                adapter.addFragments(new EmptyLayout(), "FRI", new TimeTableModel());
                            } else {
                                adapter.addFragments(new SPTimeTablePages(), "FRI", mainModelArr.get(4));
                            }

                            if (mainModelArr.get(5).getSubModelArr().size() < 1) {
                                adapter.addFragments(new EmptyLayout(), "SAT", new TimeTableModel());
                            } else {
                                adapter.addFragments(new SPTimeTablePages(), "SAT", mainModelArr.get(5));
                            }

                            // Sunday is always an EmptyLayout, so this path always builds seven
                            // tabs: MON to SAT from the models, then SUN.
                            adapter.addFragments(new EmptyLayout(), "SUN", new TimeTableModel());
                            viewPager.setAdapter(adapter);
                            tabLayout.setupWithViewPager(viewPager);

                            // Same mapping as the student path: Monday to Saturday select 0 to 5,
                            // and Sunday leaves the pager where the adapter put it.
                            switch (currDay) {
                                case "Monday":
                                    viewPager.setCurrentItem(0);
                                    break;
                                case "Tuesday":
                                    viewPager.setCurrentItem(1);
                                    break;
                                case "Wednesday":
                                    viewPager.setCurrentItem(2);
                                    break;
                                case "Thursday":
                                    viewPager.setCurrentItem(3);
                                    break;
                                case "Friday":
                                    viewPager.setCurrentItem(4);
                                    break;
                                case "Saturday":
                                    viewPager.setCurrentItem(5);
                                    break;
                                case "Sunday":
                                    break;
                            }

                            // Grey out the Sunday tab
                            LinearLayout tsunLl = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(6);
                            TextView tabTextView = (TextView) tsunLl.getChildAt(1);
                            tabTextView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.disabledTextColor, null));

                            // Monday's label is made bold after every load, whatever tab currDay
                            // selected.
                            LinearLayout monLl = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0);
                            TextView tabTextView1 = (TextView) monLl.getChildAt(1);
                            tabTextView1.setTypeface(tabTextView1.getTypeface(), Typeface.BOLD);

                        } else {
                            // The fallback message here is the no-data text, where the student
                            // path uses the generic error text.
                            String s = object.has("errmsg") ? object.getString("errmsg") : context.getString(R.string.sorry_no_data_found);
                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Runs asynchronously; the pager is filled only in onSuccess.
        timeTableCall.execute(timeTableUrl);
    }

    private void initClicks() {}

    /**
     * Turns a page position into a tab title: 0 to 5 give MON to SAT, and any other index,
     * including 6 and negatives, gives SUN.
     */
    public String getDayFromIndex(int index) {
        if (index == 0){
            return "MON";
        } else if (index == 1) {
            return "TUE";
        } else if (index == 2) {
            return "WED";
        } else if (index == 3) {
            return "THU";
        } else if (index == 4) {
            return "FRI";
        } else if (index == 5) {
            return "SAT";
        } else {
            return "SUN";
        }
    }
}
