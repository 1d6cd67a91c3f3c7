/*
 * Shows the documents attached to a homework as image tiles, each with a download button. Each
 * image load is posted to the view's message queue, so it runs on a later UI pass instead of
 * during binding. Taps on the image and on the download button go to a callback with the holder's
 * current position. The actual download and any full-size view are left to the callback's owner.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HomeworkWithImageDocumentsRvAdapter extends RecyclerView.Adapter<HomeworkWithImageDocumentsRvAdapter.VH> {

    private List<HomeWorkWithImageModel.Document> list;
    private OnItemClickedHelper helper;

    public HomeworkWithImageDocumentsRvAdapter(List<HomeWorkWithImageModel.Document> list, OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_feed_image_details_images,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        // The posted task reads the position from the holder again because the holder may have
        // been moved or rebound by the time the task runs. An empty URL skips the load.
        holder.iv.post(new Runnable() {
            @Override
            public void run() {
                if(!list.get(holder.getAdapterPosition()).getFile_url().isEmpty()){
                    Picasso.get().load(list.get(holder.getAdapterPosition()).getFile_url())
                            .into(holder.iv);
                }
            }
        });

        holder.btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions are read at click time, so they match the current order of the list.
                helper.onDownloadClicked(holder.getAdapterPosition());
            }
        });

        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.onImageClicked(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Both listeners are cleared, so a recycled holder cannot report clicks for the item it
        // used to show.
        holder.iv.setOnClickListener(null);
        holder.btDownload.setOnClickListener(null);
    }

    public static class VH extends RecyclerView.ViewHolder{

        private ImageView iv;
        private FrameLayout btDownload;

        public VH(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            btDownload = itemView.findViewById(R.id.btDownload);
        }
    }

    /**
     * Both methods receive the adapter position read when the click happens.
     */
    public interface OnItemClickedHelper{
        void onDownloadClicked(int position);
        void onImageClicked(int position);
    }
}
