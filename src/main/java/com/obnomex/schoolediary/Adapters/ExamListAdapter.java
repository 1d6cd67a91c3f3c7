/*
 * Shows selectable items as radio buttons, each checked from its model's selected flag and
 * labelled with its exam name. A tap on the row's clickable view reports the position to
 * OnItemClickHelper. The adapter writes no selection state itself, so the caller must update the
 * models and notify the adapter for the checked button to move.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class ExamListAdapter extends RecyclerView.Adapter<ExamListAdapter.Def> {
    private List<SelectItemsModel> examList;
    private OnItemClickHelper helper;

    public ExamListAdapter(List<SelectItemsModel> examList, OnItemClickHelper helper) {
        this.examList = examList;
        this.helper = helper;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dialog_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Def holder, int p) {
        // Checked state comes from the model on every bind, so a recycled row never keeps the
        // previous item's check.
        holder.rbItem.setChecked(examList.get(p).isSelected());
        holder.rbItem.setText(examList.get(p).getExamName());
        holder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it reflects any moves since this
                // row was bound.
                helper.onClickHelper(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return examList.size();
    }

    @Override
    public void onViewRecycled(@NonNull Def holder) {
        super.onViewRecycled(holder);
        // Clears the listener of a recycled row; onBindViewHolder sets a new one.
        holder.v.setOnClickListener(null);
    }

    public class Def extends RecyclerView.ViewHolder {
        View v;
        RadioButton rbItem;

        public Def(@NonNull View itemView) {
            super(itemView);
            rbItem = itemView.findViewById(R.id.rbItem);
            v = itemView.findViewById(R.id.v);
        }
    }

    public interface OnItemClickHelper {

        void onClickHelper(int pos);
    }
}
