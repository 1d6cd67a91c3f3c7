/*
 * Lists students as striped rows, each with a name and a checkbox, and reports checkbox taps back
 * by adapter position. On bind, the checkbox is set from each RecipientsStudentsModel. A tap
 * toggles the checkbox on screen at once, but the model changes only if the caller's
 * onStudentSelected updates it. Checkbox and model therefore match again only after that callback
 * and a later rebind.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvSelectStudentAdapter extends RecyclerView.Adapter<RvSelectStudentAdapter.ViewHolder>  {

    private List<RecipientsStudentsModel> list;
    private OnClickHelper helper;

    public RvSelectStudentAdapter(List<RecipientsStudentsModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_students, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {

        // Same striping as the other lists: even positions are light grey and odd ones
        // transparent, so position 3 is transparent.
        if (i%2 == 0)
            viewHolder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        else
            viewHolder.itemView.setBackgroundColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.transparent, null));



        viewHolder.tvSelectStudentName.setText(list.get(i).getName());

        // Both branches set the checkbox explicitly, so a recycled holder does not carry the
        // previous student's state.
        if (list.get(i).isChecked()) {
            viewHolder.cbSelectStudents.setChecked(true);
        } else {
            viewHolder.cbSelectStudents.setChecked(false);
        }

        // This is a click listener, not a checked-change listener, so the setChecked calls during
        // bind never fire it. Only a user tap reaches onStudentSelected.
        viewHolder.cbSelectStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time so the index still matches the list after inserts or
                // removals. It is NO_POSITION (-1) if the row is on its way out.
                int pos = viewHolder.getAdapterPosition();
                helper.onStudentSelected(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull RvSelectStudentAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears any checked-change listener on the checkbox when the holder goes back to the
        // pool.
        holder.cbSelectStudents.setOnCheckedChangeListener(null);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        CheckBox cbSelectStudents;
        TextView tvSelectStudentName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cbSelectStudents = itemView.findViewById(R.id.cbSelectStudent);
            tvSelectStudentName = itemView.findViewById(R.id.tvSelectStudentName);
        }
    }

    public interface OnClickHelper {
        void onStudentSelected(int position);
    }
}
