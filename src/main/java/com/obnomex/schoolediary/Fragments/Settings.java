/*
 * Shows the settings screen: a list of push-notification switches and, for some users, bus pickup
 * and drop reminder times, all loaded from and saved to the server. The first time the view is
 * created, getReminderSettings fills the two time labels, and only when that succeeds does it call
 * getNotificationSettings, which refills the shared list and refreshes the adapter. Flipping a
 * switch changes one list entry and posts the whole list back. Tapping a reminder row opens a time
 * picker, writes the chosen time into its label, posts both labels, and on server success asks the
 * device alarm app to set an alarm. Each request lives in its own field, so starting it again
 * cancels the earlier run if it is not already cancelled.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.SettingsAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.SettingsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.sql.Time;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the row callback for SettingsAdapter, via onSwitchClick, and as the click listener for
 * the two reminder rows.
 */
public class Settings extends Fragment implements SettingsAdapter.OnClickHelper, View.OnClickListener {


    /**
     * Host context kept from onAttach; it is used for dialogs, toasts, the online check and
     * starting the alarm activity.
     */
    private Context ctx;
    /**
     * The host activity cast in onAttach; it controls the drawer and the action bar.
     */
    private Communicator comm;
    /**
     * Inflated once and reused, so a later onCreateView returns the same view and does not reload
     * any data.
     */
    private View view;

    private RecyclerView rvSetting;

    private SettingsAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so the code clears and refills it in place
     * and then notifies the adapter rather than replacing it.
     */
    private final List<SettingsModel> list = new ArrayList<>();
    /**
     * One field per request, so each method can cancel its own earlier request before starting a
     * new one.
     */
    private AsyncCall settingsCall, updateNotiSettingsCall, updateReminderSettingCall, reminderSettingsCall;
    private LinearLayout llReminder, llPick, llDrop;
    private TextView tvPickTime, tvDropTime, versionTv;

    public Settings() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The host must implement Communicator; otherwise this cast throws ClassCastException as
        // soon as the fragment attaches.
        comm = (Communicator) ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        comm.setDrawerEnabled(false);
        // The drawer and action-bar setup runs on every call, even when the cached view is
        // returned, so the host is reset each time the fragment is shown again.
        comm.setActionBarType(1);
        comm.setActionBarText(getString(R.string.settings));
        // Only a fresh inflate wires up views, clicks and the adapter and starts the network load;
        // a cached view keeps the data it already shows.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_settings, container, false);
            initViews();
            initClicks();
            // Must run after initViews, because it reads llReminder.
            updateUi();

            adapter = new SettingsAdapter(ctx, list, this);
            rvSetting.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
            rvSetting.setLayoutManager(layoutManager);

