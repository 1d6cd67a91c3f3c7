/*
 * Lists recipient classes as rows with a name and a three-state check image. A tap on the row and
 * a tap on the check image go to the caller through two separate callbacks. The image shows
 * checked, semi-checked or unchecked as read from each RecipientsClassModel. The caller owns all
 * state changes and must notify this adapter for the image to refresh. Rows alternate between
 * light grey and transparent by position.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.RecipientsClassModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvSelectRecipientsAdapter extends RecyclerView.Adapter<RvSelectRecipientsAdapter.ViewHolder> {

    private static final String TAG = "RvSelectRecipientsAdapt";
    private List<RecipientsClassModel> list;
    private RvSelectStudentAdapter adapter;
    private OnClickHelper helper;

    public RvSelectRecipientsAdapter(List<RecipientsClassModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_class, parent, false);
        return new RvSelectRecipientsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Even positions get grey (240, 240, 240) and odd ones the transparent color resource, so
        // rows 0, 1, 2 come out grey, clear, grey. Both branches set a color, so a recycled row
        // never keeps the wrong stripe.
        if (position%2 == 0)
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        else
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));

        holder.tvName.setText(list.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was last bound, not one read at
                // click time.
                helper.onItemClicked(position);
            }
        });

        // isChecked wins over isSemiChecked, so a model with both flags true shows the full check
        // image. The semi flag only chooses between the semi and empty images when the model is
        // not checked.
        if (list.get(position).isChecked()) {
            holder.ivChecked.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.cb_selected, null));
        } else {
            if (list.get(position).isSemiChecked()) {
                holder.ivChecked.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.cb_semi_selected, null));
            } else {
                holder.ivChecked.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.cb_unselected, null));
            }
        }

        holder.ivChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the image has its own click listener, a tap on it is handled here and
                // does not also reach the row's onItemClicked.
                helper.onClassCheckedChanged(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        CheckBox cbSelectClass;
        TextView tvName;
        ImageView btArrow;
        ImageView ivChecked;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            cbSelectClass = itemView.findViewById(R.id.cbSelectClass);
            btArrow = itemView.findViewById(R.id.btArrow);
            ivChecked = itemView.findViewById(R.id.ivChecked);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }

    /**
     * Both callbacks receive the position captured at bind time: one for a tap on the row, one for
     * a tap on the check image.
     */
    public interface OnClickHelper {
        void onItemClicked(int position);

        void onClassCheckedChanged(int position);
    }
}
