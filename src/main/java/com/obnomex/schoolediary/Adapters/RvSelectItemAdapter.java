/*
 * Shows a list of items as radio-button rows and reports taps back to the caller by adapter
 * position. Each row's checked state and label come from the shared SelectItemsModel list. The
 * adapter never changes a model's selected flag itself, so the caller changes the selection by
 * editing that list and then notifying this adapter.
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

public class RvSelectItemAdapter extends RecyclerView.Adapter<RvSelectItemAdapter.ViewHolder> {

    private List<SelectItemsModel> list;
    private OnItemClickHelper helper;

    public RvSelectItemAdapter(List<SelectItemsModel> list, OnItemClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dialog_select, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        // The checked state is set from the model on every bind, so a recycled row never keeps the
        // radio state of the item it showed before.
        viewHolder.rbItem.setChecked(list.get(i).isSelected());
        viewHolder.rbItem.setText(list.get(i).getClassSec());
        viewHolder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not taken from i, so it stays
                // correct after items move. It can be RecyclerView.NO_POSITION (-1) while the row
                // is being removed.
                helper.onClickHelper(viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton rbItem;
        View v;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rbItem = itemView.findViewById(R.id.rbItem);
            v = itemView.findViewById(R.id.v);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RvSelectItemAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Detaches the click listener when the holder is recycled; the next bind sets a fresh one.
        holder.v.setOnClickListener(null);
    }

    public interface OnItemClickHelper {
        void onClickHelper(int position);
    }
}
