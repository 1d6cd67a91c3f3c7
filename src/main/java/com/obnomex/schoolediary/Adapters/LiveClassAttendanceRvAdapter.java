/*
 * Shows one row per student in a live-class attendance list. Each row has a serial number, class,
 * section, roll, name, the student's photo loaded through Picasso, and an attendance icon tinted
 * by the attended flag. The list is held by reference and read on every bind, so rows follow later
 * changes once the adapter is notified.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.LiveClassAttendanceModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LiveClassAttendanceRvAdapter extends RecyclerView.Adapter<LiveClassAttendanceRvAdapter.VH> {

    private final List<LiveClassAttendanceModel> list;

    public LiveClassAttendanceRvAdapter(List<LiveClassAttendanceModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_class_attendance_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Uses the holder's current adapter position instead of the argument. Both the model
        // lookup and the serial number come from it.
        int pos = holder.getAdapterPosition();
        LiveClassAttendanceModel model = list.get(pos);

        // If the photo URL fails to load, Picasso shows the generic user drawable instead.
        Picasso.get()
                .load(model.getStudentImageUrl())
                .error(R.drawable.ic_user)
                .into(holder.studentIv);

        // Only an attended flag equal to 1 gives the dark green tint. A 0 or any other value gives
        // light grey.
        holder.attendanceIv.setImageTintList(ResourcesCompat.getColorStateList(holder.itemView.getResources(),
                model.getIsClassAttended() == 1 ? R.color.greenDark : R.color.light_grey, null));

        // Serial numbers start at one: position 0 shows "1" and position 4 shows "5".
        holder.slNoTv.setText(String.valueOf(pos + 1));
        holder.classTv.setText(model.getClassName());
        holder.secTv.setText(model.getSection());
        holder.rollTv.setText(model.getRoll());
        holder.nameTv.setText(model.getStudentName());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class VH extends RecyclerView.ViewHolder {

        private final TextView slNoTv, classTv, secTv, rollTv, nameTv;
        private final ImageView studentIv, attendanceIv;

        public VH(@NonNull View itemView) {
            super(itemView);

            slNoTv = itemView.findViewById(R.id.slNoTv);
            classTv = itemView.findViewById(R.id.classTv);
            secTv = itemView.findViewById(R.id.sectionTv);
            rollTv = itemView.findViewById(R.id.rollTv);
            nameTv = itemView.findViewById(R.id.nameTv);
            studentIv = itemView.findViewById(R.id.studentIv);
            attendanceIv = itemView.findViewById(R.id.attendedIv);
        }
    }
}
