/*
 * Shows one person's attendance on a month calendar, using a session code and month/year sent to
 * the attendance endpoint, and keeps a separate session holiday list for a dialog. onAttach stores
 * the host context, and onCreateView, on its first call only, inflates the layout, requests the
 * current month's attendance and the holiday list, and registers a month-change listener. Each
 * attendance reply fills six day sets (present, absent, late, holiday, month off day, approved
 * leave), updates the count labels and session totals, and adds calendar decorators built from
 * those sets. The first-load and month-change paths share attendanceCall, so starting one cancels
 * any earlier attendance request.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.HolidayListAdapter;
import com.obnomex.schoolediary.CalendarDecorators.AbsentDecorators;
import com.obnomex.schoolediary.CalendarDecorators.ApproveLeaveDecorators;
import com.obnomex.schoolediary.CalendarDecorators.HolidayDecorators;
import com.obnomex.schoolediary.CalendarDecorators.LateDecorators;
import com.obnomex.schoolediary.CalendarDecorators.PresentDecorators;
import com.obnomex.schoolediary.CalendarDecorators.WeekEndDecorators;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.HolidayListModel;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also acts as its own click listener; the holiday-list label is the only view wired
 * to it.
 */
public class TeacherAttendance extends Fragment implements View.OnClickListener {
    private static final String TAG = "TeacherAttendance";
    private View view;
    private Context ctx;
    private MaterialCalendarView materialCalendarView;
    /**
     * Reusable day sets, one per attendance category, filled from each attendance reply and passed
     * to the matching calendar decorator. Each set is cleared only when its new array has entries,
     * so an empty array in a reply leaves the previous contents in place.
     */
    private final HashSet<CalendarDay> presentSet = new HashSet<>();
    private final HashSet<CalendarDay> absentSet = new HashSet<>();
    private final HashSet<CalendarDay> lateSet = new HashSet<>();
    private final HashSet<CalendarDay> holidaySet = new HashSet<>();
    private final HashSet<CalendarDay> weekEndSet = new HashSet<>();
    private final HashSet<CalendarDay> leaveSet = new HashSet<>();
    /**
     * Set once in onCreateView from Constants.getLastMonthDate() and split on '-' into three
     * integers in year, month, day order to cap the calendar's maximum date.
     */
    private String lastDateOfCurrentMonth = "";
    /**
     * Handles for the running attendance and holiday requests, kept so a new request of the same
     * kind can cancel the one still in flight.
     */
    private AsyncCall attendanceCall, holidayCall;
    private TextView tvClassHeld, tvPresentDays, tvOverallAttendance, tvHoliday, tvAbsent,
            tvPresent, tvLate, tvHolidayList;
    /**
     * Holiday rows from the session holiday request; openHolidayDialog hands this list to the
     * adapter.
     */
    private final List<HolidayListModel> holidayListModelArr = new ArrayList<>();
    /**
     * Current calendar year as text, used only for the first attendance request; the month-change
     * listener declares its own local year.
     */
    private String year = "";
    /**
     * Host activity cast to Communicator in onAttach; nothing else in this class calls it.
     */
    private Communicator communicator;
    /**
     * Decorators from the first-load reply; the month-change path builds its own local decorators
     * and leaves these fields unchanged.
     */
    private DayViewDecorator presentDecorator, absentDecorator, lateDecorator,
            holidayDecorator, weekEndDecorator;

