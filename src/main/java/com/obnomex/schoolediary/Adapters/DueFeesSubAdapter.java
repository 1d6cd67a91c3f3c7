/*
 * Lists the fee sub-items of one category, each with a checkbox, its previous due, its current
 * amount and their sum. Only sub-items marked optional can be toggled, while the rest are shown
 * disabled and dimmed. Checkbox changes go to OnCheckChangedHelper with the sub-item's adapter
 * position.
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

import com.obnomex.schoolediary.Models.DueFeesSubModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class DueFeesSubAdapter extends RecyclerView.Adapter<DueFeesSubAdapter.ViewHolder> {
    private Context ctx;
    private List<DueFeesSubModel> subList;
    private OnCheckChangedHelper helper;

    public DueFeesSubAdapter(Context ctx, List<DueFeesSubModel> subList, OnCheckChangedHelper helper) {
        this.ctx = ctx;
        this.subList = subList;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.row_due_fees_sub, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int p) {
        // A mark-optional value of exactly 1 enables the box at full opacity; any other value
        // disables it at half opacity so a tap cannot change it.
        if (subList.get(p).getMarkOptional() == 1) {
            holder.nameCb.setEnabled(true);
            holder.nameCb.setAlpha(1.0f);
        } else {
            holder.nameCb.setEnabled(false);
            holder.nameCb.setAlpha(0.5f);
        }
        // The box shows the inverse of the model's checked flag, so a model whose isChecked() is
        // false appears ticked.
        holder.nameCb.setChecked(!subList.get(p).isChecked());
        holder.nameTv.setText(subList.get(p).getName());
        holder.tvPre.setText(subList.get(p).getPreviousDue());
        holder.tvAmt.setText(subList.get(p).getAmt());

        // Row total of the two parsed strings, for example previous due "40" and amount "60" show
        // 100; a non-numeric string throws NumberFormatException.
        int total = Integer.parseInt(subList.get(p).getPreviousDue()) + Integer.parseInt(subList.get(p).getAmt());
        holder.tvTotal.setText(String.valueOf(total));

        holder.nameCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box state is inverted again here, so the value passed out matches the
                // model's sense: unticking a box reports true.
                helper.onCheckChanged(holder.getAdapterPosition(), !isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return subList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameTv, tvTotal, tvPre, tvAmt;
        CheckBox nameCb;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            nameCb = itemView.findViewById(R.id.nameCb);
            tvPre = itemView.findViewById(R.id.preDueTv);
            tvAmt = itemView.findViewById(R.id.amtTv);
            tvTotal = itemView.findViewById(R.id.totalTv);
        }
    }

    /**
     * Implemented by DueFeesAdapter, which adds the category position before forwarding.
     */
    public interface OnCheckChangedHelper {

        void onCheckChanged(int pos, boolean isChecked);
    }
}
