/*
 * Lists selectable classes as checkboxes whose checked state mirrors each model's isSelected.
 * Toggling a box reports the position, the model and the new state to OnItemCheckedHelper. The
 * adapter does not record the change, so the caller must update the model or the old state returns
 * on the next bind.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class SelectClassRvAdapter extends RecyclerView.Adapter<SelectClassRvAdapter.ClassHolder> {

    private final List<SelectItemsModel> list;
    private final OnItemCheckedHelper helper;

    public interface OnItemCheckedHelper {
        void onItemChecked(int position, SelectItemsModel model, boolean status);
    }

    public SelectClassRvAdapter(List<SelectItemsModel> list, OnItemCheckedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ClassHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ClassHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_feed_class_selection,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ClassHolder vh, int position) {
        // The position comes from the holder at bind time and is captured with its model in the
        // listener. Each callback therefore names the item the row was bound to.
        final int pos = vh.getAdapterPosition();
        final SelectItemsModel model = list.get(pos);
        vh.cb.setText(model.getName());
        // The listener is removed before setChecked so that restoring the saved state on a
        // recycled box does not fire a callback for the new item. It is attached again afterwards
        // to catch user toggles.
        vh.cb.setOnCheckedChangeListener(null);
        vh.cb.setChecked(model.isSelected());
        vh.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                helper.onItemChecked(pos, model, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull ClassHolder vh) {
        super.onViewRecycled(vh);
        // Clearing the listener stops a recycled checkbox from reporting changes against the item
        // it showed before.
        vh.cb.setOnCheckedChangeListener(null);
    }

    public class ClassHolder extends RecyclerView.ViewHolder{
        private final CheckBox cb;
        public ClassHolder(View view){
            super(view);
            cb = view.findViewById(R.id.cb);
        }
    }

}
