/*
 * Lists the students of a class report with roll, name, total marks and percentage, on rows
 * striped by position. Each bound row gets a click listener that waits 240 ms and then passes the
 * row's adapter position to the caller's OnClickHelper, which decides what the tap does.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.CTAcademicReportsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvCTAcademicReportsAdapter extends RecyclerView.Adapter<RvCTAcademicReportsAdapter.ViewHolder> {

    public interface OnClickHelper {
        void onItemClicked(int position);
    }

    private OnClickHelper helper;
    private List<CTAcademicReportsModel> list;

    public RvCTAcademicReportsAdapter(List<CTAcademicReportsModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public RvCTAcademicReportsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ct_academic_reports, parent, false);
        return new RvCTAcademicReportsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final @NonNull RvCTAcademicReportsAdapter.ViewHolder viewHolder, int position) {

        // Even positions are light gray (240, 240, 240) and odd ones transparent; setting both
        // keeps a recycled row from showing a stale stripe.
        if (position%2==0) {
            viewHolder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        } else {
            viewHolder.itemView.setBackgroundColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.transparent, null));
        }

        viewHolder.tvRoll.setText(list.get(position).getStdRoll());
        viewHolder.tvName.setText(list.get(position).getStdName());
        viewHolder.tvTotalMarks.setText(list.get(position).getTotalMarks());
        // The percentage gets a "%" suffix, so "72.5" becomes "72.5%"; a null value would show as
        // "null%".
        viewHolder.tvPercentage.setText(list.get(position).getPercentage()+"%");

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Handler is bound to the Looper of the UI thread, where click listeners run,
                // so the callback is posted back there 240 ms after the tap. The position is read
                // only when the callback fires, so a row removed in between gives
                // RecyclerView.NO_POSITION (-1).
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        helper.onItemClicked(viewHolder.getAdapterPosition());

                    }
                }, 240);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvRoll, tvName, tvTotalMarks, tvPercentage;

        public ViewHolder(View itemView) {
            super(itemView);

            tvRoll = itemView.findViewById(R.id.tvRoll);
            tvName = itemView.findViewById(R.id.tvName);
            tvTotalMarks = itemView.findViewById(R.id.tvTotalMarks);
            tvPercentage = itemView.findViewById(R.id.tvPercentage);

        }
    }
}
