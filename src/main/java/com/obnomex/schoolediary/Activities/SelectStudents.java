/*
 * Lets the user tick students of one class and returns the list under "StdList", together with the
 * "Position" received on entry. On start, every student's flag is overwritten with the incoming
 * "isChecked" value, and the select-all box mirrors it. Row taps toggle one student's flag, the
 * select-all box sets all of them, and the done button sends the list back to SelectRecipients.
 */
package com.obnomex.schoolediary.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvSelectStudentAdapter;
import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SelectStudents extends AppCompatActivity implements RvSelectStudentAdapter.OnClickHelper,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = "SelectStudents";
    private RecyclerView rvSelectStudents;
    private RvSelectStudentAdapter adapter;
    private CheckBox cbSelectAll;
    private ImageView btFab;

    private List<RecipientsStudentsModel> studentList = new ArrayList<>();

    private JSONArray studentArray;
    private String studentArrayString;
    /**
     * Row index of the class in the caller's list; it is only passed back, never used here.
     */
    private int position = 0;
    private boolean isChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_students);
        initViews();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isChecked = bundle.getBoolean("isChecked");
            position = bundle.getInt("Position");
            studentList = (List<RecipientsStudentsModel>) bundle.get("StdList");
            // These setChecked calls come before initClicks, so they do not run onCheckedChanged.
            if (isChecked) {
                cbSelectAll.setChecked(true);
            }
            else {
                cbSelectAll.setChecked(false);
            }
        }
        // Any per-student choice in the incoming list is replaced by the class-level flag.
        for (int i = 0; i < studentList.size(); i++) {
            if (isChecked) {
                studentList.get(i).setChecked(true);
            } else {
                studentList.get(i).setChecked(false);
            }
        }
        rvSelectStudents.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RvSelectStudentAdapter(studentList, this);
        rvSelectStudents.setAdapter(adapter);
        Log.e("listSize", "" + studentList.size());
        // Listeners are set once the adapter exists
        initClicks();
    }

    private void initViews() {
        rvSelectStudents = (RecyclerView) findViewById(R.id.rvSelectStudents);
        cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);
        btFab = (ImageView) findViewById(R.id.fabDone);
    }

    private void initClicks() {
        cbSelectAll.setOnCheckedChangeListener(this);
        btFab.setOnClickListener(this);
    }

    @Override
    public void onStudentSelected(int position) {
        if (position > -1) {
            studentList.get(position).setChecked(!studentList.get(position).isChecked());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        // For a non-empty list, isAnyItemSelected ends equal to b. The final setChecked then
        // leaves the box unchanged and fires no further callback.
        boolean isAnyItemSelected = false;
        for (int i = 0; i < studentList.size(); i++) {
            studentList.get(i).setChecked(b);
            Log.e(TAG, "onCheckedChanged: " + studentList.get(i).toString());
            if (studentList.get(i).isChecked()) {
                isAnyItemSelected = true;
            }
        }
        adapter.notifyDataSetChanged();
        cbSelectAll.setChecked(isAnyItemSelected);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabDone) {
            createJSON();
        }
    }

    /**
     * Builds no JSON; the returned Position lets the caller update the matching class row.
     */
    private void createJSON() {
        Intent intent = new Intent();
        intent.putExtra("StdList", (Serializable) studentList);
        intent.putExtra("Position", position);
        setResult(RESULT_OK, intent);
        finish();
        // This line still runs, since finish() only schedules the close and returns.
        Log.e(TAG, studentList.toString());
    }
}
