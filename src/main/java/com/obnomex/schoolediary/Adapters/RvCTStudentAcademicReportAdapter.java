/*
 * Shows a single student's report as one row per subject, with total, percentage and grade taken
 * from the CTStudentAcademicReportModel items in the caller's list. Rows are inflated from
 * row_ct_student_academic_report, their views are found once in ViewHolder, and they are filled on
 * each bind. The rows have no click callbacks.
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

import com.obnomex.schoolediary.Models.CTStudentAcademicReportModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvCTStudentAcademicReportAdapter extends RecyclerView.Adapter<RvCTStudentAcademicReportAdapter.ViewHolder> {

    private List<CTStudentAcademicReportModel> list;

    public RvCTStudentAcademicReportAdapter(List<CTStudentAcademicReportModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public RvCTStudentAcademicReportAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ct_student_academic_report, parent, false);
        return new RvCTStudentAcademicReportAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RvCTStudentAcademicReportAdapter.ViewHolder holder, int position) {

        // Alternates light gray (240, 240, 240) on even positions with transparent on odd ones. A
        // color is set in both cases because holders are reused.
        if (position%2==0) {
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));
        }

        holder.tvSub.setText(list.get(position).getSubject());
        holder.tvTotal.setText(list.get(position).getTotal());
        // Appends a percent sign to whatever getPercentage returns, so "90" shows as "90%" and
        // null shows as "null%".
        holder.tvPercentage.setText(list.get(position).getPercentage()+"%");
        holder.tvGrade.setText(list.get(position).getGrade());

    }

    @Override
    public int getItemCount() {
        // Reads the list stored by the constructor each time, so items added to the caller's list
        // appear once the caller notifies the adapter.
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvSub, tvTotal, tvPercentage, tvGrade;

        public ViewHolder(View itemView) {
            super(itemView);

            tvSub = itemView.findViewById(R.id.tvSub);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvPercentage = itemView.findViewById(R.id.tvPercentage);
            tvGrade = itemView.findViewById(R.id.tvGrade);

        }
    }
}
