/*
 * Lists students in numbered rows with alternating backgrounds, and `from` decides what the two
 * icons mean. With "like", the row shows both seen state and like state. With "Feed", it shows
 * like state only, with the seen icon cleared. With any other value, it shows a homework tick.
 * Every branch sets both icons, so a recycled row never keeps an icon from its previous binding.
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

import com.obnomex.schoolediary.Models.WhoLikedModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class WhoLikedAdapter extends RecyclerView.Adapter<WhoLikedAdapter.Def> {

    private final Context ctx;
    private final List<WhoLikedModel> list;
    /**
     * Mode string compared without regard to case in onBindViewHolder. It must be non-null.
     */
    private final String from;

    public WhoLikedAdapter(List<WhoLikedModel> list, Context ctx, String from) {
        this.list = list;
        this.ctx = ctx;
        this.from = from;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_who_liked, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Def holder, int position) {
        // Even positions are light grey and odd ones transparent, so the first row, numbered 1, is
        // grey. Both branches set a colour because recycled views keep their old background.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.rgb(240, 240, 240));
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.transparent, null));
        }

        // Numbering starts at 1, so position 0 is shown as "1".
        holder.tvNo.setText(String.valueOf((position + 1)));
        holder.tvClass.setText(list.get(position).getClassName());
        holder.tvSec.setText(list.get(position).getSec());
        holder.tvRoll.setText(list.get(position).getRoll());
        holder.tvName.setText(list.get(position).getName());

        if (from.equalsIgnoreCase("like")) {

            // isSeen is an int flag: 1 gives a green eye, and any other value gives a light grey
            // one.
            if (list.get(position).getIsSeen() == 1) {
                holder.ivSeen.setImageResource(R.drawable.ic_visibility_green_12dp);
            } else {
                holder.ivSeen.setImageResource(R.drawable.ic_visibility_light_gray_12dp);
            }

            // isLike is compared as the string "1", so any other text, including "true", shows the
            // empty like icon.
            if (list.get(position).getIsLike().equalsIgnoreCase("1")) {
                holder.ivLike.setImageResource(R.drawable.ic_liked);
            } else {
                holder.ivLike.setImageResource(R.drawable.ic_like);
            }
        } else if (from.equalsIgnoreCase("Feed")) {
            // Resource id 0 clears the image, hiding the seen icon in feed mode.
            holder.ivSeen.setImageResource(0);
            if (list.get(position).getIsLike().equalsIgnoreCase("1")) {
                holder.ivLike.setImageResource(R.drawable.ic_liked);
            } else {
                holder.ivLike.setImageResource(R.drawable.ic_like);
            }
        } else {
            // In any other mode, the seen slot holds a transparent drawable and the like slot
            // shows a tick only when hwStatus is "1".
            holder.ivSeen.setImageResource(R.drawable.transparent_bg);
            if (list.get(position).getHwStatus().equalsIgnoreCase("1")) {
                holder.ivLike.setImageResource(R.drawable.ic_tick);
            } else {
                holder.ivLike.setImageResource(0);
            }
        }


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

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