    /**
     * Keeps the context for toasts, dialogs and decorators. The cast throws ClassCastException
     * when the host activity does not implement Communicator, so any host must implement it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) context;
    }

    /**
     * Builds the view once and keeps it in the view field; later calls, such as after returning
     * from the back stack, reuse that view and send no new requests.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_teacher_attendance, container, false);
            // Worked out once per inflation, so the maximum calendar date stays fixed while this
            // view is kept.
            lastDateOfCurrentMonth = Constants.getLastMonthDate();
            year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            initViews();
            initClicks();
            // Calendar.MONTH counts from 0, so adding 1 sends the usual month number; in April get
            // returns 3 and "4" is sent. The active session code and the year field go with it.
            getTeacherAttendance(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1), Constants.appData.getActiveSessionCode(), year);
            // Runs alongside the attendance request and only fills the holiday list; it does not
            // touch the calendar or the labels.
            getHolidays(Constants.appData.getActiveSessionCode());
            materialCalendarView.setHeaderTextAppearance(R.style.calHeaderStyle);
            materialCalendarView.setWeekDayTextAppearance(R.style.calHeaderStyle);
            // Fires when the user pages the calendar and requests that month's attendance through
            // getTeacherAttendance2, which leaves the calendar's date range unchanged.
            materialCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                    // The month is taken from the CalendarDay as it is and sent unchanged, with no
                    // +1 step like the first-load request.
                    String month = String.valueOf(date.getMonth());
                    String year = String.valueOf(date.getYear());
                    getTeacherAttendance2(month, Constants.appData.getActiveSessionCode(), year);
                }
            });
        }
        // Returns the cached view on every call, so the layout and its listeners are set up only
        // once.
        return view;
    }

    /**
     * Only calls the superclass; all setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Looks up the calendar and the count and total labels in the inflated layout; must run after
     * inflation and before any request callback writes to these views.
     */
    private void initViews() {
        materialCalendarView = view.findViewById(R.id.materialCalendar);
        tvClassHeld = view.findViewById(R.id.tvClassHeld);
        tvPresentDays = view.findViewById(R.id.tvPresentDays);
        tvOverallAttendance = view.findViewById(R.id.tvOverallAttendance);
        tvPresent = view.findViewById(R.id.tvPresent);
        tvAbsent = view.findViewById(R.id.tvAbsent);
        tvHoliday = view.findViewById(R.id.tvHoliday);
        tvLate = view.findViewById(R.id.tvLate);
        tvHolidayList = view.findViewById(R.id.tvHolidayList);
    }

    /**
     * Registers this fragment as the click handler of the holiday-list label, which onClick sends
     * to openHolidayDialog.
     */
    private void initClicks() {
        tvHolidayList.setOnClickListener(this);
    }

