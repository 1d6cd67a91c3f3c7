/*
 * Shows contact cards, each with a heading, a name and a photo loaded through Picasso, plus a call
 * icon that opens the phone dialer. An entry with an empty image string gets a placeholder icon.
 * An entry with an empty phone string shows a short toast instead of opening the dialer. The
 * context passed in is used both to inflate rows and to start the dialer activity.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.HelperModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HelperAdapter extends RecyclerView.Adapter<HelperAdapter.Def> {

    private Context ctx;
    private List<HelperModel> list;

    public HelperAdapter(Context ctx, List<HelperModel> list) {
        this.ctx = ctx;
        this.list = list;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_helper,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull Def holder, int position) {

        // An empty image string means the entry has no photo.
        if(!list.get(position).getImage().equalsIgnoreCase("")){
            Picasso.get().load(list.get(position).getImage()).into(holder.ivImg);
        } else {
            // The pending request is cancelled first, so an earlier Picasso load for this recycled
            // view cannot finish later and cover the placeholder.
            Picasso.get().cancelRequest(holder.ivImg);
            holder.ivImg.setImageResource(R.drawable.ic_user);
        }
        holder.tvHeading.setText(list.get(position).getHeading());
        holder.tvHelper.setText(list.get(position).getName());

        holder.ivHelperCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!list.get(position).getPhone().equalsIgnoreCase("")){
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call. The "tel" scheme built by Uri.fromParts carries the number
                    // as the scheme-specific part.
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts("tel", list.get(position).getPhone(), null));
                    ctx.startActivity(intent);
                } else {
                    Toast.makeText(ctx, "No contact number found!", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull Def holder) {
        super.onViewRecycled(holder);
        // The call listener is cleared when the row is recycled, so a reused view cannot dial for
        // its old entry.
        holder.ivHelperCall.setOnClickListener(null);
    }

    public class Def extends RecyclerView.ViewHolder{
        TextView tvHeading, tvHelper;
        ImageView ivImg, ivHelperCall;
        public Def(@NonNull View itemView) {
            super(itemView);
            tvHeading = itemView.findViewById(R.id.tvHeading);
            tvHelper = itemView.findViewById(R.id.tvHelper);
            ivImg = itemView.findViewById(R.id.ivImg);
            ivHelperCall = itemView.findViewById(R.id.ivHelperCall);
        }
    }
}
