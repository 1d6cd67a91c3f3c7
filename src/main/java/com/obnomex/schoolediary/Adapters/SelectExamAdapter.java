/*
 * Shows exam names as radio-button rows in a dialog list, with each checked state taken from the
 * model's isSelected. A tap on the row's overlay view reports the current adapter position to
 * OnItemClickHelper. The caller decides which item is selected and must update the models and
 * refresh the list before any radio button changes.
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

public class SelectExamAdapter extends RecyclerView.Adapter<SelectExamAdapter.ViewHolder> {

    private List<SelectItemsModel> list;
    private OnItemClickHelper helper;

    public interface OnItemClickHelper {
        void onClickHelper(int pos);
    }


    public SelectExamAdapter(List<SelectItemsModel> list, OnItemClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dialog_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        // The checked state is set from the model on every bind, so a recycled radio button never
        // keeps the previous item's state.
        viewHolder.rbItem.setChecked(list.get(i).isSelected());
        viewHolder.rbItem.setText(list.get(i).getExamName());

        // Taps are taken on the overlay view rather than on the radio button itself. The position
        // is read at tap time so it matches the row's current place.
        viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onClickHelper(viewHolder.getAdapterPosition());
            }
        });

    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Removing the listener stops a recycled row from sending a stale position before it is
        // rebound.
        holder.rowView.setOnClickListener(null);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        RadioButton rbItem;
        View rowView;
        public ViewHolder(View itemView) {
            super(itemView);
            rbItem= itemView.findViewById(R.id.rbItem);
            rowView= itemView.findViewById(R.id.v);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
