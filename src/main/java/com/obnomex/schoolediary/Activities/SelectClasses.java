/*
 * Shows a checklist of classes, marks those whose names appear in the incoming "selectedList"
 * extra, and returns the picked names as a new "selectedList" result. The SelectItemsModel rows
 * from the "list" extra are shared with SelectClassRvAdapter, so row callbacks, the "all" box and
 * the done button all read and write the same selected flags. checkIfAllSelected keeps the "all"
 * box in step with the rows without firing its listener. A real tap on that box rewrites every row
 * through checkAll.
 */
package com.obnomex.schoolediary.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.SelectClassRvAdapter;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectClasses extends AppCompatActivity implements SelectClassRvAdapter.OnItemCheckedHelper, CompoundButton.OnCheckedChangeListener {

    private RecyclerView rv;
    private SelectClassRvAdapter adapter;
    private CheckBox allCb;
    private ImageView doneIv;

    /**
     * Rows shown by the adapter, replaced in onCreate by the "list" extra; each row's selected
     * flag is the only record of the user's choice.
     */
    private List<SelectItemsModel> list = new ArrayList<>();

    /**
     * Classes chosen on entry; rebuilt from the rows when done is tapped and sent back as the
     * result.
     */
    private List<FeedsModel.ClassCode> selectedClassList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_classes);
        allCb = findViewById(R.id.allCb);
        doneIv = findViewById(R.id.fabDone);
        rv = findViewById(R.id.rv);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        list = (List<SelectItemsModel>) getIntent().getSerializableExtra("list");
        selectedClassList = (List<FeedsModel.ClassCode>) getIntent().getSerializableExtra("selectedList");

        // Matches by name only: a row becomes selected if any incoming entry has the same class
        // name, and the inner loop stops at the first hit.
        for (int i = 0; i < list.size(); i++) {
            String className = list.get(i).getName();
            for (int j = 0; j < selectedClassList.size(); j++) {
                if (selectedClassList.get(j).getClassName().equals(className)) {
                    list.get(i).setSelected(true);
                    break;
                }
            }
        }
        // Runs before the adapter is created. This works because checkIfAllSelected detaches the
        // box listener, so checkAll and its adapter call are not reached.
        checkIfAllSelected();

        rv.setAdapter(adapter = new SelectClassRvAdapter(list, this));
        rv.setLayoutManager(new LinearLayoutManager(this));
        allCb.setOnCheckedChangeListener(this);
        doneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each returned ClassCode has only setClassName called on it, taken from the row's
                // name.
                selectedClassList.clear();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isSelected()) {
                        FeedsModel.ClassCode classCode = new FeedsModel.ClassCode();
                        classCode.setClassName(list.get(i).getName());
                        selectedClassList.add(classCode);
                    }
                }

                // With nothing picked, a toast is shown and the screen stays open with no result
                // set.
                if (selectedClassList.size() == 0) {
                    Toast.makeText(SelectClasses.this, R.string.class_not_selected, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("selectedList", (Serializable) selectedClassList);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Reached only from a real tap on the "all" box; it overwrites every row's flag and redraws
     * the whole list.
     */
    private void checkAll(boolean check) {
        for (SelectItemsModel model : list) {
            model.setSelected(check);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemChecked(int position, SelectItemsModel item, boolean checked) {
        // Skips a position of -1, RecyclerView's NO_POSITION value.
        if (position > -1) {
            item.setSelected(checked);
            checkIfAllSelected();
        }
    }

    /**
     * The box ends up checked only when no row is unselected, so an empty list also leaves it
     * checked. Example: with 3 rows and 2 selected it gets false; if the listener stayed attached,
     * that setChecked(false) would run checkAll(false) and clear the 2 selected rows.
     */
    private void checkIfAllSelected() {
        boolean allSelected = true;
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isSelected()) {
                allSelected = false;
                break;
            }
        }
        // Update the "all" box without triggering checkAll()
        allCb.setOnCheckedChangeListener(null);
        allCb.setChecked(allSelected);
        allCb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        checkAll(checked);
    }
}
