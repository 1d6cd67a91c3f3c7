/*
 * Lists past live classes in the same shared row_live_classes card, with an attended-out-of-total
 * count in place of a per-row attendance icon. Each bind loads the teacher's photo and fills
 * subject, teacher, class name and duration. It also turns the dd-MM-yyyy scheduledOn string into
 * a long date header and a short date-plus-start-time line. The header is hidden on rows whose
 * date matches the row above. Row taps go to the OnItemClickedHelper with the bound position.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LiveClassPastSTCTRvAdapter extends RecyclerView.Adapter<LiveClassPastSTCTRvAdapter.VH> {
    private final List<LiveClassModel> list;
    private final LiveClassPastSTCTRvAdapter.OnItemClickedHelper helper;
    private final String TAG = "LiveClassSTCTRvAdapter";
    /**
     * Parses scheduledOn. toSdf and toSdfLong render it as day plus short month, without and with
     * the year, and month names follow the device's default locale.
     */
    private final SimpleDateFormat fromSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final SimpleDateFormat toSdfLong = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    public LiveClassPastSTCTRvAdapter(List<LiveClassModel> list,
                                      LiveClassPastSTCTRvAdapter.OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public LiveClassPastSTCTRvAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LiveClassPastSTCTRvAdapter
                .VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_classes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LiveClassPastSTCTRvAdapter.VH holder, int pos) {
        // This adapter position drives the model lookup, the comparison with the previous row and
        // the click callback.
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
        // Both values go through %d, so they must be integral; 12 attended out of 30 shows "12 /
        // 30".
        holder.attendedTv.setText(String.format(Locale.getDefault(), "%d / %d",
                model.getAttended(), model.getTotalStudent()));

        try {
            // If the string is not in dd-MM-yyyy form, parse throws ParseException and the catch
            // writes the raw string to both labels instead.
            holder.dateTv.setText(toSdfLong.format(Objects.requireNonNull(fromSdf.parse(model.getScheduledOn()))));
            holder.scheduledAtTv.setText(String.format("%s, %s",
                    toSdf.format(Objects.requireNonNull(fromSdf.parse(model.getScheduledOn()))),
                    model.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateTv.setText(model.getScheduledOn());
            holder.scheduledAtTv.setText(String.format("%s, %s", model.getScheduledOn(), model.getStartTime()));
        }

        // The header shows once per run of equal dates in list order, compared ignoring case. Row
        // 0 always shows it.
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
                // The position was fixed when this row was bound.
                helper.onItemClicked(position);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull LiveClassPastSTCTRvAdapter.VH holder) {
        super.onViewRecycled(holder);
        // Clears the listeners on the row and on the start, edit and delete buttons, so a reused
        // holder carries no callback from its previous item.
        holder.itemView.setOnClickListener(null);
        holder.startBtn.setOnClickListener(null);
        holder.editBtn.setOnClickListener(null);
        holder.deleteBtn.setOnClickListener(null);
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
        private final TextView subjectTv;
        private final TextView classSectionTv;
        private final TextView teacherNameTv;
        private final TextView dateTv;
        private final TextView scheduledAtTv;
        private final TextView durationTv;
        private final TextView attendedTv;
        private final Button editBtn;
        private final Button deleteBtn;
        private final Button startBtn;

        public VH(@NonNull View itemView) {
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
            editBtn = itemView.findViewById(R.id.editBtn);
            deleteBtn = itemView.findViewById(R.id.deleteBtn);
            startBtn = itemView.findViewById(R.id.startBtn);
            View divider = itemView.findViewById(R.id.divider);
            LinearLayout actionLL = itemView.findViewById(R.id.actionLL);
            LinearLayout attendanceLL = itemView.findViewById(R.id.attendanceLL);

            // Runs once per inflated view. It shows the attendance count block and hides the join
            // button, action bar and divider; unlike LiveClassPastSPRvAdapter's holder, it leaves
            // the class/section label visible.
            attendanceLL.setVisibility(View.VISIBLE);
            joinClassTv.setVisibility(View.GONE);
            actionLL.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }
}
