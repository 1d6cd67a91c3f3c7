/*
 * Shows the details of one live class for a student or parent and controls when its join button
 * works. The class model and a "type" string of past, today or upcoming arrive as fragment
 * arguments. For "today", a runnable posted to a main-thread handler runs once per second and
 * compares the clock with the class's start and end times. Tapping join either opens the class's
 * join URL and posts a join request, or warns and reloads the details. Pull-to-refresh and a
 * successful reload both replace classModel and redraw through updateUI. onDestroyView stops the
 * ticker and onCreateView restarts it when the cached view is reused.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LiveClassDetailsResponseModel;
import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LiveClassDetailSP extends Fragment {

    private static final String TAG = "LiveClassDetailSP";

    private Context ctx;
    private View view;
    private Communicator comm;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView iv;
    /**
     * joinInTv shows the countdown to the start during the last five minutes before it, and
     * joinClassTv is the join button that the ticker enables or disables.
     */
    private TextView subjectTv, teacherNameTv, durationTv, remarksTv, joinClassTv, scheduledAtTv, joinInTv;

    /**
     * Starts as an empty model so the fields are never null, and is replaced by the "model"
     * argument or by a reloaded response.
     */
    private LiveClassModel classModel = new LiveClassModel();

    /**
     * Each call is kept so a newer request of the same kind can cancel the one still pending, and
     * only the latest result is delivered.
     */
    private AsyncCall joinCall, detailsCall;

    /**
     * sdf reads the scheduled date as day-month-year and toSdf prints it back as day and short
     * month name, for the scheduled-at label.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    /**
     * Parses the scheduled date joined with a 12-hour start or end time, so the times must look
     * like "hh:mm" followed by an AM/PM marker.
     */
    private final SimpleDateFormat calSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());

    /**
     * A no-argument Handler is bound to the thread that creates the fragment, which is the main
     * thread, so the runnable may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Ticker for classes of type today. It reposts itself every 1000 ms while the class has not
     * ended and stops after the ended branch. It also stops when a time fails to parse, because
     * the catch block does not repost it.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar toCal = Calendar.getInstance();
                toCal.setTime(calSdf.parse(classModel.getScheduledOn() + " " + classModel.getStartTime()));
                long sTime = toCal.getTimeInMillis();

                toCal.setTime(calSdf.parse(classModel.getScheduledOn() + " " + classModel.getEndTime()));
                long eTime = toCal.getTimeInMillis();

                // 300000 ms is five minutes. For a 10:00 start, checked at 9:50, start minus five
                // minutes is 9:55, which is still in the future, so the button stays disabled.
                if (sTime - 300000 > System.currentTimeMillis()) { // more than 5 min before start time
                    joinClassTv.setEnabled(false);
                    joinInTv.setVisibility(View.GONE);
                    handler.postDelayed(this, 1000);
                } else if (sTime - 300000 <= System.currentTimeMillis() && System.currentTimeMillis() < sTime) { // within 5 min of start time
                    joinClassTv.setEnabled(true);
                    joinInTv.setVisibility(View.VISIBLE);
                    joinInTv.setText(String.format(Locale.getDefault(), "%s (%s)", ctx.getResources().getString(R.string.join_in), Constants.convertSecondsToMmSs(sTime - System.currentTimeMillis())));
                    handler.postDelayed(this, 1000);
                } else if (System.currentTimeMillis() >= sTime && System.currentTimeMillis() <= eTime) { // class is ongoing
                    joinClassTv.setEnabled(true);
                    joinInTv.setVisibility(View.GONE);
                    joinClassTv.setText(ctx.getResources().getString(R.string.join_class));
                    handler.postDelayed(this, 1000);
                } else { // class has ended
                    joinClassTv.setEnabled(false);
                    joinInTv.setVisibility(View.GONE);
                    joinClassTv.setText(ctx.getResources().getString(R.string.class_ended));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "run: ", e);
            }
        }
    };

    /**
     * Defaults to PAST when no arguments arrive, which hides the join button in updateUI.
     */
    private String type = "PAST";

    public LiveClassDetailSP() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The "type" value taken here is later compared case-insensitively with "today",
            // "past" and "upcoming".
            classModel = (LiveClassModel) getArguments().getSerializable("model");
            type = getArguments().getString("type");
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the callbacks stops the once-per-second ticker from updating views that are no
        // longer on screen.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so returning from the back stack reuses it and
        // keeps the loaded data. In that case only the ticker needs restarting.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_live_class_detail_sp, container, false);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            iv = view.findViewById(R.id.iv);
            subjectTv = view.findViewById(R.id.subjectTv);
            teacherNameTv = view.findViewById(R.id.teacherNameTv);
            joinClassTv = view.findViewById(R.id.joinClassTv);
            scheduledAtTv = view.findViewById(R.id.scheduledAtTv);
            durationTv = view.findViewById(R.id.durationTv);
            remarksTv = view.findViewById(R.id.remarksTv);
            joinInTv = view.findViewById(R.id.joinInTv);
            joinClassTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(TAG, "onClick: status => " + classModel.getStatus());
                    // Status 1 and isMeetingReady 1 are the only values that open the join URL.
                    // Any other value shows a message and reloads the details, so the screen picks
                    // up the server's current state.
                    if (classModel.getStatus() == 1) {
                        if (classModel.getIsMeetingReady() == 1) {
                            // The join URL is handed to whatever app handles ACTION_VIEW for it,
                            // and the join request is then posted in the background.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(classModel.getJoinUrl())));
                            joinClass();
                        } else {
                            Toast.makeText(ctx, R.string.err_teacher_has_not_started_the_class, Toast.LENGTH_SHORT).show();
                            getLiveClassDetails();
                        }
                    } else {
                        Toast.makeText(ctx, R.string.error_inactive_class, Toast.LENGTH_SHORT).show();
                        getLiveClassDetails();
                    }
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getLiveClassDetails();
                }
            });

            updateUI();
        } else if (type.equalsIgnoreCase("today")) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
        // The action bar and drawer are set on every creation, including when the cached view is
        // reused, so returning here restores this screen's bar.
        comm.setDrawerEnabled(false);
        comm.setActionBarText(ctx.getString(R.string.live_class_details));
        comm.setActionBarType(1);
        return view;
    }

    /**
     * Fills the views from classModel and applies the rules for each type. It runs on first
     * creation and after each successful reload.
     */
    private void updateUI() {
        Picasso.get().load(classModel.getTeacherImage()).error(R.drawable.ic_user).noPlaceholder().into(iv);
        subjectTv.setText(classModel.getSubject());
        teacherNameTv.setText(classModel.getTeacherName());
        durationTv.setText(String.format(Locale.getDefault(), "%s min", classModel.getDuration()));
        remarksTv.setText(classModel.getRemarks());

        try {
            // The date part is reformatted from day-month-year to day and short month name, then
            // followed by the raw start time. If the date does not parse, the unformatted date is
            // shown instead.
            scheduledAtTv.setText(String.format("%s, %s", toSdf.format(sdf.parse(classModel.getScheduledOn())), classModel.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            scheduledAtTv.setText(String.format("%s, %s", classModel.getScheduledOn(), classModel.getStartTime()));
        }

        if (type.equalsIgnoreCase("today")) {
            // Removing the runnable before posting it keeps only one ticking chain alive when
            // updateUI runs again after a reload.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }

        if (type.equalsIgnoreCase("past")) {
            joinClassTv.setVisibility(View.GONE);
            joinClassTv.setEnabled(false);
        }

        // Upcoming classes show the join button but keep it disabled. Nothing on this screen
        // enables it for that type.
        if (type.equalsIgnoreCase("upcoming")) {
            joinClassTv.setVisibility(View.VISIBLE);
            joinClassTv.setEnabled(false);
        }
    }

    private void joinClass() {
        // Cancels a join request still in flight before sending a new one for the same class.
        if (joinCall != null) joinCall.cancel(true);
        // The JSON body is built by joining strings around the class id.
        String body = "{\"live_class_id\": \"" + classModel.getId() + "\"}";
        // Each request carries the app's auth token and database token from Constants.appData and
        // is sent as a POST.
        joinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", body, new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {

            }

            @Override
            public void onFailure(Response response) {

            }
        });
        joinCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_JOIN_CLASS_URL());
    }

    /**
     * Reloads this class from the server by id. It is called by pull-to-refresh and whenever a
     * join attempt is refused.
     */
    private void getLiveClassDetails() {
        if (detailsCall != null) detailsCall.cancel(true);
        String body = "{\"id\":\"" + classModel.getId() + "\"}";
        detailsCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", body, new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // The refresh spinner is stopped in both the success and failure callbacks, so a
                // refresh never leaves it spinning.
                swipeRefreshLayout.setRefreshing(false);
                LiveClassDetailsResponseModel responseModel = new Gson().fromJson(response.getResponseBody(), LiveClassDetailsResponseModel.class);
                // An error value of 0 means success. Any other value shows the server's message
                // and leaves the current model unchanged.
                if (responseModel.getError() == 0) {
                    classModel = responseModel.getResponse().getLiveClassModel();
                    updateUI();
                } else {
                    Toast.makeText(ctx, responseModel.getErrmsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Response response) {
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
        detailsCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIVE_CLASS_DETAILS_URL());
    }
}
