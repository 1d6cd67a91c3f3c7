/*
 * Shows one row per subject of an academic report in a RecyclerView, filling written, oral and
 * total values from each AcademicReportsModel on rows striped by position. The constructor keeps
 * the caller's list and a report type string. onCreateViewHolder inflates row_academic_reports,
 * ViewHolder looks up its views once, and onBindViewHolder reuses them on every bind. The report
 * type decides whether the oral and total sections are shown, so one row layout serves two report
 * layouts.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.AcademicReportsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvAcademicReportsAdapter extends RecyclerView.Adapter<RvAcademicReportsAdapter.ViewHolder> {

    private List<AcademicReportsModel> list;
    /**
     * Compared case-insensitively in onBindViewHolder: "2" hides the oral and total sections and
     * "1" shows them. It must not be null, since equalsIgnoreCase is called on it.
     */
    private String reportViewType;

    public RvAcademicReportsAdapter(List<AcademicReportsModel> list, String reportViewType) {
        this.list = list;
        this.reportViewType = reportViewType;
    }

    @NonNull
    @Override
    public RvAcademicReportsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_academic_reports, parent, false);
        return new RvAcademicReportsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RvAcademicReportsAdapter.ViewHolder holder, int position) {
        // Both branches set a color so a recycled row never keeps the stripe of its former
        // position: positions 0, 2 and 4 get light gray (240, 240, 240), while 1, 3 and 5 get
        // transparent.
        if (position%2==0) {
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));
        }

        holder.tvSubject.setText(list.get(position).getSubject());
        holder.tvWFm.setText(list.get(position).getWrittenFM());
        holder.tvWMo.setText(list.get(position).getWrittenMO());
        holder.tvOFm.setText(list.get(position).getOralFM());
        holder.tvOMo.setText(list.get(position).getOralMO());
        holder.tvTFm.setText(list.get(position).getTotalFM());
        holder.tvTMo.setText(list.get(position).getTotalMO());

        // Any other type string touches neither section, so the row keeps the visibility its
        // layout or an earlier bind gave it.
        if(reportViewType.equalsIgnoreCase("2")){

            holder.rowLayoutOral.setVisibility(View.GONE);
            holder.rowLayoutTotal.setVisibility(View.GONE);

        } else if (reportViewType.equalsIgnoreCase("1")){

            holder.rowLayoutOral.setVisibility(View.VISIBLE);
            holder.rowLayoutTotal.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rowLayoutWritten, rowLayoutOral, rowLayoutTotal;
        TextView tvWMo,tvWFm, tvOMo, tvOFm, tvTMo, tvTFm, tvSubject;

        public ViewHolder(View itemView) {
            super(itemView);

            rowLayoutWritten = itemView.findViewById(R.id.rowLayoutWritten);
            rowLayoutOral = itemView.findViewById(R.id.rowLayoutOral);
            rowLayoutTotal = itemView.findViewById(R.id.rowLayoutTotal);
            tvWMo = itemView.findViewById(R.id.tvWMo);
            tvWFm = itemView.findViewById(R.id.tvWFm);
            tvOMo = itemView.findViewById(R.id.tvOMo);
            tvOFm = itemView.findViewById(R.id.tvOFm);
            tvTMo = itemView.findViewById(R.id.tvTMo);
            tvTFm = itemView.findViewById(R.id.tvTFm);
            tvSubject = itemView.findViewById(R.id.tvSubject);

        }
    }
}
