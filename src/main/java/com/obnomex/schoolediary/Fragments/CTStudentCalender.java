/*
 * Shows one student's attendance for a month on a MaterialCalendarView, with counts for present,
 * absent, late and holiday days and session totals. The fragment reads the student model and the
 * month, year and range strings from its arguments and fills the header views. It then posts an
 * attendance request whose response lists dates per status. Those dates are parsed into
 * CalendarDay sets, wrapped in decorators and drawn on the calendar. Paging to another month runs
 * getAttendance2, which repeats the same request for the new month. The cached view, the five day
 * sets and the single in-flight request are shared by all these paths.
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

import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.CalendarDecorators.AbsentDecorators;
import com.obnomex.schoolediary.CalendarDecorators.HolidayDecorators;
import com.obnomex.schoolediary.CalendarDecorators.LateDecorators;
import com.obnomex.schoolediary.CalendarDecorators.PresentDecorators;
import com.obnomex.schoolediary.CalendarDecorators.WeekEndDecorators;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ViewAttendanceModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose host activity must implement Communicator, because onAttach casts the context to
 * it without a check.
 */
public class CTStudentCalender extends Fragment {

    /**
     * Starts as an empty model so the header code has an object to read. onAttach replaces it with
     * the serialized "model" argument whenever arguments are present.
     */
    private ViewAttendanceModel model = new ViewAttendanceModel();
    /**
     * Days marked present in the latest successful response, shared by both fetch methods. Being a
     * HashSet, a date listed twice in the response is stored once.
     */
    private HashSet<CalendarDay> presentSet = new HashSet<CalendarDay>();
    /**
     * Days marked absent, filled from the response's "absent" array.
     */
    private HashSet<CalendarDay> absentSet = new HashSet<CalendarDay>();
    /**
     * Days marked late, filled from the response's "late" array.
     */
    private HashSet<CalendarDay> lateSet = new HashSet<CalendarDay>();
    /**
     * Holiday days, filled from the response's "holiday" array.
     */
    private HashSet<CalendarDay> holidaySet = new HashSet<CalendarDay>();
    /**
     * Off days from the response's "offDay" array. Unlike the other sets, their count is not shown
     * in any text view.
     */
    private HashSet<CalendarDay> weekEndSet = new HashSet<CalendarDay>();
    /**
     * The request in flight, if any. Each fetch cancels it before starting a new one, so a slow
     * reply for an earlier month is less likely to overwrite a newer month.
     */
    private AsyncCall attendanceCall;
    /**
     * Last date from Constants.getLastMonthDate, split on '-' into year, month and day. It caps
     * the calendar when the server reports an error.
     */
    private String lastDateOfMonth = "";
    private DayViewDecorator presentDecorator, absentDecorator, lateDecorator, holidayDecorator, weekEndDecorator;
    private MaterialCalendarView calendarView;
    private ImageView ivImg;
    private TextView tvName, tvClass, tvRoll, tvMonth, tvPresent, tvAbsent, tvHoliday, tvLate, tvClassHeld, tvPercentage, tvPresentDays, tvHolidayList, studentNameTv;
    /**
     * Month and year start as "0" and are replaced from the arguments. They are later passed to
     * Integer.parseInt, so they must stay numeric.
     */
    private String bundleYear = "0";
    private String bundleMonth = "0";
    private String studentId = "";
    private String className = "";
    private String monthName = "";
    /**
     * An empty start or end date means the calendar range is left unlimited.
     */
    private String startDate = "";
    private String endDate = "";
    private Context ctx;
    private Communicator communicator;
    /**
     * The inflated layout, kept across onCreateView calls. When the fragment returns from the back
     * stack, the old view is reused and the initial fetch is not repeated.
     */
    private View view;

