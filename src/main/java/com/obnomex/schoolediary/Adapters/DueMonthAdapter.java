/*
 * Shows a list of months with a checkbox each, and remembers which month models are ticked in a
 * set owned by the adapter. Binding restores each box from that set. A change made by the user
 * updates the set first and is then reported to OnCheckHelper.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.DueFeesMonthModel;
import com.obnomex.schoolediary.R;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class DueMonthAdapter extends RecyclerView.Adapter<DueMonthAdapter.ViewHolder> {

    private Context ctx;
    private List<DueFeesMonthModel> list;
    private OnCheckHelper helper;
    /**
     * Keyed by object identity, not equals(), so two distinct month objects with equal fields are
     * tracked apart. The ticked state lives only here, not in the models, and is lost if a new
     * adapter is made.
     */
    private final Set<DueFeesMonthModel> checkedMonths =
            Collections.newSetFromMap(new IdentityHashMap<DueFeesMonthModel, Boolean>());

    public DueMonthAdapter(Context ctx, List<DueFeesMonthModel> list, OnCheckHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.row_due_month, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int p) {
        holder.tvMonth.setText(list.get(p).getMonthName());
        // The old listener is removed before setChecked so that restoring a recycled row does not
        // fire the previous listener and add or remove the wrong month.
        holder.cbMonth.setOnCheckedChangeListener(null);
        holder.cbMonth.setChecked(checkedMonths.contains(list.get(p)));
        holder.cbMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = holder.getAdapterPosition();
                // When the row is no longer bound, the set is left alone, but the helper below is
                // still called, with NO_POSITION (-1).
                if (pos != RecyclerView.NO_POSITION) {
                    if (isChecked) {
                        checkedMonths.add(list.get(pos));
                    } else {
                        checkedMonths.remove(list.get(pos));
                    }
                }
                helper.onCheckChange(pos, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbMonth;
        TextView tvMonth;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cbMonth = itemView.findViewById(R.id.cbMonth);
            tvMonth = itemView.findViewById(R.id.tvMonth);
        }
    }

    /**
     * Receives the adapter position and the new checked state of a month after the set has been
     * updated.
     */
    public interface OnCheckHelper {

        void onCheckChange(int pos, boolean isChecked);
    }
}
