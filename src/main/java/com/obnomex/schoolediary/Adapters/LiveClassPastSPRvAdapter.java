/*
 * Lists past live classes as cards built from the shared row_live_classes layout. Each card shows
 * the teacher's photo, subject, teacher name, duration, an attendance tint, and the scheduled date
 * with the start time. Dates arrive as dd-MM-yyyy strings and are reformatted for display. A row
 * whose date equals the row above hides its date header, so the header appears once per run of
 * equal dates in list order. A tap reports the row's position to the OnItemClickedHelper passed
 * in, and recycling removes that listener.
 */
package com.obnomex.schoolediary.Adapters;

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
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LiveClassPastSPRvAdapter extends RecyclerView.Adapter<LiveClassPastSPRvAdapter.VH> {
    private final List<LiveClassModel> list;
    private final OnItemClickedHelper helper;
    /**
     * Input pattern for scheduledOn. The two patterns below turn it into day plus short month,
     * without the year for the time line and with it for the header; all three follow the device's
     * default locale.
     */
    private final SimpleDateFormat fromSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final SimpleDateFormat toSdfLong = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    public LiveClassPastSPRvAdapter(List<LiveClassModel> list,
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

        // Duration is shown as given with a suffix, so a value of 45 displays as "45 min".
        holder.durationTv.setText(String.format(Locale.getDefault(), "%s min", model.getDuration()));
        // Dark green only when the attended flag is exactly 1; any other value gives light grey.
        holder.attendanceStatusIv.setImageTintList(ResourcesCompat
                .getColorStateList(holder.itemView.getResources(), model.getIsAttended() == 1
                        ? R.color.greenDark : R.color.light_grey, null));

        // Both labels parse scheduledOn on their own. If it is not dd-MM-yyyy, the catch writes
        // the raw string into both labels, so neither keeps text left over from a recycled row.
        try {
            holder.dateTv.setText(toSdfLong.format(fromSdf.parse(model.getScheduledOn())));
            holder.scheduledAtTv.setText(String.format("%s, %s",
                    toSdf.format(fromSdf.parse(model.getScheduledOn())),
                    model.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateTv.setText(model.getScheduledOn());
            holder.scheduledAtTv.setText(String.format("%s, %s", model.getScheduledOn(), model.getStartTime()));
        }

        // Compares the raw date strings of this item and the previous one, ignoring case. A match
        // hides the header, so classes on one day sit under a single date. Row 0 always shows the
        // header.
        if (position > 0) {
            holder.dateTv.setVisibility(model.getScheduledOn()
                    .equalsIgnoreCase(list.get(position - 1).getScheduledOn())
                    ? View.GONE : View.VISIBLE);
        } else {
            holder.dateTv.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound, not one looked up at
                // click time.
                helper.onItemClicked(position);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Removing the listener stops a recycled holder from reporting its old row's position
        // before it is bound again.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickedHelper {
        void onItemClicked(int position);
    }

    public static class VH extends RecyclerView.ViewHolder {
        private final ImageView iv;
        private final ImageView attendanceStatusIv;
        private final TextView subjectTv;
        private final TextView classSectionTv;
        private final TextView teacherNameTv;
        private final TextView dateTv;
        private final TextView scheduledAtTv;
        private final TextView durationTv;

        public VH(@NonNull View itemView) {
            super(itemView);

            iv = itemView.findViewById(R.id.iv);
            attendanceStatusIv = itemView.findViewById(R.id.attendanceStatusIv);
            subjectTv = itemView.findViewById(R.id.subjectTv);
            classSectionTv = itemView.findViewById(R.id.classSectionTv);
            teacherNameTv = itemView.findViewById(R.id.teacherNameTv);
            dateTv = itemView.findViewById(R.id.dateTv);
            TextView joinClassTv = itemView.findViewById(R.id.joinClassTv);
            scheduledAtTv = itemView.findViewById(R.id.scheduledAtTv);
            durationTv = itemView.findViewById(R.id.durationTv);
            View divider = itemView.findViewById(R.id.divider);
            LinearLayout actionLL = itemView.findViewById(R.id.actionLL);

            // Runs once per inflated view. It shows the attendance icon and hides the action bar,
            // divider, join button and class/section label for every row of this list.
            attendanceStatusIv.setVisibility(View.VISIBLE);
            actionLL.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            joinClassTv.setVisibility(View.GONE);
            classSectionTv.setVisibility(View.GONE);
        }
    }
}
