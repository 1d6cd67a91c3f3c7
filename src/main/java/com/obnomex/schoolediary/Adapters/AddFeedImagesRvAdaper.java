/*
 * Shows up to ten attachment thumbnails in a RecyclerView for composing a feed post, where the
 * list's final entry serves as the add slot while there are fewer than ten entries.
 * onBindViewHolder chooses between a remote image loaded through Picasso, a bitmap decoded from
 * the entry's Base64 text, or an empty slot with the plus overlay. Taps on the plus or delete
 * overlays go to OnItemClickedHelper with the holder's current adapter position. The caller must
 * change the list itself and notify the adapter.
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

import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class AddFeedImagesRvAdaper extends RecyclerView.Adapter<AddFeedImagesRvAdaper.VH> {
    private static final String TAG = "AddFeedImagesRvAdaper";
    /**
     * Shared with the caller, which adds and removes entries; the adapter only reads it.
     */
    private final List<AttachmentModel> list;
    private final AddFeedImagesRvAdaper.OnItemClickedHelper helper;

    public AddFeedImagesRvAdaper(List<AttachmentModel> list, AddFeedImagesRvAdaper.OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public AddFeedImagesRvAdaper.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddFeedImagesRvAdaper.VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_feed_add_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddFeedImagesRvAdaper.VH holder, int position) {
        // Only the first ten positions are shown, and any later position is bound as GONE; for
        // example, an eleventh entry at position 10 takes no space.
        if (position >= 10) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            // Cancels any Picasso load still pending from this holder's earlier binding, so a late
            // download cannot overwrite the image set below.
            Picasso.get().cancelRequest(holder.iv);
            // Every position except the last is a real attachment with a delete overlay; with four
            // entries, positions 0 to 2 show images and position 3 shows the plus.
            if (position != list.size() - 1) {
                holder.plusIv.setVisibility(View.GONE);
                holder.deleteIv.setVisibility(View.VISIBLE);
                // Any URL containing "http" is loaded remotely; otherwise the image comes from the
                // entry's encoded data held in memory.
                if (list.get(position).getFileUrl().contains("http")) {
                    Picasso.get().load(list.get(position).getFileUrl()).into(holder.iv);
                } else {
                    String imageDataBytes = list.get(holder.getAdapterPosition()).getEncodedString();
                    byte[] decodedString = Base64.decode(imageDataBytes, Base64.NO_WRAP);
                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // view blank.
                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    holder.iv.setImageBitmap(decodedBitmap);

                    // Size uses 1,000,000 bytes per MB, so 2,500,000 decoded bytes logs as "2.50
                    // MB".
                    Log.e(TAG, "onBindViewHolder: from adapter pos = " + holder.getAdapterPosition() + ", image size = " + String.format(Locale.ENGLISH, "%.2f MB", (float) decodedString.length / 1000000));
                }
            } else {
                // With fewer than ten entries the last one is the add slot, and its image is
                // cleared so a recycled bitmap does not show behind the plus.
                if (list.size() < 10) {
                    holder.iv.setImageBitmap(null);
                    holder.plusIv.setVisibility(View.VISIBLE);
                    holder.deleteIv.setVisibility(View.GONE);
                } else {
                    // At ten or more entries the last slot shows the plus only when its name or
                    // extension is empty; a filled tenth entry is shown as an attachment with
                    // delete instead.
                    if (position != list.size() - 1 || list.get(position).getName().isEmpty() || list.get(position).getExtension().isEmpty()) {
                        holder.iv.setImageBitmap(null);
                        holder.plusIv.setVisibility(View.VISIBLE);
                        holder.deleteIv.setVisibility(View.GONE);
                    } else {
                        holder.plusIv.setVisibility(View.GONE);
                        holder.deleteIv.setVisibility(View.VISIBLE);
                        if (list.get(position).getFileUrl().contains("http")) {
                            Picasso.get().load(list.get(position).getFileUrl()).into(holder.iv);
                        } else {
                            String imageDataBytes = list.get(holder.getAdapterPosition()).getEncodedString();
                            byte[] decodedString = Base64.decode(imageDataBytes, Base64.NO_WRAP);
                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            holder.iv.setImageBitmap(decodedBitmap);
                            Log.e(TAG, "onBindViewHolder: from adapter pos = " + holder.getAdapterPosition() + ", image size = " + String.format(Locale.ENGLISH, "%.2f MB", (float) decodedString.length / 1000000));
                        }
                    }
                }
            }

            // Listeners are set on each bind and read getAdapterPosition at tap time, so after
            // inserts or removals the helper gets the row's current index, not the one it was
            // bound at.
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

    public class VH extends RecyclerView.ViewHolder {
        private final ImageView iv;
        private final ImageView plusIv;
        private final ImageView deleteIv;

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
