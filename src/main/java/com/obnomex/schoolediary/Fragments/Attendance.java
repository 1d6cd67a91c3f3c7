/*
 * Shows attendance records for one month on a MaterialCalendarView and a holiday list in a dialog,
 * both loaded from the backend through AsyncCall POST requests. On first creation the fragment
 * requests the current month's attendance and the active session's holiday list. Each later month
 * change in the calendar requests that month through getAttendance2. A successful attendance
 * response refills the six shared day sets, updates the count and session-total labels and adds
 * decorators built from those sets to the calendar; only the first-load path also sets the
 * calendar's date range. Holiday responses fill holidayListModelArr, which openHolidayDialog later
 * hands to a HolidayListAdapter, and both attendance paths share the attendanceCall field, so
 * starting one cancels a request still running from the other.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also the click listener for its own views: onClick routes by view id, and
 * initClicks registers only the holiday-list label.
 */
public class Attendance extends Fragment implements View.OnClickListener {
    
    /**
     * Root view kept across onCreateView calls; while it is non-null, later calls return it as is
     * and skip inflation, view lookups, listener setup and the initial requests.
     */
    private View view;
    private MaterialCalendarView calendarView;
    private TextView tvPresent, tvAbsent, tvHoliday, tvLate, tvClassHeld, tvPercentage, tvPresentDays, tvHolidayList;
    /**
     * Attendance request in flight, written by both getAttendance and getAttendance2; each of them
     * cancels the previous value before replacing it, so a month change cancels a first load or an
     * earlier month still running.
     */
    private AsyncCall attendanceCall;
    /**
     * Holiday request in flight; getHolidays cancels and replaces it on each call, and nothing
     * else in this class touches it.
     */
    private AsyncCall holidayCall;
    
    private DayViewDecorator presentDecorator;
    private DayViewDecorator absentDecorator;
    private DayViewDecorator lateDecorator;
    private DayViewDecorator holidayDecorator;
    private DayViewDecorator weekEndDecorator;
    
    /**
     * The day sets outlive a single response and are reused by every load. All sets are cleared
     * when a successful response arrives, before its arrays are read.
     */
    private final HashSet<CalendarDay> presentSet = new HashSet<>();
    private final HashSet<CalendarDay> absentSet = new HashSet<>();
    private final HashSet<CalendarDay> lateSet = new HashSet<>();
    private final HashSet<CalendarDay> holidaySet = new HashSet<>();
    private final HashSet<CalendarDay> weekEndSet = new HashSet<>();
    private final HashSet<CalendarDay> leaveSet = new HashSet<>();

