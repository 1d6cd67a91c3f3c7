/*
 * Lists grade entries as radio buttons whose checked state mirrors each model's selected flag, and
 * forwards taps on the row view v to a callback by position. The adapter never changes the flags
 * itself. The callback's owner must update the models and refresh the adapter for the check to
 * move to another row.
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

public class GradeSelectionAdapter extends RecyclerView.Adapter<GradeSelectionAdapter.ViewHolder> {

    private List<SelectItemsModel> list;
    private OnItemClickHelper helper;
    private String gName = "";

    public GradeSelectionAdapter(List<SelectItemsModel> list, String name,OnItemClickHelper helper) {
        this.list = list;
        this.helper = helper;
        gName = name;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_dialog_select,parent,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The checked state is set on every bind, so a reused row drops the check of the item it
        // showed before.
        holder.rbItem.setChecked(list.get(position).isSelected());
        holder.rbItem.setText(list.get(position).getGradeName());

        // A new listener replaces the old one on each bind. The position is read at click time, so
        // it follows items that have moved in the list.
        holder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.onClickHelper(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public  class ViewHolder extends RecyclerView.ViewHolder{

        RadioButton rbItem;
        View v;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rbItem = itemView.findViewById(R.id.rbItem);
            v = itemView.findViewById(R.id.v);
        }
    }

    /**
     * Single callback for row taps; it receives the adapter position read when the click happened.
     */
    public interface OnItemClickHelper{
        void onClickHelper(int p);
    }
}
