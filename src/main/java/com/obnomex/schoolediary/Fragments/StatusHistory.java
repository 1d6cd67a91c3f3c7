/*
 * Shows one day's status as three stages: pick-up, at school and drop. Each stage gets its times,
 * names and descriptions, plus a marker coloured by whether that stage has happened. On first
 * creation it requests today's status and caps the calendar at today. Each date the user picks
 * then sends another request. The single request method posts the chosen date as JSON, cancels any
 * request still running, fills the text views from the response and sets the connector and circle
 * colours.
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
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.shrikanthravi.collapsiblecalendarview.widget.CollapsibleCalendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusHistory extends Fragment {


    private View view;
    private CollapsibleCalendar calendar;
    private Context ctx;
    private Communicator comm;
    /**
     * The calendar the user picks dates from; it is the calendar that initViews finds.
     */
    MaterialCalendarView cal2;
    private TextView tvPickTime, tvPick, tvPickDes, tvFromSchoolTime,
            tvToSchoolTime, tvAtSchool, tvAtSchoolDes, tvDropTime, tvDrop, tvDropDes;
    /**
     * Today's date as yyyy-MM-dd, set once in onCreateView.
     */
    private String selectedDate = "";
    /**
     * Kept so a new request can cancel one still in progress.
     */
    private AsyncCall statusCall;
    private ImageView ivPickCircle, ivAtSchoolCircle, ivDropCircle;
    private View viewPick, viewAtSchool;

    public StatusHistory() {
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once, so going back to this fragment does not request today's status
        // again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_status_histroy, container, false);
            initViews();
            // yyyy-MM-dd is the date format sent as travel_date for the first request.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dateStr = new Date();
            selectedDate = simpleDateFormat.format(dateStr);
            getStatusHistory(selectedDate);

            // Formatting as dd-MM-yyyy and splitting on hyphens gives day, month and year tokens
            // in that order for the calendar's maximum date.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Date currentTime = new Date();
            String dateString = sdf.format(currentTime);
            StringTokenizer stringTokenizer = new StringTokenizer(dateString, "-");

            String endDay = stringTokenizer.nextToken();
            String endMonth = stringTokenizer.nextToken();
            String endYear = stringTokenizer.nextToken();

            int endM = Integer.parseInt(endMonth) - 1;
            // Today is the latest date that can be picked
            cal2.state().edit().
                    setMaximumDate(CalendarDay.from(Integer.parseInt(endYear),
                            Integer.parseInt(endMonth),
                            Integer.parseInt(endDay)
                    ))
                    .
                            commit();
            Log.e("D2", endDay + "/" + endM + "/" + endYear);

            // Every date the user selects sends a new request for that date.
            cal2.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                    Log.e("date", date.getYear() + "/" + date.getMonth() + "/" + date.getDay());
                    // Joins the widget's year, month and day ints with hyphens; numbers are
                    // written as they are, with no padding.
                    String travelDate = date.getYear() + "-" + date.getMonth() + "-" + date.getDay();
                    getStatusHistory(travelDate);
                }
            });
        }
        return view;
    }

    private void initViews() {
        cal2 = view.findViewById(R.id.cal2);
        tvPickTime = view.findViewById(R.id.tvPickTime);
        tvPick = view.findViewById(R.id.tvPick);
        tvPickDes = view.findViewById(R.id.tvPickDes);
        tvFromSchoolTime = view.findViewById(R.id.tvFromSchoolTime);
        tvToSchoolTime = view.findViewById(R.id.tvToSchoolTime);
        tvAtSchool = view.findViewById(R.id.tvAtSchool);
        tvAtSchoolDes = view.findViewById(R.id.tvAtSchoolDes);
        tvDropTime = view.findViewById(R.id.tvDropTime);
        tvDrop = view.findViewById(R.id.tvDrop);
        tvDropDes = view.findViewById(R.id.tvDropDes);
        ivPickCircle = view.findViewById(R.id.ivPickCircle);
        ivAtSchoolCircle = view.findViewById(R.id.ivAtSchoolCircle);
        ivDropCircle = view.findViewById(R.id.ivDropCircle);
        viewPick = view.findViewById(R.id.viewPick);
        viewAtSchool = view.findViewById(R.id.viewAtSchool);

    }

    /**
     * Posts {"travel_date": date} to the status URL. When offline nothing happens and the views
     * keep their last values.
     */
    private void getStatusHistory(String travelDate) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("travel_date", travelDate);
                // A new date cancels the request for the previous one, so an older answer cannot
                // overwrite a newer one.
                if (statusCall != null && !statusCall.isCancelled()) {
                    statusCall.cancel(true);
                }
                Dialog dialog = Constants.getProgressDialog(ctx, "");
                // The dialog is shown when one is returned, and either callback dismisses it.
                if (dialog != null) {
                    dialog.show();
                }
                statusCall = new AsyncCall(true,
                        Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(),
                        "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            Log.e("Constraints", "onSuccess: " + response.toString());
                            String responseBody = response.getResponseBody();
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseBody);
                                // Reading error as a string and comparing it to "0" accepts both a
                                // numeric 0 and the text "0".
                                if (jsonObject.getString("error").equalsIgnoreCase("0")) {

                                    // The response needs the objects pickUp, atSchool and drop. A
                                    // missing key throws JSONException, which stops the updates
                                    // where it occurred and leaves the earlier views already set.
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("response");
                                    tvPickTime.setText(jsonObject1.getJSONObject("pickUp").getString("time"));
                                    tvPick.setText(jsonObject1.getJSONObject("pickUp").getString("name"));
                                    tvPickDes.setText(jsonObject1.getJSONObject("pickUp").getString("description"));
                                    tvFromSchoolTime.setText(jsonObject1.getJSONObject("atSchool").getString("fromTime"));
                                    tvToSchoolTime.setText(jsonObject1.getJSONObject("atSchool").getString("toTime"));
                                    tvAtSchool.setText(jsonObject1.getJSONObject("atSchool").getString("name"));
                                    tvAtSchoolDes.setText(jsonObject1.getJSONObject("atSchool").getString("description"));
                                    tvDropTime.setText(jsonObject1.getJSONObject("drop").getString("time"));
                                    tvDrop.setText(jsonObject1.getJSONObject("drop").getString("name"));
                                    tvDropDes.setText(jsonObject1.getJSONObject("drop").getString("description"));

                                    // "..." marks a step that has not happened yet
                                    if(jsonObject1.getJSONObject("pickUp").getString("time").equalsIgnoreCase("...")){
                                        // The pick-up connector and circle turn dark while pick-up
                                        // has no time, and green once it has one.
                                        viewPick.setBackgroundColor(ctx.getColor(R.color.darkTextColor));
                                        ivPickCircle.setImageResource(R.drawable.ic_circular_black);
                                    } else{
                                        viewPick.setBackgroundColor(ctx.getColor(R.color.greenDark));
                                        ivPickCircle.setImageResource(R.drawable.ic_circular_shape_green);
                                    }

                                    // The at-school stage counts as done only when toTime is set;
                                    // fromTime is not checked.
                                    if(jsonObject1.getJSONObject("atSchool").getString("toTime").equalsIgnoreCase("...")){
                                        viewAtSchool.setBackgroundColor(ctx.getColor(R.color.darkTextColor));
                                        ivAtSchoolCircle.setImageResource(R.drawable.ic_circular_black);
                                    } else{
                                        viewAtSchool.setBackgroundColor(ctx.getColor(R.color.greenDark));
                                        ivAtSchoolCircle.setImageResource(R.drawable.ic_circular_shape_green);
                                    }

                                    // The drop stage has no connector view after it, so only its
                                    // circle changes.
                                    if(jsonObject1.getJSONObject("drop").getString("time").equalsIgnoreCase("...")){
                                        ivDropCircle.setImageResource(R.drawable.ic_circular_black);
                                    } else{
                                        ivDropCircle.setImageResource(R.drawable.ic_circular_shape_green);
                                    }




                                } else {
                                    // Shows the server's errmsg when present, otherwise a fixed
                                    // message; the views keep their previous values.
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ?
                                            jsonObject.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                // Parse errors are only logged.
                                e.printStackTrace();
                                Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            Log.e("Constraints", "onFailure: " + response.toString());
                            // Prefixing an empty string turns the message into text even when it
                            // is not a string.
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The URL takes no arguments; the date travels only in the JSON body.
                statusCall.execute(BackEnd.GET_STATUS_HISTORY_URL());
            } catch (JSONException e) {
                // A failure building the JSON body is logged and no request is sent.
                Log.e("JSonEx", "" + e.getLocalizedMessage());
            }
        }
    }
}
