/*
 * Lets the user tick students from a list passed in under the "stdList" extra, then returns that
 * list with each entry's checked flag updated as the "StdList" result. Row taps arrive through
 * onStudentSelected, the select-all box rewrites every entry's flag, and the done button sends the
 * list back with RESULT_OK and closes the screen.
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

import com.obnomex.schoolediary.Adapters.RvShowStudentAdapter;
import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShowStudents1 extends AppCompatActivity implements RvShowStudentAdapter.OnClickHelper,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private RecyclerView rvStdList;
    private CheckBox cbSelectAll;
    private ImageView btFab;

    private String className = "";
    private List<RecipientsStudentsModel> studentList = new ArrayList<>();
    private List<RecipientsStudentsModel> selectedList = new ArrayList<>();
    private AsyncCall stdListCall;

    RvShowStudentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_students1);

        // getSerializableExtra returns null when the extra is missing, and in that case the empty
        // list set at declaration is replaced by null.
        if (getIntent() != null)
            studentList = (List<RecipientsStudentsModel>) getIntent().getSerializableExtra("stdList");

        initViews();
        initClicks();
        // The activity is passed both as the context and as the OnClickHelper that receives row
        // taps.
        adapter = new RvShowStudentAdapter(this, studentList, this);
        rvStdList.setAdapter(adapter);
        rvStdList.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initViews() {
        rvStdList = findViewById(R.id.rvStdList);
        cbSelectAll = findViewById(R.id.cbSelectAll);
        btFab = findViewById(R.id.fabDone);

    }

    private void initClicks() {
        btFab.setOnClickListener(this);
        cbSelectAll.setOnCheckedChangeListener(this);
    }

    @Override
    public void onStudentSelected(int pos) {
        if (pos > -1) {
            studentList.get(pos).setChecked(!studentList.get(pos).isChecked());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabDone:
                createJSON();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int count = 0;

        for (int i = 0; i < studentList.size(); i++) {
            studentList.get(i).setChecked(b);
            Log.e("TAG", "onCheckedChanged: " + studentList.get(i).toString());
            if (studentList.get(i).isChecked()) count++;
        }

        adapter.notifyDataSetChanged();
        cbSelectAll.setChecked(count == studentList.size());
    }

    private void createJSON() {
        // The whole list is returned, not only the checked entries. The caller reads each entry's
        // flag under "StdList", spelled with a capital S, unlike the incoming "stdList".
        Intent intent = new Intent();
        intent.putExtra("StdList", (Serializable) studentList);
        setResult(RESULT_OK, intent);
        finish();
        Log.e("School eDiary", studentList.toString());
    }


}
