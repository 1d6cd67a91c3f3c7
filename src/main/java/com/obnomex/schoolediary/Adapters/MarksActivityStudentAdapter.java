/*
 * Lists students by roll number, ID and name from CTAcademicReportsModel entries, and forwards
 * taps on each row's edit icon to an OnClickHelper with that row's position. Rows are inflated
 * with the context given to the constructor, not the parent's.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.CTAcademicReportsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class MarksActivityStudentAdapter extends RecyclerView.Adapter<MarksActivityStudentAdapter.ViewHolder> {

    private List<CTAcademicReportsModel> list;
    private Context ctx;
    private OnClickHelper helper;

    public MarksActivityStudentAdapter(Context ctx, List<CTAcademicReportsModel> list, OnClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View v = inflater.inflate(R.layout.row_marks_activity_student_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every field is read from the model at this position on each bind; the holder caches only
        // views.
        holder.tvRoll.setText(list.get(position).getStdRoll());
        holder.tvId.setText(list.get(position).getStdId());
        holder.tvName.setText(list.get(position).getStdName());

        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the icon is tapped, not at bind, so it follows later
                // moves; it can be RecyclerView.NO_POSITION while the row is being removed.
                helper.onStduentClick(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRoll, tvId, tvName;
        ImageView ivEdit;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRoll = itemView.findViewById(R.id.tvRoll);
            tvId = itemView.findViewById(R.id.tvId);
            tvName = itemView.findViewById(R.id.tvName);
            ivEdit = itemView.findViewById(R.id.ivEdit);
        }
    }

    /**
     * Single callback, fired only by the edit icon and not by taps elsewhere on the row.
     */
    public interface OnClickHelper {
        void onStduentClick(int position);
    }


}
