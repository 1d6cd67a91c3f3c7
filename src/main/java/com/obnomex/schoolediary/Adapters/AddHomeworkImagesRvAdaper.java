/*
 * Binds up to five homework image attachments into the shared add-image row layout, with the
 * list's last entry always shown as the plus slot. Entries whose file URL contains "http" load
 * through Picasso, and the rest are decoded from their Base64 text into a bitmap. Plus and delete
 * taps report the holder's current adapter position to OnItemClickedHelper, and the caller makes
 * any list changes.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class AddHomeworkImagesRvAdaper extends RecyclerView.Adapter<AddHomeworkImagesRvAdaper.VH> {
    private static final String TAG = "AddFeedImagesRvAdaper";
    private List<HomeWorkWithImageModel.Document> list;
    private AddHomeworkImagesRvAdaper.OnItemClickedHelper helper;

    public AddHomeworkImagesRvAdaper(List<HomeWorkWithImageModel.Document> list, AddHomeworkImagesRvAdaper.OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public AddHomeworkImagesRvAdaper.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddHomeworkImagesRvAdaper.VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_feed_add_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddHomeworkImagesRvAdaper.VH holder, int position) {
        // Positions 5 and above are bound as GONE, so at most five rows take space.
        if (position >= 5) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            // All entries but the last show their image with a delete overlay; with three entries,
            // positions 0 and 1 are images and position 2 is the plus slot.
            if (position != list.size() - 1) {
                holder.plusIv.setVisibility(View.GONE);
                holder.deleteIv.setVisibility(View.VISIBLE);
                if (list.get(position).getFile_url().contains("http")) {
                    Picasso.get().load(list.get(position).getFile_url()).into(holder.iv);
                } else {
                    // This cancel runs only before a local decode, so a pending Picasso load from
                    // the holder's last binding cannot replace the decoded bitmap.
                    Picasso.get().cancelRequest(holder.iv);
                    String imageDataBytes = list.get(holder.getAdapterPosition()).getEncodedString();
                    byte[] decodedString = Base64.decode(imageDataBytes, Base64.NO_WRAP);
                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    holder.iv.setImageBitmap(decodedBitmap);
                    // Divides by 1,000,000, so 750,000 bytes logs as "0.75 MB".
                    Log.e(TAG, "onBindViewHolder: from adapter pos = " + holder.getAdapterPosition() + ", image size = " + String.format(Locale.ENGLISH, "%.2f MB", (float) decodedString.length / 1000000));

                }
            } else {
                // The add slot cancels pending loads and clears the image, so a recycled row shows
                // only the plus overlay.
                Picasso.get().cancelRequest(holder.iv);
                holder.iv.setImageBitmap(null);
                holder.plusIv.setVisibility(View.VISIBLE);
                holder.deleteIv.setVisibility(View.GONE);
            }

            // Read at tap time, getAdapterPosition reflects any removals made since binding.
            holder.plusIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    helper.onPlusClicked(holder.getAdapterPosition());
                }
            });

            holder.deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    helper.onDeleteClicked(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * This is a static nested class, so it keeps no reference to the enclosing adapter.
     */
    public static class VH extends RecyclerView.ViewHolder {
        private ImageView iv;
        private ImageView plusIv;
        private ImageView deleteIv;

        public VH(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            plusIv = itemView.findViewById(R.id.overlayIv);
            deleteIv = itemView.findViewById(R.id.deleteIv);
        }
    }

    public interface OnItemClickedHelper {
        void onPlusClicked(int pos);

        void onDeleteClicked(int pos);
    }
}
