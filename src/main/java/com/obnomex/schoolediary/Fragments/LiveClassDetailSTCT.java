/*
 * Shows one live class, passed in as a serialized LiveClassModel together with a type of "today",
 * "past" or "upcoming", and lets the user start, edit, delete, activate or deactivate it, or open
 * its attendance list. classModel is the shared state: updateUI renders it and sets which controls
 * are usable for the type, and each network call (start, status change, details refresh, delete,
 * student list) updates the model or the screen from its callback. For "today" classes a Runnable
 * on the fragment's Handler re-checks the clock every second against the scheduled start and end
 * times and switches the controls to match. That loop is removed in onDestroyView and posted again
 * when the cached view is shown again. Editing opens AddEditLiveClass for a result, then refetches
 * the details and sends a LIVE_CLASSES_UPDATED local broadcast.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Activities.AddEditLiveClass;
import com.obnomex.schoolediary.Adapters.LiveClassAttendanceRvAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LiveClassAttendanceModel;
import com.obnomex.schoolediary.Models.LiveClassAttendanceResponseModel;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveClassDetailSTCT extends Fragment {

    private static final String TAG = "LiveClassDetailSTCT";
    private View view;
    private Communicator comm;
    private TextView teacherNameTv, classSectionTv, subjectTv, attendedTv, totalStudentTv, remarksTv, scheduledAtTv, durationTv, startsInTv;
    private Context ctx;
    private Button startBtn;
    private ImageView iv, deleteIv;
    private Button editBtn;
    private Button deleteBtn;
    private LinearLayout actionLL;
    private View divider;
    /**
     * Request code that onActivityResult matches to recognise a result coming back from the edit
     * screen.
     */
    private final int RC_EDIT_LIVE_CLASS = 222;
    /**
     * sdf parses the scheduledOn string and toSdf reformats it as day and short month name. calSdf
     * parses scheduledOn joined with a 12-hour time and an AM/PM marker, which is the input the
     * countdown runnable builds.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final SimpleDateFormat calSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One field per request kind, so starting a request of one kind cancels only the earlier
     * request of that same kind.
     */
    private AsyncCall detailsCall, deleteCall, changeCall, startCall, studentCall;
    /**
     * Runs the per-second countdown runnable. The fragment removes and reposts it so that only one
     * chain of ticks is active at a time.
     */
    private final Handler handler = new Handler();
    private Switch statusSw;
    /**
     * Holds an empty model until onCreate replaces it with the "model" argument. After a
     * successful refresh, getLiveClassDetails replaces it with the server copy.
     */
    private LiveClassModel classModel = new LiveClassModel();
    private Button viewListBtn;
    /**
     * Used as the default when no arguments are given. It is compared case-insensitively against
     * "today", "past" and "upcoming", and any other value matches none of the branches in
     * updateUI.
     */
    private String type = "PAST";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The host context must implement Communicator, or this cast throws ClassCastException
        // while the fragment is being attached.
        this.comm = (Communicator) ctx;
    }

    @Override
    public void onDestroyView() {
        // Stops the one-second loop while the view is gone. The loop would otherwise keep updating
        // the cached views. onCreateView posts it again for "today" classes.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The model and the type come from the arguments under the keys "model" and "type".
            classModel = (LiveClassModel) getArguments().getSerializable("model");
            type = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the fragment comes back, for
        // example from the back stack. Views, listeners and the first updateUI therefore run only
        // once, and later calls only restart the timer.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_live_class_detail_stct, container, false);
            initViews();
            deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 1 is treated as active. Starting is sent to the server only for an
                    // active class; otherwise the user gets a toast.
                    if (classModel.getStatus() == 1)
                        startClass();
                    else
                        Toast.makeText(ctx, R.string.err_activate_the_class_before_starting_it, Toast.LENGTH_SHORT).show();
                }
            });
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the edit screen in edit mode with the current model. The result
                    // returns to onActivityResult under RC_EDIT_LIVE_CLASS.
                    startActivityForResult(new Intent(ctx, AddEditLiveClass.class).putExtra("isEditMode", true).putExtra("classModel", classModel), RC_EDIT_LIVE_CLASS);
                }
            });
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
            // A toggle is not applied right away. The listener opens a confirmation dialog, and
            // the change reaches the server only after the user confirms it.
            statusSw.setOnCheckedChangeListener(checkedChangeListener);
            viewListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getStudentList();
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
        // Runs on every onCreateView, so the action bar text and drawer state are set again
        // whenever this screen is shown again.
        comm.setDrawerEnabled(false);
        comm.setActionBarText(ctx.getString(R.string.live_class_details));
        comm.setActionBarType(1);
        return view;
    }

    /**
     * Code that sets the switch itself always detaches this listener first. As a result, only a
     * user toggle reaches showSwitchDialog.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
            // b is the switch's new checked state, meaning true when the user turned it on.
            showSwitchDialog(b);
        }
    };


    private void startClass() {
        if (startCall != null)
            startCall.cancel(true);

        // The body sends the class id as a quoted string with status 1.
        String param = "{\"live_class_id\":\"" + classModel.getId() + "\",\"status\": 1}";
        startCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                param,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Ends the swipe-refresh indicator in both callbacks, whether or not a
                        // swipe started it.
                        swipeRefreshLayout.setRefreshing(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponseBody());
                            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                // On a "success" status the model is marked meeting-ready and
                                // redrawn before the teacher's start URL is opened with
                                // ACTION_VIEW. Any other status, or a body that is not JSON, only
                                // shows a toast.
                                classModel.setIsMeetingReady("1");
                                updateUI();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(classModel.getTeacherStartUrl())));
                            } else
                                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
        startCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIVE_CLASS_START_URL());
    }


    private void getStudentList() {
        if (studentCall != null)
            studentCall.cancel(true);
        // The progress dialog is shown only while the activity is alive. The callbacks dismiss it
        // only if it is showing.
        final android.app.Dialog dialog = Constants.getProgressDialog(ctx, "Please wait...");
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
        String param = "{\"id\":\"" + classModel.getId() + "\"}";
        studentCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                param,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        // The body is parsed with Gson. error 0 counts as success and passes the
                        // student list on; any other value shows the server's errmsg.
                        LiveClassAttendanceResponseModel model = new Gson().fromJson(response.getResponseBody(), LiveClassAttendanceResponseModel.class);
                        if (model.getError() == 0) {
                            showStudentListDialog(model.getResponse().getStudentList());
                        } else
                            Toast.makeText(ctx, model.getErrmsg(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(ctx, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        studentCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIVE_CLASS_STUDENT_ATTENDANCE_LIST_URL());
    }

    /**
     * Lists the attendance records in a RecyclerView inside a dialog that back and outside touches
     * cannot dismiss, so closeTv is the only way to close it.
     */
    private void showStudentListDialog(List<LiveClassAttendanceModel> list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_live_class_attendance, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView closeTv = view.findViewById(R.id.closeTv);
        RecyclerView rv = view.findViewById(R.id.rv);
        LiveClassAttendanceRvAdapter adapter = new LiveClassAttendanceRvAdapter(list);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(ctx));
        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showSwitchDialog(final boolean b) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_delete_live_class, null, false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        TextView tvText = view.findViewById(R.id.tvText);
        Button yesBtn = view.findViewById(R.id.btYes);
        Button noBtn = view.findViewById(R.id.btNo);

        // Builds the question from b, using "activate" when the switch was turned on and
        // "deactivate" when it was turned off.
        tvText.setText(String.format(Locale.getDefault(), "%s %s %s", "Do you want to ", b ? "activate" : "deactivate", " this class?"));

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes leaves this dialog open. changeClassStatus dismisses it only after the
                // server confirms, so the user can try again or press No.
                changeClassStatus(dialog, b);
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No reverts the switch to its previous state. The listener is detached meanwhile
                // so that the revert does not open another dialog.
                statusSw.setOnCheckedChangeListener(null);
                statusSw.setChecked(!b);
                statusSw.setOnCheckedChangeListener(checkedChangeListener);
                dialog.dismiss();
            }
        });
        // The dialog cannot be cancelled, so the user must press Yes or No. Either way the switch
        // ends up matching what was saved.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
    }

    private void changeClassStatus(final AlertDialog alertDialog, final boolean b) {
        if (changeCall != null)
            changeCall.cancel(true);
        // Shows a progress dialog while the status request runs, again only if the activity is
        // alive.
        final Dialog dialog = Constants.getProgressDialog(ctx, "PLease wait...");
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();

        // The status field is the switch's new state. Activating (b true) sends "status": 1, and
        // deactivating sends 0. The numeric id is not quoted here, unlike the other request
        // bodies.
        String param = "{\"live_class_id\":" + classModel.getId() + ", \"status\": " + (!b ? 0 : 1) + "}";

        changeCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                param,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponseBody());
                            // Only an exact "success" status counts as applied. The confirmation
                            // is then closed, and the model status is set to 1 or 0 so that
                            // updateUI redraws the switch from it.
                            if (jsonObject.getString("status").equals("success")) {
                                if (alertDialog.isShowing())
                                    alertDialog.dismiss();
                                classModel.setStatus(!b ? 0 : 1);
                                updateUI();
                            } else {
                                // When the server refuses, the switch goes back to !b without
                                // firing the listener, and the server's message is shown.
                                statusSw.setOnCheckedChangeListener(null);
                                statusSw.setChecked(b ? false : true);
                                statusSw.setOnCheckedChangeListener(checkedChangeListener);
                                Toast.makeText(ctx, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            // A body that is not JSON is handled like a refusal: the switch is
                            // reverted and a generic error toast is shown.
                            statusSw.setOnCheckedChangeListener(null);
                            statusSw.setChecked(!b);
                            statusSw.setOnCheckedChangeListener(checkedChangeListener);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        // On a network failure the switch is reverted in the same way. The
                        // confirmation dialog stays open.
                        statusSw.setOnCheckedChangeListener(null);
                        statusSw.setChecked(!b);
                        statusSw.setOnCheckedChangeListener(checkedChangeListener);
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
        changeCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.CHANGE_CLASS_STATUS_ACTIVE_INACTIVE_URL());
    }

    /**
     * Looks up every view inside the inflated layout, so it must run after view has been assigned
     * in onCreateView.
     */
    private void initViews() {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        iv = view.findViewById(R.id.iv);
        deleteIv = view.findViewById(R.id.deleteIv);
        subjectTv = view.findViewById(R.id.subjectTv);
        teacherNameTv = view.findViewById(R.id.teacherNameTv);
        classSectionTv = view.findViewById(R.id.classSectionTv);
        attendedTv = view.findViewById(R.id.attendedTv);
        totalStudentTv = view.findViewById(R.id.totalStudentTv);
        remarksTv = view.findViewById(R.id.remarksTv);
        scheduledAtTv = view.findViewById(R.id.scheduledAtTv);
        durationTv = view.findViewById(R.id.durationTv);
        startBtn = view.findViewById(R.id.startBtn);
        editBtn = view.findViewById(R.id.editBtn);
        deleteBtn = view.findViewById(R.id.deleteBtn);
        actionLL = view.findViewById(R.id.actionLL);
        divider = view.findViewById(R.id.divider);
        statusSw = view.findViewById(R.id.statusSw);
        startsInTv = view.findViewById(R.id.startsInTv);
        viewListBtn = view.findViewById(R.id.viewListBtn);
    }

    private void updateUI() {
        // Loads the teacher image with Picasso and shows no placeholder. If loading fails, ic_user
        // is shown.
        Picasso.get().load(classModel.getTeacherImage()).error(R.drawable.ic_user).noPlaceholder().into(iv);
        subjectTv.setText(classModel.getSubject());
        teacherNameTv.setText(classModel.getTeacherName());
        classSectionTv.setText(classModel.getClassName());
        // Appends the unit to the duration, so a duration of 45 is shown as "45 min".
        durationTv.setText(String.format(Locale.getDefault(), "%s min", classModel.getDuration()));
        attendedTv.setText(String.valueOf(classModel.getAttended()));
        totalStudentTv.setText(String.valueOf(classModel.getTotalStudent()));
        remarksTv.setText(classModel.getRemarks());
        // The listener is detached around setChecked so that drawing the model's status does not
        // open the confirmation dialog.
        statusSw.setOnCheckedChangeListener(null);
        statusSw.setChecked(classModel.getStatus() == 1);
        statusSw.setOnCheckedChangeListener(checkedChangeListener);

        try {
            // If scheduledOn parses as dd-MM-yyyy, it is shown as day and short month followed by
            // the start time. Otherwise the raw date string is shown with the start time.
            Date date = sdf.parse(classModel.getScheduledOn());
            scheduledAtTv.setText(String.format("%s, %s", toSdf.format(date), classModel.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            scheduledAtTv.setText(String.format("%s, %s", classModel.getScheduledOn(), classModel.getStartTime()));
        }

        // For "today" the runnable sets the start button, switch, delete icon and countdown from
        // the clock on its first tick. The list button stays disabled until the class has begun.
        if (type.equalsIgnoreCase("today")) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
            viewListBtn.setEnabled(false);
            viewListBtn.setVisibility(View.VISIBLE);

        }

        // Past classes hide the edit and delete actions and lock the switch, but the attendance
        // list can still be opened.
        if (type.equalsIgnoreCase("past")) {
            actionLL.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            viewListBtn.setEnabled(true);
            deleteIv.setVisibility(View.GONE);
            statusSw.setEnabled(false);
            viewListBtn.setVisibility(View.VISIBLE);
        }

        // Upcoming classes cannot be started and the list button is hidden. This type does not run
        // the timer.
        if (type.equalsIgnoreCase("upcoming")) {
            startBtn.setEnabled(false);
            viewListBtn.setEnabled(false);
            viewListBtn.setVisibility(View.GONE);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful return from the edit screen. The class is then refetched, and
        // receivers registered for LIVE_CLASSES_UPDATED are notified.
        if (requestCode == RC_EDIT_LIVE_CLASS && resultCode == Activity.RESULT_OK) {
            getLiveClassDetails();
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("LIVE_CLASSES_UPDATED"));
        }
    }

    private void getLiveClassDetails() {
        if (detailsCall != null)
            detailsCall.cancel(true);
        // The request body carries the class id as a quoted string, the same form getStudentList
        // uses.
        String param = "{\"id\":\"" + classModel.getId() + "\"}";
        detailsCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                param,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        LiveClassDetailsResponseModel model = new Gson().fromJson(response.getResponseBody(), LiveClassDetailsResponseModel.class);
                        if (model.getError() == 0) {
                            // The whole model is replaced by the server copy and redrawn. For
                            // "today" classes this also restarts the timer with the new times.
                            classModel = model.getResponse().getLiveClassModel();
                            updateUI();
                        } else
                            Toast.makeText(ctx, model.getErrmsg(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
        detailsCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIVE_CLASS_DETAILS_URL());
    }

    /**
     * Reuses the dialog layout of the status confirmation but leaves its text as the layout
     * defines it.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_delete_live_class, null, false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        Button yesBtn = view.findViewById(R.id.btYes);
        Button noBtn = view.findViewById(R.id.btNo);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is passed along so that deleteClass closes it only after
                // a successful delete.
                deleteClass(dialog);
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
    }

    private void deleteClass(final android.app.Dialog confirmDialog) {
        if (deleteCall != null) {
            deleteCall.cancel(true);
            // Clears the field after cancelling, and it is reassigned straight afterwards.
            deleteCall = null;
        }
        final Dialog dialog = Constants.getProgressDialog(ctx, "Please wait ...");
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
        // The body is a JSON object with the id as a quoted string. The embedded newlines are only
        // whitespace.
        String param = "{\n" +
                "\"id\":\"" + classModel.getId() + "\"\n" +
                "}";
        deleteCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                param,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponseBody());
                            // The error field is read as a string, and "0" means the class was
                            // deleted. The dialog then closes and comm.goBack() leaves this
                            // screen.
                            if (jsonObject.getString("error").equalsIgnoreCase("0")) {
                                if (confirmDialog.isShowing())
                                    confirmDialog.dismiss();
                                comm.goBack();
                            }
                            // The server's errmsg is shown whether or not the delete succeeded.
                            Toast.makeText(ctx, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
        deleteCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.DELETE_LIVE_CLASS_URL());
    }

    /**
     * Puts a "today" class into one of four phases by comparing the current time with its start,
     * its start minus five minutes and its end. Each tick reposts itself except in the ended
     * phase.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                // Both the start and end times are combined with the same scheduledOn date and
                // parsed with calSdf into epoch milliseconds.
                Date startDate = calSdf.parse(classModel.getScheduledOn() + " " + classModel.getStartTime());
                calendar.setTime(startDate);
                long startMS = calendar.getTimeInMillis();


                Date endDate = calSdf.parse(classModel.getScheduledOn() + " " + classModel.getEndTime());
                calendar.setTime(endDate);
                long endMs = calendar.getTimeInMillis();


                // the class may be started up to five minutes before its scheduled time
                long earlyStartMs = startMS - 5 * 60 * 1000;

                // Example: a class from 10:00 AM to 10:45 AM has an early start of 9:55. At 9:50
                // starting is disabled and deleting is allowed. At 9:57 starting is enabled with a
                // countdown. At 10:10 the class can be started and its list viewed. After 10:45 it
                // has ended.
                if (earlyStartMs > System.currentTimeMillis()) {
                    startBtn.setEnabled(false);
                    viewListBtn.setEnabled(false);
                    statusSw.setEnabled(true);
                    startsInTv.setVisibility(View.GONE);
                    deleteIv.setVisibility(View.VISIBLE);
                    startBtn.setText(ctx.getString(R.string.start_class));
                    // Checks again one second later so that the controls change phase on time.
                    handler.postDelayed(this, 1000);
                } else if (earlyStartMs <= System.currentTimeMillis() && System.currentTimeMillis() < startMS) {
                    startBtn.setEnabled(true);
                    viewListBtn.setEnabled(false);
                    statusSw.setEnabled(true);
                    startsInTv.setVisibility(View.VISIBLE);
                    deleteIv.setVisibility(View.GONE);
                    startBtn.setText(ctx.getString(R.string.start_class));
                    // The countdown text is computed from the time left until the scheduled start.
                    startsInTv.setText(String.format(Locale.getDefault(), "%s (%s)", ctx.getResources().getString(R.string.start_in), Constants.convertSecondsToMmSs((startMS - System.currentTimeMillis()))));
                    handler.postDelayed(this, 1000);
                } else if (System.currentTimeMillis() >= startMS && System.currentTimeMillis() <= endMs) {
                    startBtn.setEnabled(true);
                    statusSw.setEnabled(true);
                    viewListBtn.setEnabled(true);
                    startsInTv.setVisibility(View.GONE);
                    deleteIv.setVisibility(View.GONE);
                    startBtn.setText(ctx.getResources().getString(R.string.start_class));
                    handler.postDelayed(this, 1000);
                } else {
                    startBtn.setEnabled(false);
                    viewListBtn.setEnabled(true);
                    statusSw.setEnabled(false);
                    deleteIv.setVisibility(View.GONE);
                    startsInTv.setVisibility(View.GONE);
                    startBtn.setText(ctx.getResources().getString(R.string.class_ended));
                }
                long current = System.currentTimeMillis();

            } catch (ParseException e) {
                // If a date or time fails to parse, nothing is reposted, so the loop stops and the
                // controls keep the state updateUI gave them.
                e.printStackTrace();
                Log.e(TAG, "run: ", e);
            }
        }
    };
}
