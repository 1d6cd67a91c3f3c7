/*
 * Shows students with a photo, a name and a checkbox, using the same row layout as the student
 * selection list. Checkbox taps are reported back by adapter position. Photos load through
 * Picasso, and the user icon is shown when loading fails. On bind, the checkbox mirrors each
 * model's checked flag; to keep the two in step, the caller must update the model in
 * onStudentSelected and notify this adapter. Rows are inflated with the constructor's context
 * rather than the parent's.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class RvShowStudentAdapter extends RecyclerView.Adapter<RvShowStudentAdapter.Def> {

    /**
     * Used both to inflate rows and to fetch the fallback drawable, so it must stay valid for as
     * long as the adapter is attached.
     */
    Context ctx;
    List<RecipientsStudentsModel> list;
    private OnClickHelper helper;

    public RvShowStudentAdapter(Context ctx, List<RecipientsStudentsModel> list, OnClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RvShowStudentAdapter.Def(LayoutInflater.from(ctx).inflate(R.layout.row_select_students, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Def holder, int position) {

         // Even positions are light grey and odd ones transparent, so the stripes hold whichever
         // holder is reused.
         if (position%2 == 0)
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        else
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));


        // Logs the checked flag at error level on every bind, here and again below under a second
        // tag, so scrolling produces two log lines per row shown.
        Log.e("studentList", list.get(position).isChecked() + "");

        holder.tvSelectStudentName.setText(list.get(position).getName());
        // Picasso loads the image asynchronously into ivImg and falls back to ic_user on error.
        // Loading into the same ImageView again cancels its earlier request, so a late image does
        // not land on a recycled row now showing another student.
        Picasso.get().load(list.get(position).getImage()).error(ctx.getResources().getDrawable(R.drawable.ic_user)).into(holder.ivImg);

        Log.e("School eDiary", "onBindViewHolder: " + list.get(position).isChecked());

        // setChecked does not trigger the click listener below, so binding never reports a
        // selection by itself.
        holder.cbSelectStudents.setChecked(list.get(position).isChecked());

        holder.cbSelectStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the position at click time so it matches the current list; it can be
                // NO_POSITION (-1) during removal.
                int pos = holder.getAdapterPosition();
                helper.onStudentSelected(pos);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class Def extends RecyclerView.ViewHolder {

        TextView tvSelectStudentName;
        CircleImageView ivImg;
        CheckBox cbSelectStudents;


        public Def(@NonNull View itemView) {
            super(itemView);
            cbSelectStudents = itemView.findViewById(R.id.cbSelectStudent);
            tvSelectStudentName = itemView.findViewById(R.id.tvSelectStudentName);
            ivImg = itemView.findViewById(R.id.ivImg);

        }
    }

    @Override
    public void onViewRecycled(@NonNull RvShowStudentAdapter.Def holder) {
        super.onViewRecycled(holder);
        // Clears any checked-change listener on the checkbox when the holder is recycled.
        holder.cbSelectStudents.setOnCheckedChangeListener(null);
    }

    public interface OnClickHelper {
        void onStudentSelected(int position);
    }
}
