/*
 * Shows a list of eight blank TimeTableSubModel rows in a RecyclerView; it fetches no data and
 * handles no clicks. The rows are rebuilt on every onViewCreated. The host activity is cast to
 * Communicator on attach, but the fragment does not call it.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvCTTimeTableAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.TimeTableSubModel;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;

public class DrawerCTTimeTablePage extends Fragment {

    private Context context;
    private Communicator communicator;
    private RecyclerView rvCtTimeTable;
    private ArrayList<TimeTableSubModel> modelArr = new ArrayList<>();
    private RvCTTimeTableAdapter adapter;

    public DrawerCTTimeTablePage() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host does not implement Communicator.
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drawer_cttime_table_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initClicks();
        // The list field outlives the view, so it is cleared before refilling; otherwise each
        // return from the back stack would add eight more rows (8, then 16, and so on).
        modelArr.clear();
        for (int i=0;i<8;i++)
            modelArr.add(new TimeTableSubModel());
        rvCtTimeTable.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RvCTTimeTableAdapter(modelArr);
        rvCtTimeTable.setAdapter(adapter);
    }

    private void initViews(View v) {
        rvCtTimeTable = v.findViewById(R.id.rvDrawerCtTimetable);
    }

    private void initClicks(){
    }
}