            // Builds the text from the localized label and a fixed version string, giving for
            // example "<label> 1.5.5".
            versionTv.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.current_app_version), "1.5.5"));

            // Only the reminder request is started here; the notification list loads from inside
            // its success callback.
            getReminderSettings();
        }
        return view;
    }

    private void updateUi() {
        // The reminder section shows only when the bus-tracking flag is anything other than "0"
        // and the user is neither a class teacher nor a subject teacher; both checks ignore case.
        if (!Constants.appData.getIsBusTrackingEnable().equalsIgnoreCase("0") && !Constants.appData.getLoggedInAs().equalsIgnoreCase("CLASS_TEACHER") && !Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
            llReminder.setVisibility(View.VISIBLE);
        } else {
            llReminder.setVisibility(View.GONE);
        }
    }

    private void initClicks() {
        llPick.setOnClickListener(this);
        llDrop.setOnClickListener(this);
    }

    private void initViews() {
        llReminder = view.findViewById(R.id.llReminder);
        llPick = view.findViewById(R.id.llPick);
        llDrop = view.findViewById(R.id.llDrop);
        tvPickTime = view.findViewById(R.id.tvPickTime);
        tvDropTime = view.findViewById(R.id.tvDropTime);

        rvSetting = view.findViewById(R.id.rvSetting);
        versionTv = view.findViewById(R.id.tvVersion);
    }

    @Override
    public void onSwitchClick(int position, boolean b) {
        if (b) {
            list.get(position).setStatus("1");
            updateNotificationSettings();
        } else {
            list.get(position).setStatus("0");
            updateNotificationSettings();
        }
    }

    private void getNotificationSettings() {
        // When the device is offline the method does nothing, with no message and no change to the
        // list.
        if (Constants.isOnline(ctx)) {
            if (settingsCall != null && !settingsCall.isCancelled()) {
                settingsCall.cancel(true);
            }
            // A progress dialog is shown for the whole request and dismissed in both callbacks.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }
            // Posts an empty body; the listener parses the reply on success.
            settingsCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("Constraints", "onSuccess: " + response.toString());
                        String jsonString = response.getResponseBody();
                        try {
                            JSONObject rootObj = new JSONObject(jsonString);
                            String isError = rootObj.getString("error");
                            // The server signals success with the string "error" equal to "0"; any
                            // other value shows "errmsg" if present, else a fixed message.
                            if (isError.equalsIgnoreCase("0")) {
                                JSONArray jsonArray = rootObj.getJSONObject("response").getJSONArray("push_notification_setting");
                                int len = jsonArray.length();
                                // Clearing first makes a reload replace the rows instead of adding
                                // to them. If parsing fails partway, the rows added before the
                                // failure stay and the adapter is not notified.
                                list.clear();
                                for (int i = 0; i < len; i++) {
                                    SettingsModel model = new SettingsModel();
                                    // Each array item must have "name", "value" and "description";
                                    // a missing key throws JSONException, which is only logged.
                                    model.setName(jsonArray.getJSONObject(i).getString("name"));
                                    model.setStatus(jsonArray.getJSONObject(i).getString("value"));
                                    model.setDesc(jsonArray.getJSONObject(i).getString("description"));
                                    list.add(model);
                                }
                                adapter.notifyDataSetChanged();

                            } else {
                                Toast.makeText(ctx, rootObj.has("errmsg") ? rootObj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }

                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("Constraints", "onFailure: " + response.toString());
                        // On failure, the response message is shown as a toast; the empty-string
                        // prefix turns a null message into the text "null" rather than throwing.
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            settingsCall.execute(BackEnd.GET_NOTIFICATION_SETTINGS_URL());
        }
    }

    private void updateNotificationSettings() {
        if (Constants.isOnline(ctx)) {
            try {
                // Builds {"notification":[{"name":…,"value":…},…]} from the whole list; for
                // example, two entries give an array of two objects with their current "1" or "0"
                // values.
                JSONObject rootObj = new JSONObject();
                JSONArray notificationArr = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject notificationObj = new JSONObject();
                    notificationObj.put("name", list.get(i).getName());
                    notificationObj.put("value", list.get(i).getStatus());
                    notificationArr.put(notificationObj);
                }
                rootObj.put("notification", notificationArr);

                // A newer toggle cancels an update still in flight, so the last posted list is the
                // one that carries the latest state.
                if (updateNotiSettingsCall != null && !updateNotiSettingsCall.isCancelled()) {
                    updateNotiSettingsCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (dialog != null) {
                    dialog.show();
                }
                updateNotiSettingsCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", rootObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("Constraints", "onSuccess: " + response.toString());
                            String jsonString = response.getResponseBody();
                            try {
                                JSONObject rootObj = new JSONObject(jsonString);
                                String isError = rootObj.getString("error");
                                // Success needs no UI change here because the switch already shows
                                // the new state; only an error reply produces a toast.
                                if (!isError.equalsIgnoreCase("0")) {
                                    Toast.makeText(ctx, rootObj.has("errmsg") ? rootObj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }

                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("Constraints", "onFailure: " + response.toString());
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                updateNotiSettingsCall.execute(BackEnd.UPDATE_NOTI_SETTINGS_URL());
            } catch (JSONException e) {
                Log.e("JSonEx", "" + e.getLocalizedMessage());
            }
        }
    }

    private void getReminderSettings() {
        if (Constants.isOnline(ctx)) {
            if (reminderSettingsCall != null && !reminderSettingsCall.isCancelled()) {
                reminderSettingsCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }
            // Posts an empty body; the reply carries the two reminder times as display strings.
            reminderSettingsCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("Constraints", "onSuccess: " + response.toString());
                        String jsonString = response.getResponseBody();
                        try {
                            JSONObject rootObj = new JSONObject(jsonString);
                            String isError = rootObj.getString("error");
                            if (isError.equalsIgnoreCase("0")) {
                                JSONObject resObj = rootObj.getJSONObject("response");
                                // The server strings go straight into the labels, which
                                // updateReminderSettings later reads back and posts.
                                tvPickTime.setText(resObj.getString("bus_reminder_pickup_time"));
                                tvDropTime.setText(resObj.getString("bus_reminder_drop_time"));
                                // The notification list loads only after this succeeds, so an
                                // error reply, a JSON error or a failed request leaves the switch
                                // list empty.
                                getNotificationSettings();
                            } else {
                                Toast.makeText(ctx, rootObj.has("errmsg") ? rootObj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }

                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("Constraints", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            reminderSettingsCall.execute(BackEnd.GET_REMINDER_SETTINGS());
        }
    }

    @Override
    public void onClick(View view) {
        // Only the two reminder rows are registered with this listener; any other id falls through
        // and is ignored.
        switch (view.getId()) {
            case R.id.llPick:
                // The title passed here becomes the alarm label in createAlarm.
                openDialog(tvPickTime, "Pickup Reminder");
                break;
            case R.id.llDrop:
                openDialog(tvDropTime, "Drop Reminder");
                break;
        }
    }

    private void openDialog(TextView textView, String title) {
        // The picker opens at the current hour and minute in 12-hour mode, because the last
        // argument is false.
        Calendar mcurrentTime = Calendar.getInstance();
        new TimePickerDialog(ctx, R.style.timePickerTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hrs, int mins) {
                // The label is set before the update is posted, because updateReminderSettings
                // reads both labels to build its body.
                String time = getTime(hrs, mins);
                textView.setText(time);
                // The raw hour (0–23) and minute are passed on so the alarm uses the picked time,
                // not the formatted text.
                updateReminderSettings(title, hrs, mins);
            }
        }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), false).show();
    }

    private void updateReminderSettings(String title, int hrs, int mins) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject rootObj = new JSONObject();
                // Both times are always sent, taken as trimmed label text; for example, picking
                // pickup 7:30 sends {"pickTime":"7:30 AM","dropTime":<current drop label>}.
                rootObj.put("pickTime", tvPickTime.getText().toString().trim());
                rootObj.put("dropTime", tvDropTime.getText().toString().trim());
                // A quick second pick cancels the first request, so only the last pick can lead to
                // an alarm.
                if (updateReminderSettingCall != null && !updateReminderSettingCall.isCancelled()) {
                    updateReminderSettingCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (dialog != null) {
                    dialog.show();
                }
                updateReminderSettingCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", rootObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("Constraints", "onSuccess: " + response.toString());
                            String jsonString = response.getResponseBody();
                            try {
                                JSONObject rootObj = new JSONObject(jsonString);
                                String isError = rootObj.getString("error");
                                // The alarm is requested only after the server confirms the save;
                                // on an error the label still shows the new time.
                                if (isError.equalsIgnoreCase("0")) {
                                    createAlarm(title, hrs, mins);
                                } else {
                                    Toast.makeText(ctx, rootObj.has("errmsg") ? rootObj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }

                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("Constraints", "onFailure: " + response.toString());
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                updateReminderSettingCall.execute(BackEnd.UPDATE_REMINDER_SETTING_URL());
            } catch (JSONException e) {
                Log.e("JSonEx", "" + e.getLocalizedMessage());
            }
        }
    }

    private String getTime(int hr, int min) {
        // The deprecated java.sql.Time constructor keeps only the time of day here; the formatter
        // below uses hours and minutes.
        Time tme = new Time(hr, min, 0);//seconds by default set to zero
        Format formatter;
        // Uses "h:mm a" in the default locale, so hrs=14 and mins=5 gives "2:05 PM", and hrs=0 and
        // mins=0 gives "12:00 AM".
        formatter = new SimpleDateFormat("h:mm a");
        return formatter.format(tme);
    }

    public void createAlarm(String message, int hour, int minutes) {
        // Sends an ACTION_SET_ALARM intent with the reminder title as label and the 24-hour hour
        // and minute, leaving the alarm to the device's clock app.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_MESSAGE, message)
                .putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minutes);
        // If no installed app handles the intent, nothing is started and nothing is shown to the
        // user.
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(intent);
        }
    }

}
