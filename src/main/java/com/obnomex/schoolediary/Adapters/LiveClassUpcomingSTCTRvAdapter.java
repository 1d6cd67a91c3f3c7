/*
 * Binds upcoming live classes to rows showing the teacher photo, subject, class, duration and
 * schedule, and reports row taps to an OnItemClickedHelper by position. Rows reuse the live-class
 * row layout. The holder hides the join label and disables the start button when it is built, and
 * binding never enables it, so classes cannot be started from this list. Holders keep no timers,
 * and recycling only clears click listeners.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LiveClassUpcomingSTCTRvAdapter extends RecyclerView.Adapter<LiveClassUpcomingSTCTRvAdapter.VH> {

    private final List<LiveClassModel> list;
    private final OnItemClickedHelper helper;
    private final String TAG = "LiveClassSTCTRvAdapter";
    /**
     * Parses scheduledOn as day-month-year with dashes, feeding the short schedule label and the
     * long date label.
     */
    private final SimpleDateFormat fromSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final SimpleDateFormat toSdfLong = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    public LiveClassUpcomingSTCTRvAdapter(List<LiveClassModel> list, OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_classes, parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        // Read once and captured by the click listener, so a tap reports the position from the
        // last bind.
        final int pos = holder.getAdapterPosition();
        LiveClassModel model = list.get(pos);
        Picasso.get().load(model.getTeacherImage())
                .error(R.drawable.ic_user)
                .noPlaceholder()
                .into(holder.iv);

        holder.subjectTv.setText(model.getSubject());
        holder.teacherNameTv.setText(model.getTeacherName());
        holder.classSectionTv.setText(model.getClassName());

        // Duration is printed as given with a min suffix.
        holder.durationTv.setText(String.format(Locale.getDefault(), "%s min", model.getDuration()));
        // On a parse failure both labels fall back to the raw scheduledOn text.
        try {
            holder.dateTv.setText(toSdfLong.format(fromSdf.parse(model.getScheduledOn())));
            holder.scheduledAtTv.setText(String.format("%s, %s", toSdf.format(fromSdf.parse(model.getScheduledOn())), model.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateTv.setText(model.getScheduledOn());
            holder.scheduledAtTv.setText(String.format("%s, %s", model.getScheduledOn(), model.getStartTime()));
        }
        if (pos > 0) {
            holder.dateTv.setVisibility(
                    model.getScheduledOn().equalsIgnoreCase(list.get(pos - 1).getScheduledOn())
                            ? View.GONE
                            : View.VISIBLE);
        }

        holder.dateTv.setVisibility(View.GONE);

        // Each bind replaces the row listener, which passes the bind-time position to the helper.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onItemClicked(pos);
            }
        });

    }

    /**
     * Dropping the listeners keeps a recycled row from reporting its old position before it is
     * bound again.
     */
    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);


        holder.itemView.setOnClickListener(null);
        holder.startBtn.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Single callback, for taps on a whole row.
     */
    public interface OnItemClickedHelper {
        void onItemClicked(int position);
    }

    /**
     * Static holder caching the row views; the start button is kept so the recycle hook can clear
     * its listener.
     */
    public static class VH extends RecyclerView.ViewHolder {
        private final ImageView iv;
        private final TextView subjectTv;
        private final TextView classSectionTv;
        private final TextView teacherNameTv;
        private final TextView dateTv;
        private final TextView scheduledAtTv;
        private final TextView durationTv;
        private final Button startBtn;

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
            startBtn = itemView.findViewById(R.id.startBtn);


            // Set once per holder; since binding never changes either view, every row keeps the
            // join label hidden and the start button disabled.
            joinClassTv.setVisibility(View.GONE);

            startBtn.setEnabled(false);
        }
    }


}
