/*
 * Loads today's status from the backend once and fills five sections of the layout: reminder1,
 * pickUp, atSchool, reminder2 and drop. onAttach caches the Context and Communicator. The first
 * onCreateView inflates the layout, binds the views and starts a POST request. The success
 * callback copies each section's time, name and description into its TextViews. It then colours
 * each section's marker: black when the section's time is "...", green otherwise. Later
 * onCreateView calls return the cached view without binding or fetching again.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusToday extends Fragment {
    /**
     * Cached root view. Because onCreateView returns it once it is non-null, inflation, binding
     * and the network request run at most once per fragment instance.
     */
    private View view;
    /**
     * Set in onAttach and used later for the connectivity check, the progress dialog, colours and
     * toasts. onCreateView depends on onAttach having run first.
     */
    private Context ctx;
    private Communicator comm;
    /**
     * Holds the request that is in flight so that a later getTodayStatus can cancel it before
     * starting a new one.
     */
    private AsyncCall statusCall;
    private TextView tvReminderTime, tvReminder, tvReminderDes, tvPickTime, tvPick, tvPickDes, tvAtSchoolTimeFrom, tvAtSchoolTimeTo, tvAtSchool, tvAtSchoolDes;
    private TextView tvReminder2Time, tvReminder2, tvReminder2Des, tvDropTime, tvDrop, tvDropDes;
    private ImageView ivReminder, ivReminder2, ivPick, ivDrop, ivAtSchool;
    /**
     * Connector views that are recoloured per section. The drop section has no connector here, so
     * only its icon changes.
     */
    private View viewReminder, viewReminder2, viewPick, viewAtSchool;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The host must implement Communicator; any other host throws ClassCastException when the
        // fragment attaches.
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The check runs only on the first call; later calls reuse the already populated view.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_status_today, container, false);
            initViews();
            // Runs after initViews because the success callback writes straight into the bound
            // fields.
            getTodayStatus();
        }
        return view;
    }

    private void initViews() {
        tvReminderTime = view.findViewById(R.id.tvReminderTime);
        tvReminder = view.findViewById(R.id.tvReminder);
        viewReminder = view.findViewById(R.id.viewReminder);
        tvReminderDes = view.findViewById(R.id.tvReminderDes);
        ivReminder = view.findViewById(R.id.ivReminder);
        tvPickTime = view.findViewById(R.id.tvPickTime);
        tvPick = view.findViewById(R.id.tvPick);
        tvPickDes = view.findViewById(R.id.tvPickDes);
        viewPick = view.findViewById(R.id.viewPick);
        ivPick = view.findViewById(R.id.ivPick);
        tvAtSchoolTimeFrom = view.findViewById(R.id.tvAtSchoolTime);
        tvAtSchoolTimeTo = view.findViewById(R.id.tvAtSchoolTimeTo);
        tvAtSchool = view.findViewById(R.id.tvAtSchool);
        tvAtSchoolDes = view.findViewById(R.id.tvAtSchoolDes);
        viewAtSchool = view.findViewById(R.id.viewAtSchool);
        ivAtSchool = view.findViewById(R.id.ivAtSchool);
        tvReminder2Time = view.findViewById(R.id.tvReminder2Time);
        tvReminder2 = view.findViewById(R.id.tvReminder2);
        tvReminder2Des = view.findViewById(R.id.tvReminder2Des);
        viewReminder2 = view.findViewById(R.id.viewReminder2);
        ivReminder2 = view.findViewById(R.id.ivReminder2);
        tvDropTime = view.findViewById(R.id.tvDropTime);
        tvDrop = view.findViewById(R.id.tvDrop);
        tvDropDes = view.findViewById(R.id.tvDropDes);
        ivDrop = view.findViewById(R.id.ivDrop);
    }

    private void getTodayStatus() {
        // When the device is offline nothing happens: no dialog, no message, and the views keep
        // their layout defaults.
        if (Constants.isOnline(ctx)) {
            // Cancels an earlier unfinished request so two responses cannot both write into the
            // views.
            if (statusCall != null && !statusCall.isCancelled()) {
                statusCall.cancel(true);
            }
            // Built with an empty message; show is guarded because this call may return null.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }
            // Sends both tokens from Constants.appData with method POST; the listener below
            // receives the outcome.
            statusCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // The dialog is dismissed before parsing, so it closes even when the body
                    // turns out to be malformed.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("Constraints", "onSuccess: " + response.toString());
                        String str_response = response.getResponseBody();
                        try {
                            JSONObject json = new JSONObject(str_response);
                            // "error" is read as a string and compared with "0"
                            // case-insensitively, so a numeric 0 from the server also passes. Any
                            // other value takes the toast branch.
                            if (json.getString("error").equalsIgnoreCase("0")) {
                                // Each section is read with getJSONObject and getString. A missing
                                // key throws JSONException and stops the remaining updates, so the
                                // fields set before it keep their new text.
                                JSONObject respObj = json.getJSONObject("response");
                                tvReminderTime.setText(respObj.getJSONObject("reminder1").getString("time"));
                                tvReminder.setText(respObj.getJSONObject("reminder1").getString("name"));
                                tvReminderDes.setText(respObj.getJSONObject("reminder1").getString("description"));
                                tvPickTime.setText(respObj.getJSONObject("pickUp").getString("time"));
                                tvPick.setText(respObj.getJSONObject("pickUp").getString("name"));
                                tvPickDes.setText(respObj.getJSONObject("pickUp").getString("description"));
                                tvAtSchoolTimeFrom.setText(respObj.getJSONObject("atSchool").getString("fromTime"));
                                tvAtSchoolTimeTo.setText(respObj.getJSONObject("atSchool").getString("toTime"));
                                tvAtSchool.setText(respObj.getJSONObject("atSchool").getString("name"));
                                tvAtSchoolDes.setText(respObj.getJSONObject("atSchool").getString("description"));
                                tvReminder2Time.setText(respObj.getJSONObject("reminder2").getString("time"));
                                tvReminder2.setText(respObj.getJSONObject("reminder2").getString("name"));
                                tvReminder2Des.setText(respObj.getJSONObject("reminder2").getString("description"));
                                tvDropTime.setText(respObj.getJSONObject("drop").getString("time"));
                                tvDrop.setText(respObj.getJSONObject("drop").getString("name"));
                                tvDropDes.setText(respObj.getJSONObject("drop").getString("description"));
                                //check if "..." then set icon color of ..., else green color
                                if (respObj.getJSONObject("reminder1").getString("time").equalsIgnoreCase("...")) {
                                    // Example: reminder1 time "..." gives a dark connector and a
                                    // black circle, while "07:30" gives greenDark and a green
                                    // circle. The check is case-insensitive.
                                    viewReminder.setBackgroundColor(ctx.getColor(R.color.darkTextColor));
                                    ivReminder.setImageResource(R.drawable.ic_circular_black);
                                } else {
                                    viewReminder.setBackgroundColor(ctx.getColor(R.color.greenDark));
                                    ivReminder.setImageResource(R.drawable.ic_circular_shape_green);
                                }
                                // Same rule for pickUp, keyed on its time field.
                                if (respObj.getJSONObject("pickUp").getString("time").equalsIgnoreCase("...")) {
                                    viewPick.setBackgroundColor(ctx.getColor(R.color.darkTextColor));
                                    ivPick.setImageResource(R.drawable.ic_circular_black);
                                } else {
                                    viewPick.setBackgroundColor(ctx.getColor(R.color.greenDark));
                                    ivPick.setImageResource(R.drawable.ic_circular_shape_green);
                                }
                                // atSchool is keyed on toTime alone. With fromTime "08:00" and
                                // toTime "..." the section still turns black.
                                if (respObj.getJSONObject("atSchool").getString("toTime").equalsIgnoreCase("...")) {
                                    viewAtSchool.setBackgroundColor(ctx.getColor(R.color.darkTextColor));
                                    ivAtSchool.setImageResource(R.drawable.ic_circular_black);
                                } else {
                                    viewAtSchool.setBackgroundColor(ctx.getColor(R.color.greenDark));
                                    ivAtSchool.setImageResource(R.drawable.ic_circular_shape_green);
                                }
                                // Same rule for reminder2, keyed on its time field.
                                if (respObj.getJSONObject("reminder2").getString("time").equalsIgnoreCase("...")) {
                                    viewReminder2.setBackgroundColor(ctx.getColor(R.color.darkTextColor));
                                    ivReminder2.setImageResource(R.drawable.ic_circular_black);
                                } else {
                                    viewReminder2.setBackgroundColor(ctx.getColor(R.color.greenDark));
                                    ivReminder2.setImageResource(R.drawable.ic_circular_shape_green);
                                }
                                // Drop changes only its icon because this section has no connector
                                // view.
                                if (respObj.getJSONObject("drop").getString("time").equalsIgnoreCase("...")) {
                                    ivDrop.setImageResource(R.drawable.ic_circular_black);
                                } else {
                                    ivDrop.setImageResource(R.drawable.ic_circular_shape_green);
                                }
                            } else {
                                // Shows the server's errmsg when present, otherwise a fixed
                                // fallback text; the views keep whatever they showed before.
                                Toast.makeText(ctx, json.has("errmsg") ? json.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A parse failure is only logged. The user sees no message, and the
                            // sections filled before the failure stay filled.
                            e.printStackTrace();
                            Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // The dialog is closed on failure as well, so the progress indicator cannot
                    // stay up.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A null response closes the dialog without logging or showing anything.
                    if (response != null) {
                        Log.e("Constraints", "onFailure: " + response.toString());
                        // The empty-string prefix turns a null message into the text "null" rather
                        // than throwing.
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Starts the request against the today-status endpoint; the result arrives through the
            // listener above.
            statusCall.execute(BackEnd.GET_TODAY_STATUS_URL());
        }
    }
}
