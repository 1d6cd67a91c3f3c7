/*
 * Shows the signed-in teacher's periods for the current day, fetched from the time table endpoint
 * for the school code, active session and user reference id held in Constants.appData.
 * onCreateView inflates the layout once and starts a fetch if online, and a swipe refresh repeats
 * the same fetch. getTeacherTimeTable turns the JSON dayArray into one TimeTableModel per day,
 * each holding its periods as TimeTableSubModel items. setTodayTimeTable then picks today's entry
 * by index and shows it in the RecyclerView, or the no-data layout if that day has no periods.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnomex.schoolediary.Adapters.RvCTTimeTableAdapter;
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

public class CTTimeTable extends Fragment {
    private Context ctx;
    private View view;
    private Communicator communicator;
    /**
     * Holds the request in flight, so that a new fetch, such as one from a swipe refresh, can
     * cancel the older one before it starts.
     */
    private AsyncCall timeTableCall;
    //Declared Arrays
    private final ArrayList<TimeTableSubModel> subModelArr = new ArrayList<>();
    /**
     * One entry per day from the response, cleared and rebuilt on each successful reply and read
     * by index in setTodayTimeTable.
     */
    private final ArrayList<TimeTableModel> mainModelArr = new ArrayList<>();
    private final String day = "";
    //Links
    private RecyclerView rvCtTimeTable;
    private SwipeRefreshLayout refreshLayout;
    private NestedScrollView nestedScrollView;
    private LinearLayout noDataLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The host activity must implement Communicator, or this cast throws a ClassCastException
        // while the fragment attaches.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field, so coming back to this fragment reuses it without
        // refetching or registering the refresh listener again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_ct_time_table, container, false);
            initViews();
            initClicks();
            if (Constants.isOnline(ctx)) {
                // When offline, nothing is requested and no message is shown, so the list keeps
                // whatever it showed last.
                getTeacherTimeTable(Constants.appData.getSchoolCode(), Constants.appData.getActiveSessionName(), Constants.appData.getUserRefId(), Constants.getCurrentDayName());
            }
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (Constants.isOnline(ctx)) {
                        getTeacherTimeTable(Constants.appData.getSchoolCode(), Constants.appData.getActiveSessionName(), Constants.appData.getUserRefId(), Constants.getCurrentDayName());
                    }
                }
            });
        }
        // These run on every onCreateView, including when the cached view is reused, so the drawer
        // and action bar are set again each time the fragment is shown.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText("Time Table");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews() {
        rvCtTimeTable = view.findViewById(R.id.rvCtTimetable);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        nestedScrollView = view.findViewById(R.id.nestedScrollView);
        noDataLayout = view.findViewById(R.id.noDataLayout);
    }

    private void initClicks() {

    }

    /**
     * The day argument is captured by the listener below and handed to setTodayTimeTable, so the
     * day is the one read when the request started.
     */
    private void getTeacherTimeTable(String schoolCode, String sessionName, String userRefId, String day) {
        Log.e("School eDiary", "ct/st timeTableUrl: \n Url: " + BackEnd.CT_ST_TIME_TABLE_URL(schoolCode, sessionName, userRefId));
        // Cancelling the earlier call keeps a slower, older response from overwriting the list
        // after a newer one.
        if (timeTableCall != null) {
            if (!timeTableCall.isCancelled()) {
                timeTableCall.cancel(true);
            }
        }
        Dialog dialog = Constants.getProgressDialog(ctx, "");
        // A swipe refresh already shows its own spinner, so the dialog appears only for the first
        // load, and only while the activity is still alive.
        if (!refreshLayout.isRefreshing()) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
        }
        // Both tokens from appData go with the POST request, and the URL passed to execute below
        // carries the school, session and user.
        timeTableCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response resp) {
                // Both the dialog and the refresh spinner are cleared before parsing, so a parse
                // error cannot leave either of them showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                refreshLayout.setRefreshing(false);
                if (resp != null) {
                    String response = resp.getResponseBody();
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // The status is read as a string and compared ignoring case, so "true" or
                        // "TRUE" both count as success.
                        if (jObj.getString("status").equalsIgnoreCase("true")) {
                            JSONObject jData = jObj.getJSONObject("data");
                            JSONObject jRoutineArray = jData.getJSONObject("routineArray");
                            JSONArray jDayArray = jRoutineArray.getJSONArray("dayArray");
                            int jLength = jDayArray.length();
                            mainModelArr.clear();
                            // These visibilities are provisional: setTodayTimeTable sets them
                            // again from the periods of today alone.
                            if (jLength != 0) {
                                nestedScrollView.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                                for (int i = 0; i < jLength; i++) {
                                    TimeTableModel mainModel = new TimeTableModel();
                                    JSONArray jPeriodArr = jDayArray.getJSONObject(i).getJSONArray("periods");
                                    int periodLength = jPeriodArr.length();
                                    // A new list for each day keeps the days from sharing period
                                    // entries.
                                    ArrayList<TimeTableSubModel> subModelArr = new ArrayList<>();
                                    for (int j = 0; j < periodLength; j++) {
                                        TimeTableSubModel subModel = new TimeTableSubModel();
                                        subModel.setClassSec(jPeriodArr.getJSONObject(j).getString("classSection"));
                                        subModel.setSubject(jPeriodArr.getJSONObject(j).getString("subject"));
                                        subModel.setTimeFrom(jPeriodArr.getJSONObject(j).getString("timeFrom"));
                                        subModel.setTimeTo(jPeriodArr.getJSONObject(j).getString("timeTo"));
                                        subModelArr.add(subModel);
                                    }
                                    mainModel.setSubModelArr(subModelArr);
                                    mainModelArr.add(mainModel);
                                }
                                // Days missing at the end of the week stay as days without periods,
                                // so positions 0 to 5 are Monday to Saturday.
                                while (mainModelArr.size() < 6) {
                                    // For example, a reply with four days gets two more entries
                                    // here, at indices 4 and 5, so a Friday or Saturday lookup
                                    // stays in range.
                                    mainModelArr.add(new TimeTableModel());
                                }
                            } else {
                                nestedScrollView.setVisibility(View.GONE);
                                noDataLayout.setVisibility(View.VISIBLE);
                                Toast.makeText(ctx, ctx.getString(R.string.sorry_no_data_found), Toast.LENGTH_SHORT).show();
                            }

                            // An empty day list has nothing to pick today's periods from
                            if (!mainModelArr.isEmpty()) {
                                setTodayTimeTable(day, mainModelArr);
                            }
                        } else {
                            // The server's errmsg is shown when it is present, otherwise the
                            // generic no-data text.
                            String msg = jObj.has("errmsg") ? jObj.getString("errmsg") : ctx.getString(R.string.sorry_no_data_found);
                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }

            }

            @Override
            public void onFailure(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                refreshLayout.setRefreshing(false);
                // Without a response object, the dialog and the spinner are still cleared, but
                // nothing is logged or shown.
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        timeTableCall.execute(BackEnd.CT_ST_TIME_TABLE_URL(schoolCode, sessionName, userRefId));
    }

    /**
     * Assumes dayArray is ordered Monday to Saturday at positions 0 to 5; for example, "Wednesday"
     * reads index 2. Any other name, including "Sunday", matches no
     * case and leaves the list as it was.
     */
    private void setTodayTimeTable(String day, ArrayList<TimeTableModel> mainModelArr) {
        switch (day) {
            case "Monday":
                // Each case installs a fresh layout manager and a fresh adapter for the chosen
                // day's period list.
                rvCtTimeTable.setLayoutManager(new LinearLayoutManager(ctx));
                RvCTTimeTableAdapter monTimeAdapter = new RvCTTimeTableAdapter(mainModelArr.get(0).getSubModelArr());
                rvCtTimeTable.setAdapter(monTimeAdapter);
                // A day with no periods shows the no-data layout even when other days of the week
                // have periods.
                if (mainModelArr.get(0).getSubModelArr().size() < 1) {
                    nestedScrollView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
                break;
            case "Tuesday":
                rvCtTimeTable.setLayoutManager(new LinearLayoutManager(ctx));
                RvCTTimeTableAdapter tueTimeAdapter = new RvCTTimeTableAdapter(mainModelArr.get(1).getSubModelArr());
                rvCtTimeTable.setAdapter(tueTimeAdapter);
                if (mainModelArr.get(1).getSubModelArr().size() < 1) {
                    nestedScrollView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
                break;
            case "Wednesday":
                rvCtTimeTable.setLayoutManager(new LinearLayoutManager(ctx));
                RvCTTimeTableAdapter wedTimeAdapter = new RvCTTimeTableAdapter(mainModelArr.get(2).getSubModelArr());
                rvCtTimeTable.setAdapter(wedTimeAdapter);
                if (mainModelArr.get(2).getSubModelArr().size() < 1) {
                    nestedScrollView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
                break;
            case "Thursday":
                rvCtTimeTable.setLayoutManager(new LinearLayoutManager(ctx));
                RvCTTimeTableAdapter thuTimeAdapter = new RvCTTimeTableAdapter(mainModelArr.get(3).getSubModelArr());
                rvCtTimeTable.setAdapter(thuTimeAdapter);
                if (mainModelArr.get(3).getSubModelArr().size() < 1) {
                    nestedScrollView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
                break;
            case "Friday":
                rvCtTimeTable.setLayoutManager(new LinearLayoutManager(ctx));
                RvCTTimeTableAdapter friTimeAdapter = new RvCTTimeTableAdapter(mainModelArr.get(4).getSubModelArr());
                rvCtTimeTable.setAdapter(friTimeAdapter);
                if (mainModelArr.get(4).getSubModelArr().size() < 1) {
                    nestedScrollView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
                break;
            case "Saturday":
                rvCtTimeTable.setLayoutManager(new LinearLayoutManager(ctx));
                RvCTTimeTableAdapter satTimeAdapter = new RvCTTimeTableAdapter(mainModelArr.get(5).getSubModelArr());
                rvCtTimeTable.setAdapter(satTimeAdapter);
                if (mainModelArr.get(5).getSubModelArr().size() < 1) {
                    nestedScrollView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
                break;
        }
    }
}
