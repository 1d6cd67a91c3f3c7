/*
 * Shows visiting-hour rows, each with a person, days and time, inflated from the row_contact_us
 * layout through the context passed in. A row with any of the three fields empty is hidden by
 * setting its inner row layout to GONE. Such an item still counts in getItemCount and still takes
 * a slot in the list. Rows have no click handling.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.VistingHourModel;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;

public class RvVisitingHoursAdapter extends RecyclerView.Adapter<RvVisitingHoursAdapter.VisitingHourHolder>{

    Context ctx;
    ArrayList<VistingHourModel> modelArr;

    public RvVisitingHoursAdapter(Context ctx, ArrayList<VistingHourModel> modelArr) {
        this.ctx = ctx;
        this.modelArr = modelArr;
    }

    @Override
    public VisitingHourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the constructor's context rather than the parent's. The parent is still
        // passed so the layout parameters are resolved, but it is not attached.
        return new VisitingHourHolder(LayoutInflater.from(ctx).inflate(R.layout.row_contact_us,parent,false));
    }

    @Override
    public void onBindViewHolder(VisitingHourHolder holder, int position) {

        holder.tvPerson.setText(modelArr.get(position).getPerson());
        holder.tvDays.setText(modelArr.get(position).getDay());
        holder.tvHour.setText(modelArr.get(position).getTime());

        // If any field is an empty string the row collapses; for example, a filled person and time
        // with an empty day hides it. The else branch must restore VISIBLE because a recycled
        // holder may have been hidden for an earlier item. None of the three getters may return
        // null.
        if (modelArr.get(position).getPerson().equalsIgnoreCase("")
                || modelArr.get(position).getDay().equalsIgnoreCase("")
                || modelArr.get(position).getTime().equalsIgnoreCase("")){
            holder.row.setVisibility(View.GONE);
        }
        else {
            holder.row.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return modelArr.size();
    }

    public class VisitingHourHolder extends RecyclerView.ViewHolder{
        TextView tvPerson,tvDays,tvHour;
        LinearLayout row;
        public VisitingHourHolder(View itemView) {
            super(itemView);

            tvPerson = itemView.findViewById(R.id.tvperson);
            tvDays = itemView.findViewById(R.id.tvDays);
            tvHour = itemView.findViewById(R.id.tvHour);
            row = itemView.findViewById(R.id.row);
        }
    }
}
