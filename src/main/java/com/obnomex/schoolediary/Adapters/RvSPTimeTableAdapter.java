/*
 * Lists the periods of a timetable in a RecyclerView, one row per TimeTableSubModel, with a
 * 1-based period number, subject, teacher and start and end times. Rows alternate between light
 * grey and transparent backgrounds, and an entry with an empty subject has its layoutRow hidden.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.TimeTableSubModel;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;

public class RvSPTimeTableAdapter extends RecyclerView.Adapter<RvSPTimeTableAdapter.ViewHolder> {
    private final ArrayList<TimeTableSubModel> subModelArr;
    Context ctx;


    public RvSPTimeTableAdapter(ArrayList<TimeTableSubModel> subModelArr) {
        this.subModelArr = subModelArr;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCount;
        TextView tvSubejct;
        TextView tvTeacher;
        TextView tvStartTime;
        TextView tvEndTime;
        RelativeLayout layoutRow;

        public ViewHolder(View v) {
            super(v);
            tvCount = (TextView) v.findViewById(R.id.tvCount);
            tvSubejct = (TextView) v.findViewById(R.id.tvSubject);
            tvTeacher = (TextView) v.findViewById(R.id.tvTeacher);
            tvStartTime = (TextView) v.findViewById(R.id.tvStartTime);
            tvEndTime = (TextView) v.findViewById(R.id.tvEndTime);
            layoutRow = (RelativeLayout) v.findViewById(R.id.layoutRow);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // ctx holds the context of the parent passed to the latest onCreateViewHolder call.
        ctx = viewGroup.getContext();
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_sp_time_table, viewGroup, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Background follows position parity: even positions get rgb(240,240,240) and odd ones
        // transparent, so the rows numbered 1 and 3 are grey.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));
        }
        // The number shown is position plus one, so the first row reads 1; rows hidden below still
        // take a number.
        holder.tvCount.setText(String.valueOf(position + 1));
        holder.tvSubejct.setText(subModelArr.get(position).getSubject());
        holder.tvTeacher.setText(subModelArr.get(position).getTeacher());
        holder.tvStartTime.setText(subModelArr.get(position).getTimeFrom());
        holder.tvEndTime.setText(subModelArr.get(position).getTimeTo());
        // An empty subject hides layoutRow but keeps the item in the count, and the VISIBLE branch
        // restores it when a recycled holder gets an entry with a subject.
        if(subModelArr.get(position).getSubject().equalsIgnoreCase("")){
            holder.layoutRow.setVisibility(View.GONE);
        }else {
            holder.layoutRow.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {

        return subModelArr.size();
    }
}
