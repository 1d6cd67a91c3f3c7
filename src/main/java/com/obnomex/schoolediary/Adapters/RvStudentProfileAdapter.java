/*
 * Lists student profiles as striped rows showing a photo, roll and name, and reports a row tap to
 * the caller by adapter position. Photos load through Picasso, with the user icon shown on
 * failure. Text comes straight from each StudentProfileModel on bind, and the adapter keeps no
 * selection state of its own.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.StudentProfileModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RvStudentProfileAdapter extends RecyclerView.Adapter<RvStudentProfileAdapter.ViewHolder> {

    private List<StudentProfileModel> list;
    private OnClickHelper helper;

    public RvStudentProfileAdapter(List<StudentProfileModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_student_profile_list, parent, false);
        return new RvStudentProfileAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int i) {

        // Alternating background: even rows grey (240, 240, 240), odd rows transparent. Both
        // branches assign a color, so reused holders are restriped.
        if (i%2 == 0)
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        else
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));


        // Each bind loads into the same ImageView, which cancels that view's earlier Picasso
        // request. A slow photo for the old item therefore does not replace the new one; ic_user
        // is shown if loading fails.
        Picasso.get().load(list.get(i).getStdImg()).error(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.ic_user, null)).into(holder.ivStdImg);
        // Roll and name are set from the model on every bind, replacing whatever a recycled row
        // showed.
        holder.tvRoll.setText(list.get(i).getStdRoll());
        holder.tvName.setText(list.get(i).getStdName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read when tapped, so it stays valid after list changes; it is
                // NO_POSITION (-1) if the row is being removed.
                helper.onItemClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvRoll;
        TextView tvName;
        ImageView ivStdImg;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivStdImg = itemView.findViewById(R.id.ivStdImg);
            tvRoll = itemView.findViewById(R.id.tvRoll);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }

    /**
     * Receives the tapped row's current adapter position, which indexes the list passed to the
     * constructor.
     */
    public interface OnClickHelper {
        void onItemClicked(int position);
    }
}
