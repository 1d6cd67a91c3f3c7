/*
 * Shows one day's periods as a vertical list, taking the day model from the "model" argument that
 * SPTimeTable sets. The list adapter depends on the role: students and parents get the student
 * adapter with the heading row hidden, and every other role gets the class-teacher adapter with
 * the heading shown. The view is built once and kept, so later onCreateView calls return it
 * unchanged.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvCTTimeTableAdapter;
import com.obnomex.schoolediary.Adapters.RvSPTimeTableAdapter;
import com.obnomex.schoolediary.Models.TimeTableModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class SPTimeTablePages extends Fragment {

    private View view;
    private Context context;
    /**
     * Taken from the "model" argument in onCreateView; both list adapters are given its period
     * list.
     */
    private TimeTableModel model;
    private final List<TimeTableModel> list = new ArrayList<>();
    private RecyclerView rvTimeTable;
    private RvSPTimeTableAdapter adapter;
    private LinearLayout headingLayout;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once; later calls reuse the same view and adapter, so arguments set afterwards
        // are not read again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_time_table_pages, container, false);
            if (getArguments() != null) {
                model = (TimeTableModel) getArguments().getSerializable("model");
                Log.e("TAG", "Day Name => " + model.getDay());
            }
            initViews(view);
            initClicks();
            // Same role check, ignoring case, as SPTimeTable; the heading row is shown only with
            // the class-teacher adapter.
            if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                RvSPTimeTableAdapter adapter = new RvSPTimeTableAdapter(model.getSubModelArr());
                rvTimeTable.setLayoutManager(new LinearLayoutManager(context));
                rvTimeTable.setAdapter(adapter);
                headingLayout.setVisibility(View.GONE);
            } else {
                RvCTTimeTableAdapter ctTimeTableAdapter = new RvCTTimeTableAdapter(model.getSubModelArr());
                rvTimeTable.setLayoutManager(new LinearLayoutManager(context));
                rvTimeTable.setAdapter(ctTimeTableAdapter);
                headingLayout.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        rvTimeTable = view.findViewById(R.id.rvTimeTable);
        headingLayout = view.findViewById(R.id.headingLL);
    }

    private void initClicks() {}
}