    /**
     * Requests one month's attendance for a session and, on success, fills the day sets, sets the
     * calendar's minimum date from the session start and its maximum from the last date of the
     * current month, then writes the labels and adds decorators. Called only for the first load;
     * month changes go through getTeacherAttendance2.
     */
    private void getTeacherAttendance(String month, String sessionCode, String year) {
        try {
            JSONObject attendanceObj = new JSONObject();
            // Request body fields: month number, session code as "sid", a fixed "mobile" mode and
            // the year, all sent as strings.
            attendanceObj.put("month", month);
            attendanceObj.put("sid", sessionCode);
            attendanceObj.put("mode", "mobile");
            attendanceObj.put("year", year);

            // attendanceCall is shared with getTeacherAttendance2, so this cancels whichever
            // attendance request is still in flight.
            if (attendanceCall != null && !attendanceCall.isCancelled()) {
                attendanceCall.cancel(true);
            }

            // The progress dialog is shown only while the host activity is not finishing; both
            // callbacks dismiss it if it is still showing.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            // POST with the auth and db tokens from Constants.appData and the JSON body as the
            // payload; the listener below runs when the call completes.
            attendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", attendanceObj.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // Dismissed before the reply is checked, so the spinner closes even when the
                    // body is null or fails to parse.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A null response skips all parsing, with no toast and no change to the labels
                    // or calendar.
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String result = response.getResponseBody();
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            // An error value of 0 marks a usable reply; any other value takes the
                            // else branch, which zeros the count labels and caps the calendar's
                            // maximum date. A missing "error" key throws JSONException and lands
                            // in the catch below.
                            if (resultObj.getInt("error") == 0) {
                                JSONObject responseObj = resultObj.getJSONObject("response");
//Present***************************************************************
                                final JSONArray presentArr = responseObj.getJSONArray("present");
                                // The present label shows the array length, including 0.
                                final int presentCount = presentArr.length();
                                tvPresent.setText("" + presentCount);
                                // The set is cleared and refilled only when there are entries;
                                // with an empty array the label reads 0 while presentSet keeps the
                                // days from the previous reply.
                                if (presentCount != 0) {
                                    final ArrayList<Object> presentJsonArr = new ArrayList<>();
                                    presentSet.clear();
                                    for (int i = 0; i < presentCount; i++) {
                                        presentJsonArr.add(presentArr.get(i));
                                        // Each entry must be a string of three dash-separated
                                        // integers in year, month, day order: "2023-04-15" gives
                                        // CalendarDay.from(2023, 4, 15). An entry that is not a
                                        // String fails the cast, and a non-numeric piece fails
                                        // parseInt.
                                        final StringTokenizer st = new StringTokenizer((String) presentArr.get(i), "-");
                                        presentSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//Absent***********************************************************************
                                final JSONArray absentArr = responseObj.getJSONArray("absent");
                                // Absent days follow the same rules as present days: count label
                                // first, then a clear and refill only when the array has entries.
                                final int absentCount = absentArr.length();
                                tvAbsent.setText("" + absentCount);
                                if (absentCount != 0) {
                                    final ArrayList<Object> absentJsonArr = new ArrayList<>();
                                    // Cleared only here, so an empty absent array keeps the
                                    // earlier absent days in the set.
                                    absentSet.clear();
                                    for (int i = 0; i < absentCount; i++) {
                                        absentJsonArr.add(absentArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) absentArr.get(i), "-");
                                        absentSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//Late***********************************************************************
                                final JSONArray lateArr = responseObj.getJSONArray("late");
                                // Late days follow the same count, clear and parse steps as
                                // present and absent.
                                final int lateCount = lateArr.length();
                                tvLate.setText("" + lateCount);
                                if (lateCount != 0) {
                                    final ArrayList<Object> lateJsonArr = new ArrayList<>();
                                    lateSet.clear();
                                    for (int i = 0; i < lateCount; i++) {
                                        lateJsonArr.add(lateArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) lateArr.get(i), "-");
                                        lateSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//month off day Holidays ***********************************************************************
                                final JSONArray monthOffDayArr = responseObj.getJSONObject("holiday").getJSONArray("month_off_day");
                                // Month off days come from the nested "holiday" object and go into
                                // weekEndSet; no count label is shown for them.
                                final int monthOffDayCount = monthOffDayArr.length();
                                if (monthOffDayCount != 0) {
                                    final ArrayList<Object> monthOffDayJsonArr = new ArrayList<>();
                                    // Cleared only when the reply lists at least one off day.
                                    weekEndSet.clear();
                                    for (int i = 0; i < monthOffDayCount; i++) {
                                        monthOffDayJsonArr.add(monthOffDayArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) monthOffDayArr.get(i), "-");
                                        // The three tokens are parsed into named locals and logged
                                        // before building the day; these locals shadow the
                                        // method's year and month parameters inside the loop.
                                        final int year = Integer.parseInt(st.nextToken());
                                        final int month = Integer.parseInt(st.nextToken());
                                        final int date = Integer.parseInt(st.nextToken());
                                        Log.e("date", "" + year + "-" + month + "-" + date);
                                        weekEndSet.add(CalendarDay.from(year,
                                                month,
                                                date));
                                    }
                                }

//Holidays ***********************************************************************
                                final JSONArray holidayArr = responseObj.getJSONObject("holiday").getJSONArray("holidays");
                                // Holidays also come from the nested "holiday" object; their count
                                // is shown in tvHoliday.
                                final int holidayCount = holidayArr.length();
                                tvHoliday.setText("" + holidayCount);
                                if (holidayCount != 0) {
                                    final ArrayList<Object> holidayJsonArr = new ArrayList<>();
                                    // Cleared only when there are holiday entries; otherwise
                                    // earlier holiday days stay in the set.
                                    holidaySet.clear();
                                    for (int i = 0; i < holidayCount; i++) {
                                        holidayJsonArr.add(holidayArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) holidayArr.get(i), "-");
                                        holidaySet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//Leave Approved***************************************************************
                                final JSONArray leaveArr = responseObj.getJSONArray("approved_leave_list");
                                // Approved leave days go into leaveSet with the same date parsing;
                                // no count label is shown for them.
                                final int leaveCount = leaveArr.length();
                                if (leaveCount != 0) {
                                    final ArrayList<Object> leaveJsonArr = new ArrayList<>();
                                    // Cleared only when the reply lists at least one approved
                                    // leave day.
                                    leaveSet.clear();
                                    for (int i = 0; i < leaveCount; i++) {
                                        leaveJsonArr.add(leaveArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) leaveArr.get(i), "-");
                                        leaveSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//Session start to last date of current month***************************************************************
                                final String sessionStartDate = responseObj.getJSONObject("holiday").getString("session_start");
                                // Only session_start is used below, as the calendar's minimum
                                // date; the session end, start_date and end_date values are read
                                // here but not used.
                                final StringTokenizer sessionStartToken = new StringTokenizer(sessionStartDate, "-");
                                // getString throws JSONException when a key is missing, which
                                // skips the range, totals and decorators that follow.
                                final String sessionEndDate = responseObj.getJSONObject("holiday").getString("session_end");
                                final StringTokenizer sessionEndToken = new StringTokenizer(sessionEndDate, "-");
                                final String startDate = responseObj.getString("start_date");
                                final String endDate = responseObj.getString("end_date");
                                // Tokenized in the same year, month, day order as the reply dates,
                                // to give the maximum date.
                                final StringTokenizer currentDateToken = new StringTokenizer(lastDateOfCurrentMonth, "-"); //last date of current month

                                // Sets the range in a single state edit: from the session start
                                // date up to the last date of the current month, so pages after
                                // the current month are out of range.
                                materialCalendarView.state().edit().setMinimumDate(CalendarDay.from(Integer.parseInt(sessionStartToken.nextToken()),
                                        Integer.parseInt(sessionStartToken.nextToken()),
                                        Integer.parseInt(sessionStartToken.nextToken()))).setMaximumDate(CalendarDay.from(Integer.parseInt(currentDateToken.nextToken()),
                                        Integer.parseInt(currentDateToken.nextToken()),
                                        Integer.parseInt(currentDateToken.nextToken()))).commit();
                                // Session totals come from a separate "session_total" object and
                                // are shown as the server sends them; the percent label gets a "%"
                                // suffix, so "87.5" shows as "87.5%".
                                tvClassHeld.setText(responseObj.getJSONObject("session_total").getString("classes_held"));
                                tvPresentDays.setText(responseObj.getJSONObject("session_total").getString("present"));
                                tvOverallAttendance.setText(responseObj.getJSONObject("session_total").getString("overall_percent") + "%");
                                // Each decorator is built over its day set after all six sets are
                                // filled; the results are stored in the fields.
                                presentDecorator = new PresentDecorators(ctx, presentSet);
                                absentDecorator = new AbsentDecorators(ctx, absentSet);
                                holidayDecorator = new HolidayDecorators(ctx, holidaySet);
                                lateDecorator = new LateDecorators(ctx, lateSet);
                                weekEndDecorator = new WeekEndDecorators(ctx, weekEndSet);
                                final DayViewDecorator leaveDecorator = new ApproveLeaveDecorators(ctx, leaveSet);
                                // Adds all six decorators to the calendar at once, after the date
                                // range is set.
                                materialCalendarView.addDecorators(presentDecorator, absentDecorator, holidayDecorator, lateDecorator, weekEndDecorator,leaveDecorator);
                            } else {
                                // A non-zero error is reported as a missing record; the day sets
                                // and the session totals are left as they were.
                                Toast.makeText(ctx, "No attendance record found!", Toast.LENGTH_SHORT).show();
                                // The maximum date is still capped here, but no minimum date is
                                // set on this path.
                                final StringTokenizer currentDateToken = new StringTokenizer(lastDateOfCurrentMonth, "-"); //last date of current month
                                materialCalendarView.state().edit().setMaximumDate(CalendarDay.from(Integer.parseInt(currentDateToken.nextToken()),
                                        Integer.parseInt(currentDateToken.nextToken()),
                                        Integer.parseInt(currentDateToken.nextToken()))).commit();
                                // Zeros only the four count labels; the session totals keep their
                                // current text.
                                tvPresent.setText("0");
                                tvHoliday.setText("0");
                                tvAbsent.setText("0");
                                tvLate.setText("0");
                            }
                        } catch (JSONException e) {
                            // Any missing key or malformed JSON ends processing at the point of
                            // failure, so labels and sets may be partly updated.
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                // Runs when the call reports failure: the spinner closes and a generic toast is
                // shown only when a response object is present.
                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Runs on the thread-pool executor, so this request does not wait behind other
            // AsyncTasks started with execute(), such as the holiday request.
            attendanceCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.CT_ST_PERSONAL_ATTENDANCE_URL());
        } catch (JSONException e) {
            // Only building the request body can throw here; the request is then never sent and
            // the dialog above has not been created.
            e.printStackTrace();
            Log.e(TAG, "getAttendanceJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Month-change version of the attendance request: same body, cancellation, parsing and
     * decorators as getTeacherAttendance, but it never changes the calendar's minimum or maximum
     * date, so the range from the first load stays.
     */
    private void getTeacherAttendance2(String month, String sessionCode, String year) {
        try {
            JSONObject attendanceObj = new JSONObject();
            attendanceObj.put("month", month);
            attendanceObj.put("sid", sessionCode);
            attendanceObj.put("mode", "mobile");
            attendanceObj.put("year", year);

            // Cancels the earlier attendance request, including a first-load request still
            // running, since both methods share attendanceCall.
            if (attendanceCall != null && !attendanceCall.isCancelled()) {
                attendanceCall.cancel(true);
            }

            // Each month change gets its own progress dialog, shown only while the activity is not
            // finishing.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            // Same endpoint, tokens and POST body layout as the first-load request.
            attendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", attendanceObj.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String result = response.getResponseBody();
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            // An error value of 0 means a usable reply; otherwise the else branch
                            // zeros the count labels without touching the calendar's range.
                            if (resultObj.getInt("error") == 0) {
                                JSONObject responseObj = resultObj.getJSONObject("response");
//Present***************************************************************
                                final JSONArray presentArr = responseObj.getJSONArray("present");
                                final int presentCount = presentArr.length();
                                // Count labels are set from array lengths even when they are 0,
                                // while each set is refilled only when its array has entries.
                                tvPresent.setText("" + presentCount);
                                if (presentCount != 0) {
                                    final ArrayList<Object> presentJsonArr = new ArrayList<>();
                                    // As in the first-load path, an empty array leaves the set
                                    // holding the days from the previous reply.
                                    presentSet.clear();
                                    for (int i = 0; i < presentCount; i++) {
                                        presentJsonArr.add(presentArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) presentArr.get(i), "-");
                                        presentSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//Absent***********************************************************************
                                final JSONArray absentArr = responseObj.getJSONArray("absent");
                                final int absentCount = absentArr.length();
                                tvAbsent.setText("" + absentCount);
                                if (absentCount != 0) {
                                    final ArrayList<Object> absentJsonArr = new ArrayList<>();
                                    absentSet.clear();
                                    for (int i = 0; i < absentCount; i++) {
                                        absentJsonArr.add(absentArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) absentArr.get(i), "-");
                                        absentSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//Late***********************************************************************
                                final JSONArray lateArr = responseObj.getJSONArray("late");
                                final int lateCount = lateArr.length();
                                tvLate.setText("" + lateCount);
                                if (lateCount != 0) {
                                    final ArrayList<Object> lateJsonArr = new ArrayList<>();
                                    lateSet.clear();
                                    for (int i = 0; i < lateCount; i++) {
                                        lateJsonArr.add(lateArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) lateArr.get(i), "-");
                                        lateSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }

//month off day Holidays ***********************************************************************
                                final JSONArray monthOffDayArr = responseObj.getJSONObject("holiday").getJSONArray("month_off_day");
                                // Month off days for the paged month, read from the nested
                                // "holiday" object into weekEndSet.
                                final int monthOffDayCount = monthOffDayArr.length();
                                if (monthOffDayCount != 0) {
                                    final ArrayList<Object> monthOffDayJsonArr = new ArrayList<>();
                                    // Cleared only when the new month lists off days; otherwise
                                    // the previous month's off days stay in the set.
                                    weekEndSet.clear();
                                    for (int i = 0; i < monthOffDayCount; i++) {
                                        monthOffDayJsonArr.add(monthOffDayArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) monthOffDayArr.get(i), "-");
                                        final int year = Integer.parseInt(st.nextToken());
                                        final int month = Integer.parseInt(st.nextToken());
                                        final int date = Integer.parseInt(st.nextToken());
                                        Log.e("date", "" + year + "-" + month + "-" + date);
                                        weekEndSet.add(CalendarDay.from(year,
                                                month,
                                                date));
                                    }
                                }
//Holidays ***********************************************************************
                                final JSONArray holidayArr = responseObj.getJSONObject("holiday").getJSONArray("holidays");
                                final int holidayCount = holidayArr.length();
                                tvHoliday.setText("" + holidayCount);
                                if (holidayCount != 0) {
                                    final ArrayList<Object> holidayJsonArr = new ArrayList<>();
                                    holidaySet.clear();
                                    for (int i = 0; i < holidayCount; i++) {
                                        holidayJsonArr.add(holidayArr.get(i));
                                        final StringTokenizer st = new StringTokenizer((String) holidayArr.get(i), "-");
                                        holidaySet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
//Leave Approved***************************************************************
                                final JSONArray leaveArr = responseObj.getJSONArray("approved_leave_list");
                                // Approved leave days for the paged month; the set keeps its old
                                // contents when this array is empty.
                                final int leaveCount = leaveArr.length();
                                if (leaveCount != 0) {
                                    final ArrayList<Object> leaveJsonArr = new ArrayList<>();
                                    leaveSet.clear();
                                    for (int i = 0; i < leaveCount; i++) {
                                        leaveJsonArr.add(leaveArr.get(i)); //JSONArray to ArrayList
                                        final StringTokenizer st = new StringTokenizer((String) leaveArr.get(i), "-");
                                        leaveSet.add(CalendarDay.from(Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken()),
                                                Integer.parseInt(st.nextToken())));
                                    }
                                }
                                // Session totals are refreshed on every month change from the same
                                // "session_total" object.
                                tvClassHeld.setText(responseObj.getJSONObject("session_total").getString("classes_held"));
                                tvPresentDays.setText(responseObj.getJSONObject("session_total").getString("present"));
                                tvOverallAttendance.setText(responseObj.getJSONObject("session_total").getString("overall_percent") + "%");
                                // Decorators here are local and are not stored in the fields,
                                // which still hold the first-load decorators.
                                final DayViewDecorator presentTeacherDecorator = new PresentDecorators(ctx, presentSet);
                                final DayViewDecorator absentDecorator = new AbsentDecorators(ctx, absentSet);
                                final DayViewDecorator holidayDecorator = new HolidayDecorators(ctx, holidaySet);
                                final DayViewDecorator lateDecorator = new LateDecorators(ctx, lateSet);
                                final DayViewDecorator weekendDecorator = new WeekEndDecorators(ctx, weekEndSet);
                                final DayViewDecorator leaveDecorator = new ApproveLeaveDecorators(ctx, leaveSet);
                                // Adds the six new decorators to the calendar after the labels are
                                // written.
                                materialCalendarView.addDecorators(presentTeacherDecorator, absentDecorator, holidayDecorator, lateDecorator, weekendDecorator, leaveDecorator);
                            } else {
                                // On a non-zero error only the four count labels are zeroed; the
                                // calendar range and session totals are unchanged.
                                Toast.makeText(ctx, "No attendance record found!", Toast.LENGTH_SHORT).show();
                                tvPresent.setText("0");
                                tvHoliday.setText("0");
                                tvAbsent.setText("0");
                                tvLate.setText("0");
                            }
                        } catch (JSONException e) {
                            // A parse failure stops at the failing key, so earlier labels and sets
                            // keep whatever was already written.
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // Failure handling matches the first-load path: close the spinner, then toast
                    // only if a response object exists.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Runs on the thread pool, like the first-load attendance request.
            attendanceCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.CT_ST_PERSONAL_ATTENDANCE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getAttendanceJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Dispatches clicks by view id; only the holiday-list label has a case, and other ids fall
     * through with no action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvHolidayList:
                openHolidayDialog();
                break;


        }
    }

    /**
     * Opens a dialog listing holidayListModelArr as it stands when the dialog opens; if the
     * holiday request has not finished, the list may still be empty.
     */
    private void openHolidayDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        final View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_holiday_list, null);
        dialogBuilder.setView(dialogLayout);
        // Not cancelable and not closed by touches outside, so the back key and outside taps leave
        // it open and only btCancel dismisses it.
        dialogBuilder.setCancelable(false);
        final Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Views are looked up in the inflated layout after show(); they belong to dialogLayout,
        // which was set on the builder before create().
        final RecyclerView rvHolidayList = dialogLayout.findViewById(R.id.rvHolidayList);
        final TextView btCancel = dialogLayout.findViewById(R.id.btCancel);
        rvHolidayList.setLayoutManager(new LinearLayoutManager(ctx));
        // The adapter is given the fragment's holiday list itself, not a new list built for the
        // dialog.
        final HolidayListAdapter adapter = new HolidayListAdapter(ctx, holidayListModelArr);
        rvHolidayList.setAdapter(adapter);
        // The only way to close the dialog, given the cancel settings above.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the session's holiday list into holidayListModelArr for the dialog; it shows no
     * progress dialog and does not change the calendar or the labels.
     */
    private void getHolidays(String session_code) {
        try {
            JSONObject holidayObj = new JSONObject();
            // The body carries only the session code, under "session_code".
            holidayObj.put("session_code", session_code);
            // Cancels an earlier holiday request still in flight before a new one is started.
            if (holidayCall != null && !holidayCall.isCancelled()) {
                holidayCall.cancel(true);
            }
            Log.e("holidayJson: ", holidayObj.toString() + " Url: " + BackEnd.GET_HOLIDAY_LIST_URL());
            // Same tokens and POST method as the attendance requests, with the holiday body as
            // payload.
            holidayCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", holidayObj.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // A null response is ignored with no toast.
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String result = response.getResponseBody();
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            // An error value of 0 means the "response" array holds holiday
                            // objects.
                            if (resultObj.getInt("error") == 0) {
                                JSONArray sessionHolidayArr = resultObj.getJSONArray("response");
                                int sessionHolidayArrLength = sessionHolidayArr.length();
                                // An empty array shows a toast and leaves any earlier list in
                                // place, since the list is cleared only when rows arrive.
                                if (sessionHolidayArrLength != 0) {
                                    // Cleared before refilling so rows from an earlier reply are
                                    // not duplicated.
                                    holidayListModelArr.clear();
                                    for (int i = 0; i < sessionHolidayArrLength; i++) {
                                        // Each row takes six string fields; a missing key throws
                                        // JSONException, leaving the list with only the rows added
                                        // so far.
                                        final HolidayListModel holidayListModel = new HolidayListModel();
                                        holidayListModel.setId(sessionHolidayArr.getJSONObject(i).getString("id"));
                                        holidayListModel.setHolidayName(sessionHolidayArr.getJSONObject(i).getString("holiday_name"));
                                        holidayListModel.setFromDate(sessionHolidayArr.getJSONObject(i).getString("from_date"));
                                        holidayListModel.setToDate(sessionHolidayArr.getJSONObject(i).getString("to_date"));
                                        holidayListModel.setHolidayType(sessionHolidayArr.getJSONObject(i).getString("holiday_type"));
                                        holidayListModel.setNumberOfDays(sessionHolidayArr.getJSONObject(i).getString("number_days"));
                                        holidayListModelArr.add(holidayListModel);
                                    }
                                } else {
                                    // Shown when the server reports success but returns no
                                    // holidays.
                                    Toast.makeText(ctx, "No holiday found!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Shows the server's errmsg when present and falls back to the
                                // generic message otherwise.
                                Toast.makeText(ctx, resultObj.has("errmsg") ? resultObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // Failure shows a generic toast only when a response object is present.
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Started with execute(), which runs AsyncTasks one after another on the serial
            // executor rather than on the thread pool like the attendance requests.
            holidayCall.execute(BackEnd.GET_HOLIDAY_LIST_URL());
        } catch (JSONException e) {
            // Only building the request body can throw here, in which case no holiday request is
            // sent.
            e.printStackTrace();
            Log.e(TAG, "getHolidayJSonEx: " + e.getLocalizedMessage());
        }
    }
}
