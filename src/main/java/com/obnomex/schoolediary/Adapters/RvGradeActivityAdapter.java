/*
 * Shows graded activity groups. Each row displays an ActivityModel heading and nests a vertical
 * RvSubGradeActivityAdapter list of that activity's items. The same gradeList is passed to every
 * nested adapter, so all groups share one set of grade options held by the caller.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.ActivityModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvGradeActivityAdapter extends RecyclerView.Adapter<RvGradeActivityAdapter.ViewHolder> {

    private Context ctx;
    private List<ActivityModel> list;
    /**
     * Shared by reference with every nested adapter created in onBindViewHolder, and never changed
     * here.
     */
    private List<SelectItemsModel> gradeList;

    public RvGradeActivityAdapter(Context ctx, List<ActivityModel> list, List<SelectItemsModel> gradeList) {
        this.ctx = ctx;
        this.list = list;
        this.gradeList = gradeList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.row_activity_grade, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvTitle.setText(list.get(position).getHeading());
        // A new nested adapter and layout manager are set on each bind. This replaces whatever the
        // recycled holder showed before, so no per-row state carries over between headings.
        RvSubGradeActivityAdapter adapter = new RvSubGradeActivityAdapter(ctx, list.get(position).getList(), gradeList);
        holder.rvSubGrade.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(ctx);
        holder.rvSubGrade.setLayoutManager(manager);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the heading text and the nested list, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        RecyclerView rvSubGrade;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            rvSubGrade = (RecyclerView) itemView.findViewById(R.id.rvSubGrade);
        }
    }

}
