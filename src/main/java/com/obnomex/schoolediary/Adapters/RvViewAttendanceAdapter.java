/*
 * Lists attendance summary rows showing roll, name, monthly and yearly presence and total
 * percentage, with alternate rows striped. Values go to the text views exactly as the model
 * supplies them. A tap anywhere on the row layout reports the row's current adapter position to
 * the caller's OnClickHelper, which decides what to open or change.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.ViewAttendanceModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvViewAttendanceAdapter extends RecyclerView.Adapter<RvViewAttendanceAdapter.ViewHolder> {

    private List<ViewAttendanceModel> list;
    private OnClickHelper helper;

    public interface OnClickHelper {
        void onRowClick(int pos);

    }


    public RvViewAttendanceAdapter(List<ViewAttendanceModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_view_attendance, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        // Both branches set a background so that a recycled row does not keep the previous item's
        // stripe. Even positions are grey and odd ones transparent.
        if(i%2==0){
            viewHolder.itemView.setBackgroundColor(Color.rgb(240,240,240));
        }
        else{
            viewHolder.itemView.setBackgroundColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(),R.color.transparent,null));

        }

        viewHolder.tvRoll.setText(list.get(i).getRoll());
        viewHolder.tvName.setText(list.get(i).getName());
        viewHolder.tvMonthly.setText(list.get(i).getPresentMonth());
        viewHolder.tvYearly.setText(list.get(i).getPresentYear());
        viewHolder.tvTotalPer.setText(list.get(i).getTotalPercent());

        // A new listener replaces the old one on every bind. It reads the position at tap time, so
        // it matches the row's current place even if the list has shifted since binding.
        viewHolder.llRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onRowClick(viewHolder.getAdapterPosition());
            }
        });



    }



    /**
     * Holds the row container and the five text views, which are looked up once for each inflated
     * row instead of on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout llRow;
        TextView tvRoll,tvName,tvMonthly,tvYearly,tvTotalPer;
        public ViewHolder(View itemView) {
            super(itemView);

            llRow= itemView.findViewById(R.id.llRow);
            tvRoll= itemView.findViewById(R.id.tvRoll);
            tvName= itemView.findViewById(R.id.tvName);
            tvMonthly= itemView.findViewById(R.id.tvMonthly);
            tvYearly= itemView.findViewById(R.id.tvYearly);
            tvTotalPer= itemView.findViewById(R.id.tvTotalPer);

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
