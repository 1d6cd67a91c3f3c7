/*
 * Lists students with their homework submission state, reusing the who-liked row layout so that
 * ivLike carries the submission icon and ivSeen is always blank. Rows are numbered from 1 and
 * striped grey and transparent in turn. The icon's tint, not its image, tells the states apart.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.WhoSubmittedHWModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class WhoSubmittedHWAdapter extends RecyclerView.Adapter<WhoSubmittedHWAdapter.Def> {

    private Context ctx;
    private List<WhoSubmittedHWModel> list;

    public WhoSubmittedHWAdapter(List<WhoSubmittedHWModel> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Same layout as WhoLikedAdapter, so the view ids below must exist in row_who_liked.
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_who_liked, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Def holder, int position) {
        // Even positions are grey and odd ones transparent. Both are set because recycled views
        // keep their previous background.
        if (position % 2 == 0)
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        else
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));

        holder.tvNo.setText(String.valueOf((position + 1)));
        holder.tvClass.setText(list.get(position).getClassName());
        holder.tvSec.setText(list.get(position).getSection());
        holder.tvRoll.setText(list.get(position).getRoll());
        holder.tvName.setText(list.get(position).getStudent_name());


        holder.ivSeen.setImageResource(R.drawable.transparent_bg);
        // The checks run in order and the first match wins. Submitted "1" gives a tick tinted
        // greenDark, "2" gives a tick tinted logoPurple, and otherwise a student seen value of 1
        // gives a tick tinted mediumLightTextColor. For example, is_submitted "0" with seen 1
        // shows the tick in the medium-light tint. If nothing matches, the image is cleared.
        if (list.get(position).getIs_submitted().equals("1")) {
            holder.ivLike.setImageResource(R.drawable.ic_tick_green);
            holder.ivLike.setImageTintList(ResourcesCompat.getColorStateList(holder.itemView.getResources(), R.color.greenDark, null));
        } else if (list.get(position).getIs_submitted().equalsIgnoreCase("2")) {
            holder.ivLike.setImageResource(R.drawable.ic_tick_green);
            holder.ivLike.setImageTintList(ResourcesCompat.getColorStateList(holder.itemView.getResources(), R.color.logoPurple, null));
        } else if (list.get(position).getIs_student_seen() == 1) {
            holder.ivLike.setImageResource(R.drawable.ic_tick_green);
            holder.ivLike.setImageTintList(ResourcesCompat.getColorStateList(holder.itemView.getResources(), R.color.mediumLightTextColor, null));
        } else {
            holder.ivLike.setImageResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's views once, so binding does not repeat the findViewById lookups.
     */
    public class Def extends RecyclerView.ViewHolder {

        TextView tvNo, tvClass, tvSec, tvRoll, tvName;
        ImageView ivLike, ivSeen;

        public Def(@NonNull View itemView) {
            super(itemView);

            tvNo = (TextView) itemView.findViewById(R.id.tvNo);
            tvClass = (TextView) itemView.findViewById(R.id.tvClass);
            tvSec = (TextView) itemView.findViewById(R.id.tvSec);
            tvRoll = (TextView) itemView.findViewById(R.id.tvRoll);
            tvName = (TextView) itemView.findViewById(R.id.tvName);

            ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            ivSeen = (ImageView) itemView.findViewById(R.id.ivSeen);
        }
    }
}
