/*
 * Shows class names as selectable chips. Each bind styles an item from its `isSelected()` flag,
 * while a tap only reports the row's current adapter position to `OnItemSelectedHelper`. The list
 * belongs to the caller, so the caller has to update the flags and notify the adapter for the
 * highlight to move.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.R;

import java.util.List;

public class FilterClassRvAdapter extends RecyclerView.Adapter<FilterClassRvAdapter.VH> {

    private List<ModelForNameAndId> list;
    /**
     * Public and read at each tap, so a helper swapped in later gets the taps.
     */
    public OnItemSelectedHelper helper;

    public interface OnItemSelectedHelper {
        void onClassSelected(int position);
    }

    public FilterClassRvAdapter(List<ModelForNameAndId> list, OnItemSelectedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_subject, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, final int position) {
        // Both branches set the background and the text colour, so a reused row never keeps the
        // other state's style.
        if (list.get(position).isSelected()) {
            holder.tv.setBackgroundResource(R.drawable.bg_open_bt);
            holder.tv.setTextColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.logoBlue, null));
        } else {
            holder.tv.setBackgroundResource(R.drawable.bg_hw_date_filter_rb_checked_false);
            holder.tv.setTextColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.mediumTextColor, null));
        }

        holder.tv.setText(list.get(position).getName());
        holder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time and may be -1 (`RecyclerView.NO_POSITION`)
                // while the row is being removed.
                helper.onClassSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Drops the listener for pooled holders; the next bind sets it again.
        holder.tv.setOnClickListener(null);
    }

    public static class VH extends RecyclerView.ViewHolder {
        TextView tv;

        public VH(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }

}
