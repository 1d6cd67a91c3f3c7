/*
 * Lists today's live classes in the shared row_live_classes card and keeps each row's join button
 * in step with the clock. Binding fills the static fields the way the past-class lists do, then
 * restarts a Runnable owned by the holder. Once a second, that Runnable rebuilds the class start
 * and end instants from scheduledOn plus the start and end times. It moves the button through four
 * states: too early, a five-minute lead-in with a countdown, in progress, and ended. Attaching the
 * row's view starts the ticking and detaching or recycling stops it; join taps and row taps go to
 * separate OnItemClickedHelper callbacks.
 */
package com.obnomex.schoolediary.Adapters;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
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
import java.util.Objects;

public class LiveClassTodaySPRvAdapter extends RecyclerView.Adapter<LiveClassTodaySPRvAdapter.VH> {
    private static final String TAG = "LiveClassTodaySPRvAdapt";

    private final List<LiveClassModel> list;
    private final OnItemClickedHelper helper;
    private final SimpleDateFormat fromSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final SimpleDateFormat toSdfLong = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * Joins scheduledOn with a start or end time. The date must be dd-MM-yyyy and the time 12-hour
     * with an AM/PM marker in the device locale, such as "10:30 AM".
     */
    private final SimpleDateFormat calSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());

    public LiveClassTodaySPRvAdapter(List<LiveClassModel> list,
                                     OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_classes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int pos) {
        int position = holder.getAdapterPosition();
        LiveClassModel model = list.get(position);

        Picasso.get()
                .load(model.getTeacherImage())
                .error(R.drawable.ic_user)
                .noPlaceholder()
                .into(holder.iv);

        holder.subjectTv.setText(model.getSubject());
        holder.teacherNameTv.setText(model.getTeacherName());
        holder.classSectionTv.setText(model.getClassName());

        holder.durationTv.setText(String.format(Locale.getDefault(), "%s min", model.getDuration()));
        holder.attendanceStatusIv.setImageTintList(ResourcesCompat
                .getColorStateList(holder.itemView.getResources(), model.getIsAttended() == 1
                        ? R.color.greenDark : R.color.light_grey, null));

        try {
            holder.dateTv.setText(toSdfLong.format(Objects.requireNonNull(fromSdf.parse(model.getScheduledOn()))));
            holder.scheduledAtTv.setText(String.format("%s, %s",
                    toSdf.format(Objects.requireNonNull(fromSdf.parse(model.getScheduledOn()))),
                    model.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateTv.setText(model.getScheduledOn());
            holder.scheduledAtTv.setText(String.format("%s, %s", model.getScheduledOn(), model.getStartTime()));
        }

        // For rows after the first, a date equal to the previous item's (ignoring case) hides the
        // header and any other date shows it. Row 0 gets no visibility call here, so it keeps the
        // holder's current state, which the constructor sets to hidden.
        if (position > 0) {
            holder.dateTv.setVisibility(model.getScheduledOn()
                    .equalsIgnoreCase(list.get(position - 1).getScheduledOn())
                    ? View.GONE : View.VISIBLE);
        }

        // Cancels anything this holder's handler still had pending from its previous item before
        // posting a fresh tick, so one timer chain runs per holder. The first tick runs on the
        // handler's next loop pass, not inline.
        holder.handler.removeCallbacks(holder.runnable);
        holder.handler.removeCallbacksAndMessages(null);
        holder.handler.post(holder.runnable);

        holder.joinClassTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Join taps and row taps both report the position captured at bind time.
                helper.onJoinClicked(position);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onItemClicked(position);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Stops the timer chain, so a holder waiting in the recycled pool does not keep rewriting
        // its button.
        holder.handler.removeCallbacks(holder.runnable);
        holder.handler.removeCallbacksAndMessages(null);

        holder.itemView.setOnClickListener(null);
        holder.joinClassTv.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickedHelper {
        void onJoinClicked(int position);

        void onItemClicked(int position);
    }

    /**
     * An inner (non-static) class because its Runnable reads the adapter's list and calSdf.
     */
    public class VH extends RecyclerView.ViewHolder {
        private final ImageView iv;
        private final ImageView attendanceStatusIv;
        private final TextView subjectTv;
        private final TextView classSectionTv;
        private final TextView teacherNameTv;
        private final TextView dateTv;
        private final TextView scheduledAtTv;
        private final TextView durationTv;
        private final TextView joinClassTv;
        private final TextView joinInTv;

        /**
         * One Handler per holder, tied to the looper of the thread that creates the holder.
         * Removing callbacks on it affects only this row.
         */
        private final Handler handler = new Handler();
        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the position on every tick, so the chain follows whatever item the
                    // holder now shows. On RecyclerView.NO_POSITION (-1) or a position past the
                    // list end, the tick skips the update and posts nothing, which ends the chain.
                    int pos = getAdapterPosition();

                    if (pos < list.size() && pos > -1) {
                        LiveClassModel model = list.get(pos);

                        Calendar startCal = Calendar.getInstance();
                        startCal.setTime(calSdf.parse(model.getScheduledOn() + " " + model.getStartTime()));
                        long startTimeInMillis = startCal.getTimeInMillis();

                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(calSdf.parse(model.getScheduledOn() + " " + model.getEndTime()));
                        long endTimeInMillis = endCal.getTimeInMillis();

                        // Worked through with a 10:00 AM start and 10:45 AM end: before 9:55 the
                        // button is disabled. From 9:55 until 10:00 it is enabled with a
                        // countdown, and from 10:00 through 10:45 inclusive it stays enabled.
                        // After that it reads "class ended". The lead-in is 5 * 60 * 1000 = 300000
                        // ms.
                        if ((startTimeInMillis - (5 * 60 * 1000)) > System.currentTimeMillis()) {

                            joinClassTv.setEnabled(false);
                            joinClassTv.setText(itemView.getResources().getString(R.string.join_class));
                            joinInTv.setVisibility(View.GONE);
                            handler.postDelayed(this, 1000);

                        } else if ((startTimeInMillis - (5 * 60 * 1000)) <= System.currentTimeMillis()
                                && System.currentTimeMillis() < startTimeInMillis) {

                            joinClassTv.setEnabled(true);
                            joinClassTv.setText(itemView.getResources().getString(R.string.join_class));
                            joinInTv.setVisibility(View.VISIBLE);
                            // Passes the time left in milliseconds, for example 120000 two minutes
                            // before the start.
                            joinInTv.setText(String.format(Locale.getDefault(),
                                    "%s (%s)", itemView.getResources().getString(R.string.join_in),
                                    Constants.convertSecondsToMmSs(startTimeInMillis - System.currentTimeMillis())));
                            handler.postDelayed(this, 1000);

                        } else if (System.currentTimeMillis() >= startTimeInMillis
                                && System.currentTimeMillis() <= endTimeInMillis) {

                            // If endTime parses to earlier than startTime on the same date, a
                            // class that has started goes straight to the ended branch.
                            joinClassTv.setEnabled(true);
                            joinClassTv.setText(itemView.getResources().getString(R.string.join_class));
                            joinInTv.setVisibility(View.GONE);
                            handler.postDelayed(this, 1000);

                        } else {
                            // The ended state posts no further tick. The chain stops until a
                            // rebind or reattach posts it again, and that tick lands back in this
                            // branch.
                            joinInTv.setVisibility(View.GONE);
                            joinClassTv.setText(itemView.getResources().getString(R.string.class_ended));
                            joinClassTv.setEnabled(false);
                        }
                    }
                } catch (ParseException e) {
                    // A date or time that fails to parse ends the chain for this row without
                    // changing the button. The error is logged under TAG.
                    e.printStackTrace();
                    Log.e(TAG, "run: ", e);
                }
            }
        };

        public VH(@NonNull View itemView) {
            super(itemView);

            iv = itemView.findViewById(R.id.iv);
            attendanceStatusIv = itemView.findViewById(R.id.attendanceStatusIv);
            subjectTv = itemView.findViewById(R.id.subjectTv);
            classSectionTv = itemView.findViewById(R.id.classSectionTv);
            teacherNameTv = itemView.findViewById(R.id.teacherNameTv);
            dateTv = itemView.findViewById(R.id.dateTv);
            scheduledAtTv = itemView.findViewById(R.id.scheduledAtTv);
            durationTv = itemView.findViewById(R.id.durationTv);
            joinClassTv = itemView.findViewById(R.id.joinClassTv);
            joinInTv = itemView.findViewById(R.id.joinInTv);
            View divider = itemView.findViewById(R.id.divider);
            LinearLayout actionLL = itemView.findViewById(R.id.actionLL);

            // Runs once per inflated view. It shows the attendance icon and hides the action bar,
            // divider, date header and class/section label.
            attendanceStatusIv.setVisibility(View.VISIBLE);
            actionLL.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            dateTv.setVisibility(View.GONE);
            classSectionTv.setVisibility(View.GONE);
            // Attaching restarts the tick, so rows scrolled back into view pick up again.
            // Detaching removes only the Runnable and leaves any other messages on the handler.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    handler.removeCallbacks(runnable);
                    handler.post(runnable);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacks(runnable);
                }
            });
        }
    }
}
