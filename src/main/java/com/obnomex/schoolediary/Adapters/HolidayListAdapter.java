/*
 * Renders holidays as striped table rows. Each row holds a running number, the holiday name, the
 * from and to dates stacked in one cell, the holiday type and the day count. Background colours
 * alternate between light grey and transparent by position.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.HolidayListModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class HolidayListAdapter extends RecyclerView.Adapter<HolidayListAdapter.Def> {

    private Context ctx;
    private List<HolidayListModel> holidayModelArr;

    public HolidayListAdapter(Context ctx, List<HolidayListModel> holidayModelArr) {
        this.ctx = ctx;
        this.holidayModelArr = holidayModelArr;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_holiday_list,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull Def holder, int position) {

        // Even positions (0, 2, 4) get light grey and odd positions get transparent. Both branches
        // set a colour, so a recycled row never keeps the wrong stripe.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(
                    holder.itemView.getResources(),R.color.transparent,null
            ));
        }

        // Concatenating with an empty string turns the 1-based number into text, so position 0
        // shows "1". Passing a bare int to setText would make it treat the value as a string
        // resource id.
        holder.tvNo.setText("" + (position + 1));
        holder.tvName.setText(holidayModelArr.get(position).getHolidayName());
        // The from and to dates are joined with a newline, so both show on two lines inside a
        // single cell.
        holder.tvTo.setText(holidayModelArr.get(position).getFromDate()
                +"\n"+holidayModelArr.get(position).getToDate());
        holder.tvType.setText(holidayModelArr.get(position).getHolidayType());
        holder.tvDays.setText(holidayModelArr.get(position).getNumberOfDays());
    }

    @Override
    public int getItemCount() {
        return holidayModelArr.size();
    }

    public class Def extends RecyclerView.ViewHolder{

        TextView tvNo, tvName, tvTo, tvType, tvDays;

        public Def(@NonNull View itemView) {
            super(itemView);
            tvNo = itemView.findViewById(R.id.tvNo);
            tvName = itemView.findViewById(R.id.tvName);
            tvTo = itemView.findViewById(R.id.tvTo);
            tvType = itemView.findViewById(R.id.tvType);
            tvDays = itemView.findViewById(R.id.tvDays);
        }
    }

}
