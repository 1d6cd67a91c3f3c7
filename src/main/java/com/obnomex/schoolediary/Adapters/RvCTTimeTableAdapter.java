/*
 * Shows time table entries as numbered rows of class-section, subject, start time and end time,
 * taken from the TimeTableSubModel entries in the caller's ArrayList. Rows are inflated from
 * row_ct_time_table, their views are found once in ViewHolder, and they are refilled on every bind
 * with stripes by position.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.TimeTableSubModel;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;

public class RvCTTimeTableAdapter extends RecyclerView.Adapter<RvCTTimeTableAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to it show once the adapter is
     * notified.
     */
    private ArrayList<TimeTableSubModel> modelArr;

    public RvCTTimeTableAdapter(ArrayList<TimeTableSubModel> modelArr) {
        this.modelArr = modelArr;
    }

    @NonNull
    @Override
    public RvCTTimeTableAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ct_time_table, parent, false);
        return new RvCTTimeTableAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RvCTTimeTableAdapter.ViewHolder holder, int position) {

        // Even rows are light gray (240, 240, 240) and odd rows transparent; both are set so a
        // recycled row drops its old stripe.
        if (position%2==0) {
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));
        }

        // The serial number is the 1-based adapter position, not a field of the entry. The first
        // row shows "1", and the numbers shift when entries are inserted or removed.
        holder.tvNo.setText(String.valueOf(position+1));
        holder.tvClassSec.setText(modelArr.get(position).getClassSec());
        holder.tvSub.setText(modelArr.get(position).getSubject());
        holder.tvStartTime.setText(modelArr.get(position).getTimeFrom());
        holder.tvEndTime.setText(modelArr.get(position).getTimeTo());
    }

    @Override
    public int getItemCount() {
        return modelArr.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvNo, tvClassSec, tvSub, tvStartTime, tvEndTime;

        public ViewHolder(View itemView) {
            super(itemView);

            tvNo = itemView.findViewById(R.id.tvNo);
            tvClassSec = itemView.findViewById(R.id.tvClassSec);
            tvSub = itemView.findViewById(R.id.tvSub);
            tvStartTime = itemView.findViewById(R.id.tvStartTime);
            tvEndTime = itemView.findViewById(R.id.tvEndTime);

        }
    }
}
