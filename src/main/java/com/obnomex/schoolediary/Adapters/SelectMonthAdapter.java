/*
 * Shows month names as radio-button rows, with the checked state coming from each model's
 * isSelected. Tapping a row's overlay view passes its current adapter position to
 * OnMonthClickHelper. The caller updates the selection flags and refreshes the list. The
 * constructor also stores a month name string alongside the list and callback.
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

public class SelectMonthAdapter extends RecyclerView.Adapter<SelectMonthAdapter.MonthHolder> {

    private List<SelectItemsModel> list;
    private OnMonthClickHelper helper;
    private String monthName="";

    public interface OnMonthClickHelper {
        void onMonthClickHelper(int pos);
    }

    public SelectMonthAdapter(List<SelectItemsModel> list, String monthName, OnMonthClickHelper helper) {
        this.list = list;
        this.helper = helper;
        this.monthName = monthName;
    }

    @NonNull
    @Override
    public MonthHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dialog_select, parent, false);
        return new MonthHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MonthHolder holder, int i) {


        // Checked state comes only from the model, set on each bind, so recycled buttons show the
        // correct state for their new month.
        holder.rbItem.setChecked(list.get(i).isSelected());
        holder.rbItem.setText(list.get(i).getMonthName());

        // The listener sits on the overlay view and reads the holder's position when tapped, not
        // the bind-time index.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onMonthClickHelper(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public void onViewRecycled(@NonNull MonthHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the listener keeps a recycled row from calling back with its old position.
        holder.rowView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class MonthHolder extends RecyclerView.ViewHolder{
        RadioButton rbItem;
        View rowView;
        public MonthHolder(View itemView) {
            super(itemView);
            rbItem= itemView.findViewById(R.id.rbItem);
            rowView= itemView.findViewById(R.id.v);
        }
    }
}
