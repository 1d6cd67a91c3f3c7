/*
 * Lets the user choose a notice filter (one date and at most one category) and hands it back to
 * the calling screen as an activity result. onCreate reads the current date and category from the
 * launching intent, shows the date, and fetches the category list from the backend into a grid.
 * Taps on the grid come back through onItemClicked, which keeps selectedCategory in step with the
 * selection flags in the list. Dates travel in and out as yyyy-MM-dd but are shown and picked as
 * dd MMM yyyy, so reads of dateTv go through toSdf and values written to the result go through
 * sdf. Apply and clear both put selectedDate, selectedCategory and a ready-made query fragment
 * into the result, but only apply closes the screen.
 */
package com.obnomex.schoolediary.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.FilterNoticeCategoryRvAdapter;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NbFilter extends AppCompatActivity implements FilterNoticeCategoryRvAdapter.OnItemClickedHelper {

    private static final String TAG = "NbFilter";
    private TextView dateTv;
    private Button clearBtn;
    private Button applyBtn;
    /**
     * Holds the date in yyyy-MM-dd form and is overwritten in onCreate by the "selectedDate"
     * intent extra.
     */
    private String selectedDate = "";
    /**
     * Name of the chosen category, or empty when none is chosen; onSuccess compares it by name to
     * preselect the matching grid item.
     */
    private String selectedCategory = "";
    /**
     * Query-string fragment returned to the caller; it is rebuilt on apply and clear so it always
     * carries both keys, even when their values are empty.
     */
    private String params = "&filter_date=&category=";
    private RecyclerView rv;
    private FilterNoticeCategoryRvAdapter adapter;
    /**
     * Same list instance the adapter draws from; it is changed in place and then followed by
     * notifyDataSetChanged, so it must never be reassigned.
     */
    private final List<ModelForNameAndId> list = new ArrayList<>();
    /**
     * The English locale keeps the MMM month abbreviations in toSdf parseable whatever the device
     * language is.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    /**
     * Kept so that a repeated fetch or onDestroy can cancel a request that is still running.
     */
    private AsyncCall categoryCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_filter);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //get data from intent
        selectedDate = getIntent().getStringExtra("selectedDate");
        selectedCategory = getIntent().getStringExtra("selectedCategory");

        //init views
        dateTv = findViewById(R.id.dateTv);
        clearBtn = findViewById(R.id.clearFilterBtn);
        applyBtn = findViewById(R.id.applyFilterBtn);

        //init recycler view
        rv = findViewById(R.id.catRv);
        // The activity is passed as the click helper, so taps on a category arrive in
        // onItemClicked.
        adapter = new FilterNoticeCategoryRvAdapter(list, NbFilter.this);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new GridLayoutManager(this, 3));

        //set date to views
        try {
            // Converts the incoming wire date to display form; if it does not parse, the field
            // keeps the text it had from the layout.
            dateTv.setText(toSdf.format(sdf.parse(selectedDate)));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "onCreate: ParseException => ", e);
        }

        getAllNoticeCategory();

        dateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true limits the picker to the range from session start to today.
                showDatePicker(dateTv, true);
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilter();
            }
        });

        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter();
            }
        });
    }

    /**
     * Opens a date picker seeded from the date already shown in dateTv, or today if the field is
     * empty or does not parse, and writes the chosen day back in display form. With isForAllUser
     * true the range runs from the session start date to today. With false, the minimum is the
     * session start and the session end replaces the today maximum set just before; if the start
     * date fails to parse, the end is never read and only the today limit stays.
     */
    public void showDatePicker(final TextView textView, boolean isForAllUser) {
        Calendar newCalendar = Calendar.getInstance();
        if (!dateTv.getText().toString().trim().isEmpty()) {
            try {
                newCalendar.setTime(toSdf.parse(dateTv.getText().toString().trim()));
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "showDatePicker: ", e);
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(this,
                R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Only year, month and day are replaced. DatePicker months are zero-based like
                // Calendar.MONTH, so the value is passed through without adjustment.
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, month);
                newDate.set(Calendar.DATE, day);
                textView.setText(toSdf.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Session dates arrive as dd-MM-yyyy, which differs from both formats the activity keeps
        // as fields.
        SimpleDateFormat fromSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Calendar notCal = Calendar.getInstance();

        Log.e(TAG, "showDatePicker: session start date = " + Constants.appData.getSessionStartDate());
        Log.e(TAG, "showDatePicker: session end date = " + Constants.appData.getSessionEndDate());
        if (isForAllUser) {
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            try {
                notCal.setTime(fromSdf.parse(Constants.appData.getSessionStartDate()));
                dialog.getDatePicker().setMinDate(notCal.getTimeInMillis());
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "showDatePicker: ", e);
            }
        } else {
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            try {
                notCal.setTime(fromSdf.parse(Constants.appData.getSessionStartDate()));
                dialog.getDatePicker().setMinDate(notCal.getTimeInMillis());
                notCal.setTime(fromSdf.parse(Constants.appData.getSessionEndDate()));
                dialog.getDatePicker().setMaxDate(notCal.getTimeInMillis());
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "showDatePicker: ", e);
            }
        }

        // Avoids showing a dialog for a window that is already being torn down.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Needs a date or a category, otherwise it shows a toast and stays open. It turns the
     * displayed date back into yyyy-MM-dd, builds params as "&filter_date=" plus the date and
     * "&category=" plus the name, and returns them with the raw values before closing.
     */
    private void applyFilter() {
        if (dateTv.getText().toString().trim().isEmpty() && selectedCategory.isEmpty()) {
            Toast.makeText(this, R.string.error_nb_apply_filter_nothing_selected, Toast.LENGTH_LONG).show();
            return;
        }

        String date = dateTv.getText().toString().trim();
        try {
            selectedDate = sdf.format(toSdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "applyFilter: ", e);
        }

        params = "&filter_date=" + selectedDate
                + "&category=" + selectedCategory;

        // The launching intent itself is reused as result data, so any other extras it carried go
        // back to the caller too.
        setResult(RESULT_OK, getIntent().putExtra("params", params)
                .putExtra("selectedDate", selectedDate)
                .putExtra("selectedCategory", selectedCategory));

        finish();
    }

    /**
     * Empties the date and category, unselects every grid item and sets an OK result with empty
     * values, so params becomes "&filter_date=&category=". The screen stays open, so the user can
     * pick again or press back, and back keeps this cleared result.
     */
    private void clearFilter() {
        selectedDate = "";
        selectedCategory = "";
        params = "&filter_date=" + selectedDate
                + "&category=" + selectedCategory;
        // An empty field is what applyFilter treats as no date chosen.
        dateTv.setText(null);

        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(false);
        }
        adapter.notifyDataSetChanged();

        params = "&filter_date=" + selectedDate
                + "&category=" + selectedCategory;

        setResult(RESULT_OK, getIntent().putExtra("params", params)
                .putExtra("selectedDate", selectedDate)
                .putExtra("selectedCategory", selectedCategory));
    }

    /**
     * Runs only when the device is online; offline it does nothing and the grid stays empty. It
     * cancels any earlier request, shows a progress dialog and POSTs an empty body to the category
     * endpoint.
     */
    private void getAllNoticeCategory() {
        if (Constants.isOnline(this)) {
            if (categoryCall != null && !categoryCall.isCancelled()) {
                categoryCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(this, "");

            if (!isFinishing()) {
                dialog.show();
            }

            categoryCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    "",
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            try {
                                JSONObject object = new JSONObject(response.getResponseBody());
                                // An error value of 0 means success with a "response" array whose
                                // objects carry a "name". The list is rebuilt from it, and the
                                // entry matching selectedCategory is flagged so the filter passed
                                // in shows as chosen.
                                if (object.getInt("error") == 0) {
                                    JSONArray array = object.getJSONArray("response");

                                    list.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        ModelForNameAndId category = new ModelForNameAndId();
                                        category.setName(array.getJSONObject(i).getString("name"));
                                        if (selectedCategory.equals(category.getName())) {
                                            category.setSelected(true);
                                        }
                                        list.add(category);
                                    }
                                } else {
                                    // Uses the server's errmsg when there is one, otherwise a
                                    // generic message; the list keeps its previous contents.
                                    Toast.makeText(NbFilter.this,
                                            object.has("errmsg")
                                                    ? object.getString("errmsg")
                                                    : getString(R.string.something_went_wrong),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }

                                // Runs on both branches, so the grid is redrawn even when the
                                // server reported an error.
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                                Toast.makeText(NbFilter.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // A null failure response only dismisses the dialog, with no message.
                            if (response != null) {
                                Log.e(TAG, "onFailure: " + response.toString());
                                Toast.makeText(NbFilter.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // waiting in AsyncTask's default serial queue.
            categoryCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_ALL_NOTICE_CATEGORY());
        }
    }

    /**
     * Keeps at most one category selected and toggles the tapped one. Negative positions such as
     * -1 are ignored. Example: items A, B, C with B selected; tapping C clears B and selects C, so
     * selectedCategory becomes C; tapping C again unselects it and sets selectedCategory to "".
     */
    @Override
    public void onItemClicked(int position) {
        if (position > -1) {
            for (int i = 0; i < list.size(); i++) {
                if (i != position) {
                    list.get(i).setSelected(false);
                }
            }
            list.get(position).setSelected(!list.get(position).isSelected());
            adapter.notifyDataSetChanged();

            selectedCategory = list.get(position).isSelected() ? list.get(position).getName() : "";
        }
    }

    @Override
    protected void onDestroy() {
        // Asks a fetch that is still running to stop before the activity goes away.
        if (categoryCall != null && !categoryCall.isCancelled()) {
            categoryCall.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result here, so the last result set by clearFilter, if any, is
        // what the caller receives.
        finish();
    }
}
