/*
 * Lists classes from the "RecipientList" extra with a three-state mark (checked, semi-checked,
 * unchecked) and returns the whole edited list as "ClassList". Toggling a row's box sets the class
 * and all its students at once. Tapping a row POSTs its class and section to the backend, turns
 * the "response" array into students and opens SelectStudents with request code 2. When
 * SelectStudents replies, onActivityResult stores the returned students on that class and derives
 * the class's state from how many are checked. The select-all box writes the checked flag of every
 * class and student.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvSelectRecipientsAdapter;
import com.obnomex.schoolediary.Models.RecipientsClassModel;
import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectRecipients extends AppCompatActivity implements RvSelectRecipientsAdapter.OnClickHelper, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = "SelectRecipients";
    private RecyclerView rvSelectClass;
    private RvSelectRecipientsAdapter adapter;
    private CheckBox cbSelectAll;
    private ImageView btFab;

    /**
     * Shared with the adapter and edited in place by every handler; each class holds its students
     * through getList and setList.
     */
    private List<RecipientsClassModel> classList = new ArrayList<>();
    /**
     * Holds the last student list returned by SelectStudents, which becomes the class's own list
     * in onActivityResult.
     */
    private List<RecipientsStudentsModel> studentList = new ArrayList<>();

    private final JSONArray studentArray = new JSONArray();
    private AsyncCall stdListCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_recipients);
        initViews();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            classList = (List<RecipientsClassModel>) b.getSerializable("RecipientList");
        }
        adapter = new RvSelectRecipientsAdapter(classList, this);
        rvSelectClass.setLayoutManager(new LinearLayoutManager(this));
        rvSelectClass.setAdapter(adapter);
        initClicks();
    }

    private void initViews() {
        rvSelectClass = (RecyclerView) findViewById(R.id.rvSelectClass);
        cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);
        btFab = (ImageView) findViewById(R.id.fabDone);
    }

    private void initClicks() {
        btFab.setOnClickListener(this);
        cbSelectAll.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClassCheckedChanged(final int position) {
        // Rows with a blank name cannot be toggled. Toggling flips the class flag, clears the
        // partial state and sets each student's own flag to the class's new state.
        if (position > -1 && !classList.get(position).getName().equalsIgnoreCase("")) {
            // unChecked is kept as the inverse of checked, so after a toggle exactly one of the
            // three flags is set.
            classList.get(position).setChecked(!classList.get(position).isChecked());
            classList.get(position).setSemiChecked(false);
            classList.get(position).setUnChecked(!classList.get(position).isChecked());
            for (int i = 0; i < classList.get(position).getList().size(); i++) {
                classList.get(position).getList().get(i).setChecked(classList.get(position).isChecked());
            }
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onItemClicked(final int position) {
        // Rows with a blank name are not fetched; a tap on any other row loads that class's
        // students.
        if (!classList.get(position).getName().equalsIgnoreCase("")) {
            getStudentsList(position);
        }
    }

    private void getStudentsList(final int position) {
        // When offline nothing happens and no message is shown.
        if (Constants.isOnline(this)) {
            // Cancels an in-flight request so that only the most recently tapped class can open
            // SelectStudents.
            if (stdListCall != null && !stdListCall.isCancelled()) stdListCall.cancel(true);
            JSONObject jsonObject = new JSONObject();
            try {
                // Class names have the form "<class> - <section>"
                String name = classList.get(position).getName();
                // Splitting on the last hyphen lets the class part contain hyphens. Example: "10 -
                // A" gives index 3, so sclass is "10" and sections is "A"; "Pre-KG - B" gives
                // sclass "Pre-KG".
                int sectionIndex = name.lastIndexOf("-");
                jsonObject.put("sid", Constants.appData.getActiveSessionCode())
                        .put("sclass", name.substring(0, sectionIndex).trim())
                        .put("sections", name.substring(sectionIndex + 1).trim());
                // The dialog is shown only while the activity is not finishing, and both callbacks
                // dismiss it first.
                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing() && dialog != null) dialog.show();
                stdListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", jsonObject.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (dialog != null) dialog.dismiss();
                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody);
                                    List<RecipientsStudentsModel> stdList = new ArrayList<>();
                                    final JSONArray responseArray = jsonObject.getJSONArray("response");
                                    final int responseArrayLength = responseArray.length();
                                    for (int i = 0; i < responseArrayLength; i++) {
                                        JSONObject student = responseArray.getJSONObject(i);
                                        RecipientsStudentsModel studentItem = new RecipientsStudentsModel();
                                        // Every fetched student starts unchecked; SelectStudents
                                        // then sets each flag from the class's isChecked extra.
                                        studentItem.setChecked(false);
                                        studentItem.setId(student.getString("student_class_id"));
                                        studentItem.setName(student.getString("student_name"));
                                        stdList.add(studentItem);
                                    }
                                    // Request code 2 ties the reply to onActivityResult, and
                                    // Position tells it which class row to update.
                                    if (stdList.size() > 0) {
                                        startActivityForResult(new Intent(SelectRecipients.this, SelectStudents.class).putExtra("StdList", (Serializable) stdList).putExtra("Position", position).putExtra("isChecked", classList.get(position).isChecked()), 2);
                                    } else {
                                        Toast.makeText(SelectRecipients.this, "No Student data found!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A missing key or a "response" that is not an array lands
                                    // here and shows a generic error.
                                    e.printStackTrace();
                                    Log.e("School eDiary", "stdListCall JSONException = " + e.getLocalizedMessage());
                                    Toast.makeText(SelectRecipients.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                if (dialog != null) dialog.dismiss();
                                Log.e("School eDiary", response.toString());
                                Toast.makeText(SelectRecipients.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        });
                // The JSON built above is the request body; the AsyncCall constructor arguments
                // carry the auth and db tokens.
                stdListCall.execute(BackEnd.GET_ALL_STUDENT_BY_CLASS_SECTION_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", e.getLocalizedMessage());
                Toast.makeText(SelectRecipients.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        // Only the checked flag is written here; the semi-checked and unchecked flags keep their
        // values, and every row is redrawn.
        for (int i = 0; i < classList.size(); i++) {
            classList.get(i).setChecked(b);
            for (int j = 0; j < classList.get(i).getList().size(); j++) {
                classList.get(i).getList().get(j).setChecked(b);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabDone) {
            createJSON();
        }
    }

    /**
     * Builds no JSON: it returns the edited class list, including each class's student list, under
     * "ClassList" and closes.
     */
    private void createJSON() {
        Intent intent = new Intent();
        intent.putExtra("ClassList", (Serializable) classList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only replies from SelectStudents (code 2) with data are handled, so a cancelled or
        // back-pressed reply changes nothing.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            int checkCount = 0;
            Bundle b = data.getExtras();
            if (b != null) {
                // getInt returns 0 when "Position" is absent, which would update the first class.
                int position = b.getInt("Position");
                studentList = (List<RecipientsStudentsModel>) b.getSerializable("StdList");
                Log.e(TAG, "onActivityResult stdList size : " + studentList.size());
                for (int i = 0; i < studentList.size(); i++) {
                    if (studentList.get(i).isChecked()) {
                        checkCount++;
                    }
                }
                // Class is checked, semi-checked or unchecked depending on how many students were picked
                RecipientsClassModel recipientsClassModel = classList.get(position);
                recipientsClassModel.setList(studentList);
                // Example with 5 students: 5 checked gives checked, 2 gives semi-checked, 0 gives
                // unchecked. An empty list takes this first branch, since 0 equals its size.
                if (checkCount == studentList.size()) {
                    recipientsClassModel.setChecked(true);
                    recipientsClassModel.setUnChecked(false);
                    recipientsClassModel.setSemiChecked(false);
                } else if (checkCount > 0 && checkCount < studentList.size()) {
                    recipientsClassModel.setChecked(false);
                    recipientsClassModel.setUnChecked(false);
                    recipientsClassModel.setSemiChecked(true);
                } else {
                    recipientsClassModel.setChecked(false);
                    recipientsClassModel.setUnChecked(true);
                    recipientsClassModel.setSemiChecked(false);
                }
                classList.set(position, recipientsClassModel);
                Log.e(TAG, "onActivityResult: " + classList.get(position));
                // Only this row is redrawn.
                adapter.notifyItemChanged(position);

            } else {
                Toast.makeText(this, "No classList found", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