    /**
     * Set once in onCreateView from Constants.getLastMonthDate(); it is split on "-" into three
     * integers, taken as year, month and day in that order, and used as the calendar's maximum
     * date in both branches of the first attendance response.
     */
    private String lastDateOfMonth = "";
    private Context ctx;
    private Communicator communicator;
    /**
     * The field is final, so getHolidays clears and refills this same list object, and any adapter
     * built from it is notified through notifyDataSetChanged rather than rebuilt.
     */
    private final List<HolidayListModel> holidayListModelArr = new ArrayList<>();
    /**
     * Null until openHolidayDialog first runs, which is why getHolidays checks it before
     * notifying; after that it holds the adapter of the last opened dialog.
     */
    private HolidayListAdapter holidayListAdapter;
    /**
     * Sent only with the first attendance request, read from the "year" argument; without
     * arguments it keeps its initializer. Month-change requests send the calendar's year instead.
     */
    private String year = "";

    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for dialogs, toasts and string lookups in callbacks that run after
        // onCreateView returns.
        this.ctx = context;
        // The cast requires the host to implement Communicator; a host that doesn't fails here
        // with ClassCastException before any view is built.
        communicator = (Communicator) context;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All setup runs only when no view is cached; coming back to this fragment with its view
        // kept reuses it and does not reload attendance or holidays.
        if (view==null){
            view = inflater.inflate(R.layout.fragment_attendance, container, false);
            
            if (getArguments() != null)
                year = getArguments().getString("year");
    
            // initViews must run before initClicks, which registers a listener on tvHolidayList
            // found by initViews, and before the requests, whose callbacks write to the looked-up
            // views.
            initViews(view);
            initClicks();
            // lastDateOfMonth is read only inside response callbacks, which run after this
            // assignment, so setting it here before the requests is enough.
            lastDateOfMonth = Constants.getLastMonthDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so this holds 0 for January through 11 for December.
            Integer month = calendar.get(Calendar.MONTH);

            // The pre-increment inside this log call is what turns the zero-based month into the
            // value sent below: March gives MONTH 2, ++month makes it 3, and "3" is posted.
            // Deleting or moving this log line without keeping the increment would send the
            // previous month's number.
            Log.e("School eDiary","onViewCreated: "+(++month));

            // The first request uses the device's current month with the year from the arguments
            // and the active session code; only this path sets the calendar's minimum and maximum
            // dates.
            getAttendance(String.valueOf(month), Constants.appData.getActiveSessionCode(), year);
            // Holidays are requested once per view creation, for the active session; the dialog
            // later shows whatever this request has stored by the time it is opened.
            getHolidays(Constants.appData.getActiveSessionCode());

            
            calendarView.setHeaderTextAppearance(R.style.calHeaderStyle);
            calendarView.setWeekDayTextAppearance(R.style.calHeaderStyle);
            
            // Each month change in the widget sends a request for that month through
            // getAttendance2, which cancels any attendance request still running, including the
            // initial one.
            calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                    // Month and year come from the CalendarDay now shown, not from the device
                    // clock or the year argument, and are sent as decimal strings.
                    String month = String.valueOf(date.getMonth());
                    String year = String.valueOf(date.getYear());
                    getAttendance2(month, Constants.appData.getActiveSessionCode(), year);
                    Log.e("month",month);
                }
            });

        }
        // These drawer and action-bar calls run on every onCreateView, including when the cached
        // view is reused, so the host's bar is reset for this screen whenever the fragment comes
        // back.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.attendance));
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    }
    
    /**
     * Looks up the calendar and the eight labels in the inflated layout; every later method that
     * writes to these fields relies on this having run first.
     */
    private void initViews(View view){
        calendarView = view.findViewById(R.id.materialCalendar);
    
        tvPresent = view.findViewById(R.id.tvPresent);
        tvAbsent = view.findViewById(R.id.tvAbsent);
        tvHoliday = view.findViewById(R.id.tvHoliday);
        tvLate = view.findViewById(R.id.tvLate);
    
        tvClassHeld = view.findViewById(R.id.tvClassHeld);
        tvPercentage = view.findViewById(R.id.tvPercentage);
        tvPresentDays = view.findViewById(R.id.tvPresentDays);
        tvHolidayList = view.findViewById(R.id.tvHolidayList);

    }
    
    /**
     * Only the holiday-list label gets a click listener, and onClick reacts to that id alone.
     */
    private void initClicks(){
        tvHolidayList.setOnClickListener(Attendance.this);
    }

    /**
     * Empties all six day sets together so that a day listed in the previous response but not in
     * the new one is no longer in any set when the decorators are rebuilt.
     */
    private void clearDaySets(){
        presentSet.clear();
        absentSet.clear();
        lateSet.clear();
        holidaySet.clear();
        weekEndSet.clear();
        leaveSet.clear();
    }
    
    /**
     * Posts month, sid, the fixed mode "mobile" and year as a JSON body to the attendance
     * endpoint, shows a progress dialog while waiting, and on success fills the day sets, counts,
     * decorators, date range and session totals. A JSONException while building the body is only
     * logged, and then no request is sent and no dialog is shown.
     */
    private void getAttendance(String month, String sid, String year){

        try {
            JSONObject postData = new JSONObject();
            postData.put("month", month);
            postData.put("sid", sid);
            postData.put("mode", "mobile");
            postData.put("year", year);

            /*Cancel a running task before starting a new one*/
            if (attendanceCall != null && !attendanceCall.isCancelled()) {
                attendanceCall.cancel(true);
            }

            // The dialog is captured by both callbacks and dismissed in each, so it closes whether
            // the request succeeds or fails.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }

            // The stored auth token and database token are passed to AsyncCall with the POST
            // method and the body built above; the listener receives the outcome.
            attendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", String.valueOf(postData), new AsyncCallListener() {
                @Override
                public void onSuccess(Response postExecuteData) {
                    if(dialog.isShowing())
                        dialog.dismiss();

                    // A null response skips all parsing, leaving labels, sets and calendar as the
                    // previous load left them; the dialog has already been dismissed above.
                    if (postExecuteData != null) {
                        String responseBody = postExecuteData.getResponseBody();

                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // getInt throws JSONException when "error" is missing or not numeric,
                            // sending control to the catch below, which only logs; any value other
                            // than 0 takes the error branch.
                            int errorCode = jsonObject.getInt("error");

                            if (errorCode == 0) {
                                JSONObject attendanceObj = jsonObject.getJSONObject("response");
                                // A reply with error 0 but no "response" object throws before this
                                // line, so the previous day sets survive it.
                                clearDaySets();

                                //Present day
                                JSONArray presentArr = attendanceObj.getJSONArray("present");
                                // The label shows the array length, not the set size: if the
                                // server lists the same day twice, the label says 2 while the set
                                // holds one day.
                                int presensize = presentArr.length();

                                tvPresent.setText(presensize+"");

                                if(presensize != 0){
                                    List<Object> list = new ArrayList<>();
                                    presentSet.clear();
                                    for (int i=0; i<presensize; i++){
                                        list.add(presentArr.get(i));

                                        // Each entry is cast to String and split on "-": the first
                                        // token is the year, the second the month and the third
                                        // the day, passed to CalendarDay.from in that order.
                                        // Tokens past the third are ignored; fewer than three
                                        // throw NoSuchElementException and a non-numeric token
                                        // NumberFormatException, neither of which the
                                        // JSONException handler catches.
                                        StringTokenizer tokenizer = new StringTokenizer((String) presentArr.get(i), "-");

                                        presentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }

                                }


                                //Absent day
                                JSONArray absentArr = attendanceObj.getJSONArray("absent");
                                // Absent, late and holiday days follow the same rules as present
                                // days: the label shows the array length and each entry is parsed
                                // into year, month and day as above.
                                int absentSize = absentArr.length();

                                tvAbsent.setText(absentSize+"");

                                if(absentSize != 0){
                                    List<Object> list = new ArrayList<>();
                                    absentSet.clear();
                                    for (int i=0; i<absentSize; i++){
                                        list.add(absentArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) absentArr.get(i), "-");
                                        absentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }

                                }

                                //Late day
                                JSONArray lateArr = attendanceObj.getJSONArray("late");
                                int lateSize = lateArr.length();
                                
                                tvLate.setText(lateSize+"");
                                
                                if(lateSize != 0){
                                    List<Object> list = new ArrayList<>();
                                    lateSet.clear();
                                    for (int i=0; i<lateSize; i++){
                                        list.add(lateArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) lateArr.get(i), "-");
                                        lateSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                    
                                }

                                //WeekEnd day
                                JSONArray offDayArr = attendanceObj.getJSONArray("offDay");
                                // Off days fill weekEndSet but, unlike the arrays above, get no
                                // count label; they only feed the weekend decorator.
                                int offDaySize = offDayArr.length();

                                if(offDaySize != 0){
                                    List<Object> list = new ArrayList<>();
                                    weekEndSet.clear();
                                    for (int i=0; i<offDaySize; i++){
                                        list.add(offDayArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) offDayArr.get(i), "-");
                                        // These locals shadow the outer year field and the
                                        // enclosing month parameter only inside this loop; the
                                        // token order is the same as for the other arrays.
                                        int year = Integer.parseInt(tokenizer.nextToken());
                                        int month = Integer.parseInt(tokenizer.nextToken());
                                        int day = Integer.parseInt(tokenizer.nextToken());
                                        weekEndSet.add(CalendarDay.from(year, month, day));
                                    }
                                    
                                }

                                //Holiday day
                                JSONArray holidayArr = attendanceObj.getJSONArray("holiday");
                                int holidaySize = holidayArr.length();

                                tvHoliday.setText(holidaySize+"");

                                if(holidaySize != 0){
                                    List<Object> list = new ArrayList<>();
                                    holidaySet.clear();
                                    for (int i=0; i<holidaySize; i++){
                                        list.add(holidayArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) holidayArr.get(i), "-");
                                        holidaySet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }

                                }

                                //Approve leave day
                                JSONArray approvedLeaveArr = attendanceObj.getJSONArray("approved_leave_list");
                                // Approved leave days get no label either; they are drawn only
                                // through the ApproveLeaveDecorators built below.
                                int approvedLeaveSize = approvedLeaveArr.length();

                                if(approvedLeaveSize != 0){
                                    List<Object> list = new ArrayList<>();
                                    leaveSet.clear();

                                    for (int i=0; i<approvedLeaveSize; i++){
                                        list.add(approvedLeaveArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) approvedLeaveArr.get(i), "-");
                                        leaveSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }


                                // Six decorators are built from the refilled sets, one per day
                                // category; the five kept in fields are reassigned on each
                                // success, while the leave decorator exists only as a local.
                                presentDecorator = new PresentDecorators(ctx, presentSet);
                                absentDecorator = new AbsentDecorators(ctx, absentSet);
                                lateDecorator = new LateDecorators(ctx, lateSet);
                                weekEndDecorator = new WeekEndDecorators(ctx, weekEndSet);
                                holidayDecorator = new HolidayDecorators(ctx, holidaySet);
                                ApproveLeaveDecorators approveLeaveDecorator = new ApproveLeaveDecorators(ctx, leaveSet);


                                // Each successful response adds its six decorators to the calendar
                                // with this call.
                                calendarView.addDecorators(presentDecorator, absentDecorator, holidayDecorator, lateDecorator,
                                        weekEndDecorator, approveLeaveDecorator);

                                //set enable date
                                String session_start = attendanceObj.getString("session_start");
                                // session_start is split on "-" the same way as the day entries
                                // and becomes the earliest date the calendar allows.
                                StringTokenizer session_start_token = new StringTokenizer(session_start, "-");

                                String session_end = attendanceObj.getString("session_end");
                                StringTokenizer session_end_token = new StringTokenizer(session_end, "-");

                                // The maximum date comes from lastDateOfMonth, computed on the
                                // device when the view was created, not from the response.
                                StringTokenizer last_month_token = new StringTokenizer(lastDateOfMonth, "-");

                                // Both bounds are set in one edit and applied together by commit,
                                // so the calendar never holds just one of them from this response.
                                calendarView.state().edit()
                                        .setMinimumDate(CalendarDay.from(Integer.parseInt(session_start_token.nextToken()), Integer.parseInt(session_start_token.nextToken()), Integer.parseInt(session_start_token.nextToken())))
                                        .setMaximumDate(CalendarDay.from(Integer.parseInt(last_month_token.nextToken()), Integer.parseInt(last_month_token.nextToken()), Integer.parseInt(last_month_token.nextToken())))
                                        .commit();

                                // Session totals are read as strings and shown verbatim, so the
                                // server's own number formatting reaches the labels unchanged.
                                JSONObject sessionTotalObj = attendanceObj.getJSONObject("session_total");
                                String classesHeld = sessionTotalObj.getString("classes_held");
                                String presentDays = sessionTotalObj.getString("present");
                                String percentage = sessionTotalObj.getString("overall_percent");


                                tvClassHeld.setText(classesHeld);
                                tvPresentDays.setText(presentDays);
                                // %s inserts the server's percentage and %% adds a literal percent
                                // sign, so "85.5" becomes "85.5%"; Locale.ENGLISH keeps the output
                                // independent of the device locale.
                                tvPercentage.setText(String.format(Locale.ENGLISH, "%s%%", percentage));

                            } else {
                                String msg;

                                // Error replies show the server's errmsg when the key exists,
                                // otherwise the generic string resource.
                                if (jsonObject.has("errmsg")) {
                                    msg = jsonObject.getString("errmsg");
                                } else {
                                    msg = ctx.getString(R.string.something_went_wrong);
                                }

                                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();

                                // Even on an error reply the maximum date is set from
                                // lastDateOfMonth, so the calendar gets its upper bound although
                                // no minimum is set.
                                StringTokenizer last_month_token = new StringTokenizer(lastDateOfMonth, "-");
                                calendarView.state().edit().setMaximumDate(CalendarDay.from(Integer.parseInt(last_month_token.nextToken()), Integer.parseInt(last_month_token.nextToken()), Integer.parseInt(last_month_token.nextToken()))).commit();

                            }
                        } catch (JSONException e) {
                            // A malformed body is only logged on this path; no toast is shown,
                            // unlike the month-change path, which also shows one.
                            e.printStackTrace();

                            String msg = "onSuccessJsonEx: " + e.getLocalizedMessage();
                            
                            Log.e("School eDiary", msg);
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {

                    if(dialog.isShowing())
                        dialog.dismiss();

                    // A null failure response only closes the dialog, with no log and no toast.
                    if (response != null){
                        String msg = "onFailure: " + response.toString();

                        Log.e("School eDiary", msg);
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                    }
                }
            });
            // The request starts here with the attendance URL from BackEnd; getAttendance2 posts
            // to the same URL.
            attendanceCall.execute(BackEnd.SP_ATTENDANCE_URL());
            
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "getAttendanceJSonEx: " + e.getLocalizedMessage();
            

            Log.e("School eDiary", msg);
        }
    }


    /**
     * Month-change variant of getAttendance with the same body, dialog, cancellation and day
     * parsing; it differs in leaving the calendar's minimum and maximum dates untouched in both
     * branches and in showing a toast when the response body fails to parse. It is called only
     * from the month-change listener.
     */
    private void getAttendance2(String month, String sid, String year){

        try {
            JSONObject postData = new JSONObject();
            postData.put("month", month);
            postData.put("sid", sid);
            postData.put("mode", "mobile");
            postData.put("year", year);

            /*Cancel a running task before starting a new one*/
            if (attendanceCall != null && !attendanceCall.isCancelled()) {
                attendanceCall.cancel(true);
            }

            // A progress dialog is shown for every month change until that request succeeds or
            // fails.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }

            // Assigning to the shared attendanceCall field means a later call of either attendance
            // method cancels this request.
            attendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", String.valueOf(postData), new AsyncCallListener() {
                @Override
                public void onSuccess(Response postExecuteData) {
                    if(dialog.isShowing())
                        dialog.dismiss();

                    if (postExecuteData != null) {
                        String responseBody = postExecuteData.getResponseBody();

                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            int errorCode = jsonObject.getInt("error");

                            if (errorCode == 0) {
                                JSONObject attendanceObj = jsonObject.getJSONObject("response");
                                // As in the first-load path, sets are cleared only after
                                // "response" is read, so an error reply keeps the previous month's
                                // days.
                                clearDaySets();

                                //Present day
                                JSONArray presentArr = attendanceObj.getJSONArray("present");
                                // The arrays here are parsed exactly as in getAttendance; a change
                                // to the expected date format has to be made in both methods.
                                int presensize = presentArr.length();

                                tvPresent.setText(presensize+"");

                                if(presensize != 0){
                                    List<Object> list = new ArrayList<>();
                                    presentSet.clear();
                                    for (int i=0; i<presensize; i++){
                                        list.add(presentArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) presentArr.get(i), "-");

                                        presentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }

                                }


                                //Absent day
                                JSONArray absentArr = attendanceObj.getJSONArray("absent");
                                int absentSize = absentArr.length();

                                tvAbsent.setText(absentSize+"");

                                if(absentSize != 0){
                                    List<Object> list = new ArrayList<>();
                                    absentSet.clear();
                                    for (int i=0; i<absentSize; i++){
                                        list.add(absentArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) absentArr.get(i), "-");
                                        absentSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }

                                }

                                //Late day
                                JSONArray lateArr = attendanceObj.getJSONArray("late");
                                int lateSize = lateArr.length();

                                tvLate.setText(lateSize+"");

                                if(lateSize != 0){
                                    List<Object> list = new ArrayList<>();
                                    lateSet.clear();
                                    for (int i=0; i<lateSize; i++){
                                        list.add(lateArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) lateArr.get(i), "-");
                                        lateSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }

                                }

                                //WeekEnd day
                                JSONArray offDayArr = attendanceObj.getJSONArray("offDay");
                                int offDaySize = offDayArr.length();

                                if(offDaySize != 0){
                                    List<Object> list = new ArrayList<>();
                                    weekEndSet.clear();
                                    for (int i=0; i<offDaySize; i++){
                                        list.add(offDayArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) offDayArr.get(i), "-");
                                        int year = Integer.parseInt(tokenizer.nextToken());
                                        int month = Integer.parseInt(tokenizer.nextToken());
                                        int day = Integer.parseInt(tokenizer.nextToken());
                                        weekEndSet.add(CalendarDay.from(year, month, day));
                                    }

                                }

                                //Holiday day
                                JSONArray holidayArr = attendanceObj.getJSONArray("holiday");
                                int holidaySize = holidayArr.length();

                                tvHoliday.setText(holidaySize+"");

                                if(holidaySize != 0){
                                    List<Object> list = new ArrayList<>();
                                    holidaySet.clear();
                                    for (int i=0; i<holidaySize; i++){
                                        list.add(holidayArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) holidayArr.get(i), "-");
                                        holidaySet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }

                                }

                                //Approve leave day
                                JSONArray approvedLeaveArr = attendanceObj.getJSONArray("approved_leave_list");
                                int approvedLeaveSize = approvedLeaveArr.length();

                                if(approvedLeaveSize != 0){
                                    List<Object> list = new ArrayList<>();
                                    leaveSet.clear();

                                    for (int i=0; i<approvedLeaveSize; i++){
                                        list.add(approvedLeaveArr.get(i));

                                        StringTokenizer tokenizer = new StringTokenizer((String) approvedLeaveArr.get(i), "-");
                                        leaveSet.add(CalendarDay.from(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken())));
                                    }
                                }


                                presentDecorator = new PresentDecorators(ctx, presentSet);
                                absentDecorator = new AbsentDecorators(ctx, absentSet);
                                lateDecorator = new LateDecorators(ctx, lateSet);
                                weekEndDecorator = new WeekEndDecorators(ctx, weekEndSet);
                                holidayDecorator = new HolidayDecorators(ctx, holidaySet);
                                ApproveLeaveDecorators approveLeaveDecorator = new ApproveLeaveDecorators(ctx, leaveSet);


                                // Each month change adds its own six decorators to the calendar in
                                // the same way as the first load.
                                calendarView.addDecorators(presentDecorator, absentDecorator, holidayDecorator, lateDecorator,
                                        weekEndDecorator, approveLeaveDecorator);

                                // No date-range update comes before or after this; the bounds set
                                // by the first load stay in force while the user moves between
                                // months.
                                JSONObject sessionTotalObj = attendanceObj.getJSONObject("session_total");
                                String classesHeld = sessionTotalObj.getString("classes_held");
                                String presentDays = sessionTotalObj.getString("present");
                                String percentage = sessionTotalObj.getString("overall_percent");


                                tvClassHeld.setText(classesHeld);
                                tvPresentDays.setText(presentDays);
                                tvPercentage.setText(String.format(Locale.ENGLISH, "%s%%", percentage));

                            } else {
                                String msg;

                                if (jsonObject.has("errmsg")) {
                                    msg = jsonObject.getString("errmsg");
                                } else {
                                    msg = ctx.getString(R.string.something_went_wrong);
                                }

                                // No maximum date is set on this error branch, unlike the
                                // first-load path.
                                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            String msg = "onSuccessJsonEx: " + e.getLocalizedMessage();

                            Log.e("School eDiary", msg);
                            // Unlike getAttendance, a parse failure here also tells the user, with
                            // the generic message.
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {

                    if(dialog.isShowing())
                        dialog.dismiss();

                    // As in the first-load path, a null failure response only closes the dialog.
                    if (response != null){
                        String msg = "onFailure: " + response.toString();

                        Log.e("School eDiary", msg);
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();

                    }
                }
            });
            // Posts to the same attendance URL as the first load.
            attendanceCall.execute(BackEnd.SP_ATTENDANCE_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "getAttendanceJSonEx: " + e.getLocalizedMessage();


            Log.e("School eDiary", msg);
        }
    }


    /**
     * Posts the session code to the holiday-list endpoint without a progress dialog, turns each
     * object of the "response" array into a HolidayListModel and stores it in holidayListModelArr,
     * then notifies the dialog's adapter if one exists. A JSONException while building the body is
     * only logged.
     */
    private void getHolidays(String session_code){

        try {
            JSONObject holidayJson = new JSONObject();
            holidayJson.put("session_code", session_code);


            /*Cancel a running task before starting a new one*/
            if (holidayCall != null && !holidayCall.isCancelled()) {
                holidayCall.cancel(true);
            }

            // The log line prints the request body together with the holiday URL.
            Log.e("holidayJson: ",holidayJson.toString() + " Url: "+BackEnd.GET_HOLIDAY_LIST_URL());
            // Same AsyncCall setup as the attendance requests, with the session-code body; the
            // result goes to the listener below.
            holidayCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", String.valueOf(holidayJson), new AsyncCallListener() {
                @Override
                public void onSuccess(Response postExecuteData) {

                    if (postExecuteData != null) {
                        String responseBody = postExecuteData.getResponseBody();

                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            int errorCode = jsonObject.getInt("error");

                            // Any value of "error" other than 0 shows errmsg or the generic
                            // message and leaves the stored list as it was.
                            if (errorCode == 0) {
                                JSONArray holidayListArr = jsonObject.getJSONArray("response");

                                int size = holidayListArr.length();

                                // An empty array keeps the previously stored holidays and only
                                // shows a toast, so an opened dialog still lists the last
                                // non-empty result.
                                if(size != 0 ) {
                                    // Clearing happens only once a non-empty array has arrived; if
                                    // a later entry throws, the list holds just the entries parsed
                                    // before it.
                                    holidayListModelArr.clear();
                                    for (int i = 0; i < size; i++) {
                                        HolidayListModel listModel = new HolidayListModel();

                                        // Each field is read with getString, so a missing key in
                                        // any entry throws JSONException and stops the loop at
                                        // that entry.
                                        listModel.setId(holidayListArr.getJSONObject(i).getString("id"));
                                        listModel.setHolidayName(holidayListArr.getJSONObject(i).getString("holiday_name"));
                                        listModel.setFromDate(holidayListArr.getJSONObject(i).getString("from_date"));
                                        listModel.setToDate(holidayListArr.getJSONObject(i).getString("to_date"));
                                        listModel.setHolidayType(holidayListArr.getJSONObject(i).getString("holiday_type"));
                                        listModel.setNumberOfDays(holidayListArr.getJSONObject(i).getString("number_days"));

                                        holidayListModelArr.add(listModel);
                                    }
                                    // With no dialog opened yet the adapter is null, and the data
                                    // waits in the list for openHolidayDialog.
                                    if (holidayListAdapter != null) {
                                        holidayListAdapter.notifyDataSetChanged();
                                    }

                                }
                                else {
                                    // The message is a fixed English text rather than a string
                                    // resource.
                                    Toast.makeText(ctx, "No holiday found!", Toast.LENGTH_SHORT).show();
                                }


                            } else {
                                String msg;

                                if (jsonObject.has("errmsg")) {
                                    msg = jsonObject.getString("errmsg");
                                } else {
                                    msg = ctx.getString(R.string.something_went_wrong);
                                }

                                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            String msg = "onSuccessJsonEx: " + e.getLocalizedMessage();

                            Log.e("School eDiary", msg);
                            // After a parse failure the adapter is still notified, so an open
                            // dialog shows whatever the list now holds, including entries added
                            // before the failing one.
                            if (holidayListAdapter != null) {
                                holidayListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {

                    // A null failure response is ignored with no log and no toast.
                    if (response != null){
                        String msg = "onFailure: " + response.toString();

                        Log.e("School eDiary", msg);
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                    }
                }
            });
            // Starts the holiday request with the URL from BackEnd.
            holidayCall.execute(BackEnd.GET_HOLIDAY_LIST_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "getHolidayJSonEx: " + e.getLocalizedMessage();

            Log.e("School eDiary", msg);
        }
    }

    /**
     * Reacts only to the holiday-list label, the one view registered in initClicks; clicks on any
     * other view id do nothing.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
    
        if (viewId == R.id.tvHolidayList) {
            openHolidayDialog();
        }
    }


    /**
     * Builds a new dialog and a new HolidayListAdapter on each call, so repeated clicks open
     * separate dialogs, and holidayListAdapter ends up pointing at the latest one.
     */
    private void openHolidayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Inflated with a null parent because the builder places the layout through setView; this
        // local shadows the fragment's view field.
        final View view = getLayoutInflater().inflate(R.layout.dialog_holiday_list, null);
        builder.setView(view);
        // With setCancelable(false) and touch-outside cancelling off, the cancel button's listener
        // is the only dismissal this code provides.
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Views are looked up in the dialog's own layout, not the fragment's root view.
        RecyclerView recyclerView = view.findViewById(R.id.rvHolidayList);
        TextView cancelBtn = view.findViewById(R.id.btCancel);

        // A vertical LinearLayoutManager is required for the RecyclerView to lay out any holiday
        // rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        // The adapter gets the field list itself. A holiday response that arrives while the dialog
        // is open notifies this adapter of the change.
        holidayListAdapter = new HolidayListAdapter(ctx, holidayListModelArr);
        recyclerView.setAdapter(holidayListAdapter);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The isShowing check means a second tap while the dialog is closing does not call
                // dismiss again.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
