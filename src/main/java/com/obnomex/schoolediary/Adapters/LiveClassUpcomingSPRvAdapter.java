/*
 * Binds upcoming live classes to rows showing the teacher photo, subject, schedule and duration,
 * and reports row taps to an OnItemClickedHelper by position. Rows reuse the live-class row layout
 * with the action area, divider and class label hidden. Consecutive classes with the same
 * scheduledOn string share one date header. No timers or per-row state run after binding.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LiveClassUpcomingSPRvAdapter extends RecyclerView.Adapter<LiveClassUpcomingSPRvAdapter.VH> {

    private final List<LiveClassModel> list;
    private final OnItemClickedHelper helper;
    /**
     * Parses scheduledOn as day-month-year with dashes; toSdf gives the short day-and-month for
     * the schedule line and toSdfLong the full date with year for the header.
     */
    private final SimpleDateFormat fromSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final SimpleDateFormat toSdfLong = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    public LiveClassUpcomingSPRvAdapter(List<LiveClassModel> list, OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_classes, parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        // Read once and captured by the click listener, so a tap reports where the row sat when it
        // was last bound.
        final int pos = holder.getAdapterPosition();
        LiveClassModel model = list.get(pos);
        Picasso.get().load(model.getTeacherImage())
                .error(R.drawable.ic_user)
                .noPlaceholder()
                .into(holder.iv);

        holder.subjectTv.setText(model.getSubject());
        holder.teacherNameTv.setText(model.getTeacherName());
        holder.classSectionTv.setText(model.getClassName());

        // If scheduledOn does not match the day-month-year pattern, both labels show the raw
        // string instead, so the row still renders.
        try {
            holder.dateTv.setText(toSdfLong.format(fromSdf.parse(model.getScheduledOn())));
            holder.scheduledAtTv.setText(String.format("%s, %s", toSdf.format(fromSdf.parse(model.getScheduledOn())), model.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateTv.setText(model.getScheduledOn());
            holder.scheduledAtTv.setText(String.format("%s, %s", model.getScheduledOn(), model.getStartTime()));
        }
        // Duration is printed as given, followed by min, with no conversion.
        holder.durationTv.setText(String.format(Locale.getDefault(), "%s min", model.getDuration()));

        // The date header shows only when this row's date string differs, ignoring case, from the
        // previous row's. The first row always shows its date header.
        if (pos > 0) {
            holder.dateTv.setVisibility(
                    model.getScheduledOn().equalsIgnoreCase(list.get(pos - 1).getScheduledOn())
                            ? View.GONE
                            : View.VISIBLE);
        } else {
            // Needed because holders are reused: one last bound to a later row may still have its
            // header hidden.
            holder.dateTv.setVisibility(View.VISIBLE);
        }


        // Each bind replaces the previous listener, so a holder reports only the position from its
        // latest bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onItemClicked(pos);
            }
        });

    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Single callback, fired by a tap anywhere on the row.
     */
    public interface OnItemClickedHelper {

        void onItemClicked(int position);
    }

    /**
     * Static, since the holder only caches views and needs nothing from the adapter.
     */
    public static class VH extends RecyclerView.ViewHolder {
        private final ImageView iv;
        private final TextView subjectTv;
        private final TextView classSectionTv;
        private final TextView teacherNameTv;
        private final TextView dateTv;
        private final TextView scheduledAtTv;
        private final TextView durationTv;

        public VH(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            subjectTv = itemView.findViewById(R.id.subjectTv);
            classSectionTv = itemView.findViewById(R.id.classSectionTv);
            teacherNameTv = itemView.findViewById(R.id.teacherNameTv);
            dateTv = itemView.findViewById(R.id.dateTv);
            TextView joinClassTv = itemView.findViewById(R.id.joinClassTv);
            scheduledAtTv = itemView.findViewById(R.id.scheduledAtTv);
            durationTv = itemView.findViewById(R.id.durationTv);
            LinearLayout actionLL = itemView.findViewById(R.id.actionLL);
            View divider = itemView.findViewById(R.id.divider);
            // Hides the action area, divider and class label and disables the join label once per
            // holder; binding never changes these, so every row in this list keeps that look.
            actionLL.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            classSectionTv.setVisibility(View.GONE);
            joinClassTv.setEnabled(false);
        }
    }


}