    /**
     * Stores the context for dialogs, toasts and decorators, and keeps the host as a Communicator.
     * A host that does not implement it throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        communicator = (Communicator) context;

        if (getArguments() != null)
            model = (ViewAttendanceModel) getArguments().getSerializable("model");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the screen once, then on every call re-applies the host's drawer and action bar
     * settings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates, binds views, loads data and installs the month listener.
        // Later calls skip straight to the Communicator updates.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_ctstudent_calender, container, false);

            // Argument keys are "year", "month", "stdId", "class", "monthName", "startDate" and
            // "endDate". A missing key sets the field to null, and the later equalsIgnoreCase and
            // parseInt calls then fail.
            if (getArguments() != null) {
                bundleYear = getArguments().getString("year");
                bundleMonth = getArguments().getString("month");
                studentId = getArguments().getString("stdId");
                className = getArguments().getString("class");
                monthName = getArguments().getString("monthName");
                startDate = getArguments().getString("startDate");
                endDate = getArguments().getString("endDate");
            }
            // Must run before any view field is used below and before a response callback can
            // touch the text views.
            initViews(view);


            // Picasso is only asked to load a non-empty image path. A failed load shows the
            // ic_user drawable instead.
            if (!model.getStdImage().equalsIgnoreCase(""))
                Picasso.get().load(model.getStdImage()).error(R.drawable.ic_user).into(ivImg);

            Log.e("image", model.getStdImage());
            tvName.setText(model.getName());
            tvClass.setText(getString(R.string.class_) + " : " + className);
            // The class and roll labels prefix the values with localized strings followed by " :
            // ".
            tvRoll.setText(getString(R.string.roll) + " : " + model.getRoll());
            tvMonth.setText(monthName);

            lastDateOfMonth = Constants.getLastMonthDate();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // Combines name and roll in English formatting, so digits are not localized.
            studentNameTv.setText(String.format(Locale.ENGLISH, "%s (Roll no: %s)", model.getName(), model.getRoll()));

            Log.e("School eDiary", "onViewCreated: " + (Calendar.getInstance().get(Calendar.MONTH) + 1));

            // The first fetch uses the month and year from the arguments. The sid value actually
            // sent is the active session code read inside getAttendance.
            getAttendance(bundleMonth, Constants.appData.getActiveSessionCode(), studentId, bundleYear);

            calendarView.setHeaderTextAppearance(R.style.calHeaderStyle);
            calendarView.setWeekDayTextAppearance(R.style.calHeaderStyle);

            // Limit the calendar to the range given as "yyyy-MM-dd" dates
            if (!startDate.equalsIgnoreCase("") && !endDate.equalsIgnoreCase("")) {
                // Each range string is split on '-' and its three parts are read in year, month,
                // day order. Fewer parts throw NoSuchElementException and a non-numeric part
                // throws NumberFormatException, neither of which is caught here.
                StringTokenizer startTokens = new StringTokenizer(startDate, "-");
                StringTokenizer endTokens = new StringTokenizer(endDate, "-");

                // Both limits are set in a single edit and commit of the calendar state, so the
                // widget applies the range at once.
                calendarView.state()
                        .edit()
                        .setMinimumDate(CalendarDay.from(Integer.parseInt(startTokens.nextToken()),
                                Integer.parseInt(startTokens.nextToken()), Integer.parseInt(startTokens.nextToken())))
                        .setMaximumDate(CalendarDay.from(Integer.parseInt(endTokens.nextToken()),
                                Integer.parseInt(endTokens.nextToken()), Integer.parseInt(endTokens.nextToken())))
                        .commit();
            }

            // Opens the calendar on day 1 of the month from the arguments, passing the month
            // number unchanged. onMonthChanged sends getMonth back to the server unchanged, so the
            // server's month numbering and the widget's must match.
            calendarView.setCurrentDate(CalendarDay.from(Integer.parseInt(bundleYear), Integer.parseInt(bundleMonth), 1));

            // Each page change refetches for the month and year shown, converted to strings as the
            // request body expects.
            calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                    String month = String.valueOf(date.getMonth());
                    String year = String.valueOf(date.getYear());
                    getAttendance2(month, Constants.appData.getActiveSessionCode(), studentId, year);
                    Log.e("month", month);
                }
            });

        }

        // Runs every time the view is returned, so the host's drawer is disabled and the action
        // bar reset whenever this fragment comes back.
        communicator.setDrawerEnabled(false);
        communicator.setActionBarType(1);
        communicator.setActionBarText("Attendance");

        return view;
    }


    /**
     * Binds every view field from fragment_ctstudent_calender. A missing id leaves its field null,
     * which fails later at setText.
     */
    private void initViews(View view) {
        calendarView = view.findViewById(R.id.materialCalendar);
        ivImg = view.findViewById(R.id.ivImg);
        tvName = view.findViewById(R.id.tvName);
        tvClass = view.findViewById(R.id.tvClass);
        tvRoll = view.findViewById(R.id.tvRoll);
        tvMonth = view.findViewById(R.id.tvMonth);
        tvPresent = view.findViewById(R.id.tvPresent);
        tvAbsent = view.findViewById(R.id.tvAbsent);
        tvHoliday = view.findViewById(R.id.tvHoliday);
        tvLate = view.findViewById(R.id.tvLate);
        tvClassHeld = view.findViewById(R.id.tvClassHeld);
        tvPercentage = view.findViewById(R.id.tvPercentage);
        tvPresentDays = view.findViewById(R.id.tvPresentDays);
        tvHolidayList = view.findViewById(R.id.tvHolidayList);
        studentNameTv = view.findViewById(R.id.studentNameTv);
    }

