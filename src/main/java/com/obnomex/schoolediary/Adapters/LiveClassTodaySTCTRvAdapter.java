/*
 * Binds live classes to list rows that show the teacher photo, subject, class, duration,
 * attendance count and schedule, and reports start-button and row taps to an OnItemClickedHelper
 * by position. Each row holder owns a Handler and a Runnable that re-posts itself every second to
 * switch the start button between disabled, enabled with a countdown, enabled, and class ended,
 * based on the class's start and end times. Binding a row or attaching it to the window starts
 * that loop. Recycling cancels it. A tick that finds the row detached from its window stops it
 * without re-posting.
 */
package com.obnomex.schoolediary.Adapters;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LiveClassTodaySTCTRvAdapter extends RecyclerView.Adapter<LiveClassTodaySTCTRvAdapter.VH> {

    /**
     * Read at bind time and again by each holder's runnable on every tick; the runnable
     * bounds-checks its position against the list's current size before reading.
     */
    private final List<LiveClassModel> list;
    private final OnItemClickedHelper helper;
    private final String TAG = "LiveClassSTCTRvAdapter";
    /**
     * Parses scheduledOn as day-month-year with dashes; toSdf and toSdfLong re-render it as a
     * short day-and-month for the schedule line and a full date with year for the header.
     */
    private final SimpleDateFormat fromSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final SimpleDateFormat toSdfLong = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * Parses the scheduled date joined by a space to a start or end time, so times must be 12-hour
     * with an AM/PM marker such as 10:00 AM; otherwise the tick logs a ParseException and does not
     * schedule another.
     */
    private final SimpleDateFormat calSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());

    public LiveClassTodaySTCTRvAdapter(List<LiveClassModel> list, OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_classes, parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        // Read once here and captured by both click listeners, so taps report the position this
        // row had when it was last bound.
        final int pos = holder.getAdapterPosition();
        LiveClassModel model = list.get(pos);
        Picasso.get().load(model.getTeacherImage())
                .error(R.drawable.ic_user)
                .noPlaceholder()
                .into(holder.iv);

        holder.subjectTv.setText(model.getSubject());
        holder.teacherNameTv.setText(model.getTeacherName());
        holder.classSectionTv.setText(model.getClassName());

        holder.durationTv.setText(String.format(Locale.getDefault(), "%s min", model.getDuration()));
        holder.attendedTv.setText(String.format(Locale.getDefault(), "%d / %d", Integer.valueOf(model.getAttended()), Integer.valueOf(model.getTotalStudent())));
        // If scheduledOn does not match the day-month-year pattern, the catch puts the raw string
        // in both labels so the row still shows its schedule.
        try {
            holder.dateTv.setText(toSdfLong.format(fromSdf.parse(model.getScheduledOn())));
            holder.scheduledAtTv.setText(String.format("%s, %s", toSdf.format(fromSdf.parse(model.getScheduledOn())), model.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateTv.setText(model.getScheduledOn());
            holder.scheduledAtTv.setText(String.format("%s, %s", model.getScheduledOn(), model.getStartTime()));
        }
        // The header is hidden when this row's scheduledOn equals the previous row's, ignoring
        // case, so consecutive classes on one day sit under one date; for the first row no
        // visibility is set here.
        if (pos > 0) {
            holder.dateTv.setVisibility(
                    model.getScheduledOn().equalsIgnoreCase(list.get(pos - 1).getScheduledOn())
                            ? View.GONE
                            : View.VISIBLE);
        }


        // Clears any tick still queued from an earlier binding of this holder before posting a
        // fresh one, so one loop runs per holder and it reads the newly bound position right away.
        holder.handler.removeCallbacks(holder.runnable);
        holder.handler.removeCallbacksAndMessages(null);
        holder.handler.post(holder.runnable);

        holder.startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onStartClicked(pos);

            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onItemClicked(pos);
            }
        });

    }

    /**
     * Re-posts the tick when a row returns to the window, because a tick that ran while detached
     * found no window token and scheduled nothing; removing first keeps a second loop from
     * starting.
     */
    @Override
    public void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
        holder.handler.removeCallbacks(holder.runnable);
        holder.handler.post(holder.runnable);
    }

    /**
     * Cancels every pending tick for the holder and drops both click listeners, so a recycled row
     * neither keeps updating nor calls the helper with its old position.
     */
    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        holder.handler.removeCallbacks(holder.runnable);
        holder.handler.removeCallbacksAndMessages(null);


        holder.itemView.setOnClickListener(null);
        holder.startBtn.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Both callbacks get the bind-time position: onStartClicked comes from the start button,
     * onItemClicked from a tap on the row itself.
     */
    public interface OnItemClickedHelper {
        void onStartClicked(int position);

        void onItemClicked(int position);
    }

    public class VH extends RecyclerView.ViewHolder {
        private final ImageView iv;
        private final TextView subjectTv;
        private final TextView classSectionTv;
        private final TextView teacherNameTv;
        private final TextView dateTv;
        private final TextView scheduledAtTv;
        private final TextView durationTv;
        private final TextView attendedTv;
        private final TextView startsInTv;
        private final Button startBtn;
        /**
         * A no-argument Handler uses the looper of the thread building the holder, which for
         * onCreateViewHolder is the UI thread, so ticks may touch views.
         */
        private final Handler handler = new Handler();
        private final Runnable runnable;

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
            attendedTv = itemView.findViewById(R.id.attendedTv);
            startsInTv = itemView.findViewById(R.id.startsInTv);
            startBtn = itemView.findViewById(R.id.startBtn);
            LinearLayout attendanceLL = itemView.findViewById(R.id.attendanceLL);

            // Fixed per-holder setup: attendance row shown, join label hidden, date header hidden
            // until binding decides.
            attendanceLL.setVisibility(View.VISIBLE);
            joinClassTv.setVisibility(View.GONE);
            dateTv.setVisibility(View.GONE);

            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses the current position on each tick rather than the bound one; when
                        // the row was removed, the list shrank or the view left the window, the
                        // update is skipped and no further tick is posted.
                        int pos = getAdapterPosition();
                        if (pos < list.size() && pos > -1 && itemView.getWindowToken() != null) {
                            LiveClassModel model = list.get(pos);
                            Calendar fromCal = Calendar.getInstance();
                            fromCal.setTime(calSdf.parse(model.getScheduledOn() + " " + model.getStartTime()));
                            long fromMillis = fromCal.getTimeInMillis();

                            fromCal.setTime(calSdf.parse(model.getScheduledOn() + " " + model.getEndTime()));
                            long toMillis = fromCal.getTimeInMillis();
                            // With start 10:00 AM and end 10:45 AM: at 9:50 the start is over five
                            // minutes away, so the button is disabled; at 9:57 it is enabled with
                            // a countdown to 10:00; at 10:20 it stays enabled without the
                            // countdown; after 10:45 it reads class ended.
                            if (fromMillis - 5 * 60 * 1000 > System.currentTimeMillis()) {
                                startBtn.setEnabled(false);
                                startBtn.setText(itemView.getResources().getString(R.string.start_class));
                                startsInTv.setVisibility(View.GONE);
                                handler.postDelayed(this, 1000);
                            } else if (fromMillis - 5 * 60 * 1000 <= System.currentTimeMillis()
                                    && System.currentTimeMillis() < fromMillis) {
                                startBtn.setEnabled(true);
                                startBtn.setText(itemView.getResources().getString(R.string.start_class));
                                startsInTv.setVisibility(View.VISIBLE);
                                startsInTv.setText(String.format(
                                        Locale.getDefault(),
                                        "%s (%s)",
                                        itemView.getResources().getString(R.string.start_in),
                                        Constants.convertSecondsToMmSs(
                                                fromMillis - System.currentTimeMillis())
                                ));

                                // Keeps ticking each second so the countdown refreshes and the
                                // button moves to the next phase when the start time passes.
                                handler.postDelayed(this, 1000);
                            } else if (System.currentTimeMillis() >= fromMillis && System.currentTimeMillis() <= toMillis) {
                                startBtn.setEnabled(true);
                                startBtn.setText(itemView.getResources().getString(R.string.start_class));

                                startsInTv.setVisibility(View.GONE);
                                handler.postDelayed(this, 1000);
                            } else {
                                // Final phase: nothing is re-posted here, so this row's loop ends
                                // until a rebind or reattach posts it again.
                                startBtn.setEnabled(false);
                                startBtn.setText(itemView.getResources().getString(R.string.class_ended));

                                startsInTv.setVisibility(View.GONE);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "run: ", e);
                    }
                }
            };
        }
    }


}
