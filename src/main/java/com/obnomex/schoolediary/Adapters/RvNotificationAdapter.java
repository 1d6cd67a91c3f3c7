/*
 * Lists notifications in a RecyclerView, one row per NotificationModel, showing subject, details
 * and date, and colouring each row by its type code.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.NotificationModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvNotificationAdapter extends RecyclerView.Adapter<RvNotificationAdapter.ViewHolder> {
    /**
     * Kept by reference, not copied; it is read only when rows bind.
     */
    private List<NotificationModel> list;
    private Context ctx;


    /**
     * ctx supplies the resources for the row colours and must be non-null by the time rows bind.
     */
    public RvNotificationAdapter(List<NotificationModel> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvType;
        TextView tvSub;
        TextView tvDes;
        TextView tvDate;

        public ViewHolder(View v) {
            super(v);
            view = v.findViewById(R.id.view);
            tvType = (TextView) v.findViewById(R.id.tvType);
            tvSub = (TextView) v.findViewById(R.id.tvSub);
            tvDes = (TextView) v.findViewById(R.id.tvDes);
            tvDate = (TextView) v.findViewById(R.id.tvDate);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_notifications, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        viewHolder.tvType.setText(list.get(position).getSubject());
        viewHolder.tvDes.setText(list.get(position).getDetails());
        // The date string is shown as stored, after a "Date: " prefix.
        viewHolder.tvDate.setText("Date: "+list.get(position).getDate());
        // Type codes are compared ignoring case: "nb" gives purple, "hw" light green, and any
        // other code blue; the side view and the type label always get the same colour.
        if (list.get(position).getType().equalsIgnoreCase("nb")) {
            viewHolder.view.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
            viewHolder.tvType.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
        } else if (list.get(position).getType().equalsIgnoreCase("hw")) {
            viewHolder.view.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
            viewHolder.tvType.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
        } else {
            viewHolder.view.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.blueLight, null));
            viewHolder.tvType.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.blueLight, null));
        }
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

}