    /**
     * Posts the attendance request for one month and, on success, fills the counts, day sets,
     * decorators and session totals. An error response shows a toast and caps the calendar at
     * lastDateOfMonth.
     */
    private void getAttendance(String month, String sessionCode, String student_id, String year) {
        try {
            // The body carries the student id, month, year, a fixed mode of "1" and the active
            // session code as sid.
            JSONObject postData = new JSONObject();
            postData.put("student_id", student_id);
            postData.put("month", month);
            postData.put("sid", Constants.appData.getActiveSessionCode());
            postData.put("mode", "1");
            postData.put("year", year);

            // Cancels the previous request first so only the newest call's listener updates the
            // views.
            if (attendanceCall != null && !attendanceCall.isCancelled()) {
                attendanceCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(ctx, "");

            // The progress dialog is shown only while an activity exists and is not finishing. The
            // dismiss calls check isShowing, so a dialog that was never shown is left alone.
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();

            // The call is a POST carrying the auth token and the db token, with the JSON body sent
            // as a string. The listener below receives the result.
            attendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", postData.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response result) {
                    // The dialog is closed before parsing, so a parsing failure still removes the
                    // spinner.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (result != null) {
                        String message = result.getResponseBody();
                        try {
                            JSONObject manObj = new JSONObject(message);
                            // An "error" value of 0 means success. Any other value goes to the
                            // toast branch, and a missing "error" key throws JSONException, which
                            // is only logged.
                            if (manObj.getInt("error") == 0) {
                                JSONObject obj = manObj.getJSONObject("response");
                                // Each status array holds dash-separated year-month-day strings.
                                // The array length becomes the displayed count, so a date listed
                                // twice counts twice even though the set keeps it once.
                                JSONArray present = obj.getJSONArray("present");
                                int presentLength = present.length();
                                tvPresent.setText(presentLength + "");

                                if (presentLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    presentSet.clear();

                                    for (int i = 0; i < presentLength; i++) {
                                        objArray.add(present.get(i));

                                        // Each entry is cast to String and split on '-' into year,
                                        // month and day, read in that order.
                                        StringTokenizer tokenizer = new StringTokenizer((String) present.get(i), "-");

                                        presentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                // Each array is fetched with getJSONArray, so a missing key
                                // throws. The remaining arrays, decorators and totals are then
                                // skipped, and the earlier counts stay as already set.
                                JSONArray absent = obj.getJSONArray("absent");
                                int absentLength = absent.length();
                                tvAbsent.setText(absentLength + "");

                                if (absentLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    absentSet.clear();

                                    for (int i = 0; i < absentLength; i++) {
                                        objArray.add(absent.get(i));

                                        Log.e("absent", (absent.get(i) + ""));
                                        StringTokenizer tokenizer = new StringTokenizer((String) absent.get(i), "-");

                                        absentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                JSONArray late = obj.getJSONArray("late");
                                int lateLength = late.length();
                                tvLate.setText(lateLength + "");

                                if (lateLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    lateSet.clear();

                                    for (int i = 0; i < lateLength; i++) {
                                        objArray.add(late.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) late.get(i), "-");

                                        lateSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                // Off days are parsed like the other statuses but not counted on
                                // screen, only decorated.
                                JSONArray offDay = obj.getJSONArray("offDay");
                                int offDayLength = offDay.length();

                                if (offDayLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    weekEndSet.clear();

                                    for (int i = 0; i < offDayLength; i++) {
                                        objArray.add(offDay.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) offDay.get(i), "-");
                                        int year = Integer.parseInt(tokenizer.nextToken());
                                        int month = Integer.parseInt(tokenizer.nextToken());
                                        int date = Integer.parseInt(tokenizer.nextToken());
                                        weekEndSet.add(CalendarDay.from(year, month, date));
                                    }
                                }

                                JSONArray holiday = obj.getJSONArray("holiday");
                                int holidayLength = holiday.length();
                                tvHoliday.setText(holidayLength + "");

                                if (holidayLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    holidaySet.clear();

                                    for (int i = 0; i < holidayLength; i++) {
                                        objArray.add(holiday.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) holiday.get(i), "-");

                                        holidaySet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                // New decorators wrap the current sets and are passed to the
                                // calendar with addDecorators.
                                presentDecorator = new PresentDecorators(ctx, presentSet);
                                absentDecorator = new AbsentDecorators(ctx, absentSet);
                                lateDecorator = new LateDecorators(ctx, lateSet);
                                weekEndDecorator = new WeekEndDecorators(ctx, weekEndSet);
                                holidayDecorator = new HolidayDecorators(ctx, holidaySet);

                                calendarView.addDecorators(presentDecorator, absentDecorator, holidayDecorator, lateDecorator, weekEndDecorator);

                                String startDate = obj.getString("month_start_date");
                                StringTokenizer startTokenizer = new StringTokenizer(startDate, "-");

                                String endDate = obj.getString("month_end_date");
                                StringTokenizer endTokenizer = new StringTokenizer(endDate, "-");

                                StringTokenizer reverseTokenizer = new StringTokenizer(lastDateOfMonth, "-");

                                // Totals come as strings from "session_total". The percentage gets
                                // a "%" appended, and the other two values are shown as received.
                                JSONObject sessionTotal = obj.getJSONObject("session_total");
                                tvClassHeld.setText(sessionTotal.getString("classes_held"));
                                tvPresentDays.setText(sessionTotal.getString("present"));
                                tvPercentage.setText(sessionTotal.getString("overall_percent") + "%");

                            } else {
                                // Shows the server's "errmsg" when present, otherwise a generic
                                // localized message.
                                Toast.makeText(ctx, manObj.has("errmsg") ? manObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                                // lastDateOfMonth is split on '-' like the response dates and
                                // becomes the calendar's maximum date, so navigation past it is
                                // blocked after an error.
                                StringTokenizer tokenizer = new StringTokenizer(lastDateOfMonth, "-");

                                calendarView.state()
                                        .edit()
                                        .setMaximumDate(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())))
                                        .commit();
                            }
                        } catch (JSONException e) {
                            // A malformed body or missing key is only logged. Views already
                            // updated before the failure keep their new values.
                            e.printStackTrace();

                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response result) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (result != null) {
                        Log.e("School eDiary", "onFailure: " + result.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Runs the request against the attendance URL from BackEnd. The listener above fires
            // when it completes.
            attendanceCall.execute(BackEnd.SP_ATTENDANCE_URL());
        } catch (JSONException e) {
            e.printStackTrace();

            Log.e("School eDiary", "getAttendanceJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Month-change fetch, built and parsed the same way as getAttendance. It cancels the same
     * in-flight call, and its parsing also refills the shared sets, counts and totals.
     */
    private void getAttendance2(String month, String sessionCode, String student_id, String year) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("student_id", student_id);
            postData.put("month", month);
            postData.put("sid", Constants.appData.getActiveSessionCode());
            postData.put("mode", "1");
            postData.put("year", year);

            // Shares attendanceCall with getAttendance, so paging while the first load is running
            // cancels that load.
            if (attendanceCall != null && !attendanceCall.isCancelled()) {
                attendanceCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(ctx, "");

            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();

            attendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", postData.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response result) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (result != null) {
                        String message = result.getResponseBody();
                        try {
                            JSONObject manObj = new JSONObject(message);
                            // Unlike getAttendance, a non-zero "error" value here shows nothing
                            // and leaves the calendar's maximum date untouched.
                            if (manObj.getInt("error") == 0) {
                                JSONObject obj = manObj.getJSONObject("response");
                                JSONArray present = obj.getJSONArray("present");
                                int presentLength = present.length();
                                tvPresent.setText(presentLength + "");

                                if (presentLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    presentSet.clear();

                                    for (int i = 0; i < presentLength; i++) {
                                        objArray.add(present.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) present.get(i), "-");

                                        presentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                JSONArray absent = obj.getJSONArray("absent");
                                int absentLength = absent.length();
                                tvAbsent.setText(absentLength + "");

                                if (absentLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    absentSet.clear();

                                    for (int i = 0; i < absentLength; i++) {
                                        objArray.add(absent.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) absent.get(i), "-");

                                        absentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                JSONArray late = obj.getJSONArray("late");
                                int lateLength = late.length();
                                tvLate.setText(lateLength + "");

                                if (lateLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    lateSet.clear();

                                    for (int i = 0; i < lateLength; i++) {
                                        objArray.add(late.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) late.get(i), "-");

                                        lateSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                JSONArray offDay = obj.getJSONArray("offDay");
                                int offDayLength = offDay.length();

                                if (offDayLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    weekEndSet.clear();

                                    for (int i = 0; i < offDayLength; i++) {
                                        objArray.add(offDay.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) offDay.get(i), "-");
                                        int year = Integer.parseInt(tokenizer.nextToken());
                                        int month = Integer.parseInt(tokenizer.nextToken());
                                        int date = Integer.parseInt(tokenizer.nextToken());
                                        weekEndSet.add(CalendarDay.from(year, month, date));
                                    }
                                }

                                JSONArray holiday = obj.getJSONArray("holiday");
                                int holidayLength = holiday.length();
                                tvHoliday.setText(holidayLength + "");

                                if (holidayLength != 0) {
                                    ArrayList<Object> objArray = new ArrayList<>();

                                    holidaySet.clear();

                                    for (int i = 0; i < holidayLength; i++) {
                                        objArray.add(holiday.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) holiday.get(i), "-");

                                        holidaySet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()),
                                                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }

                                presentDecorator = new PresentDecorators(ctx, presentSet);
                                absentDecorator = new AbsentDecorators(ctx, absentSet);
                                lateDecorator = new LateDecorators(ctx, lateSet);
                                weekEndDecorator = new WeekEndDecorators(ctx, weekEndSet);
                                holidayDecorator = new HolidayDecorators(ctx, holidaySet);

                                // The decorators are added to the calendar the same way as in
                                // getAttendance.
                                calendarView.addDecorators(presentDecorator, absentDecorator, holidayDecorator, lateDecorator, weekEndDecorator);


                                // Session totals are refreshed on each month change, taking
                                // whatever values the server returns for the requested month.
                                JSONObject sessionTotal = obj.getJSONObject("session_total");
                                tvClassHeld.setText(sessionTotal.getString("classes_held"));
                                tvPresentDays.setText(sessionTotal.getString("present"));
                                tvPercentage.setText(sessionTotal.getString("overall_percent") + "%");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response result) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (result != null) {
                        Log.e("School eDiary", "onFailure: " + result.toString());
                    }
                }
            });
            // Uses the same endpoint as the first load. Only the month and year in the body
            // differ.
            attendanceCall.execute(BackEnd.SP_ATTENDANCE_URL());
        } catch (JSONException e) {
            e.printStackTrace();

            Log.e("School eDiary", "getAttendanceJSonEx: " + e.getLocalizedMessage());
        }
    }
}
