/*
 * Binds up to four attachments of mixed file types, with the list's last entry always used as the
 * plus slot. Image extensions show a thumbnail, either from a remote URL through Picasso or from
 * decoded Base64 data. PDF, PPT, DOCX and XLSX files get fixed icons, and other types get a
 * generic attachment icon. Plus and delete taps go to OnItemClickedHelper with the holder's
 * current adapter position, and the caller changes the list and refreshes the adapter.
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

public class AddNbHwCdImageRvAdapter extends RecyclerView.Adapter<AddNbHwCdImageRvAdapter.VH> {
    private static final String TAG = "AddFeedImagesRvAdaper";
    private List<AttachmentModel> list;
    private AddNbHwCdImageRvAdapter.OnItemClickedHelper helper;

    public AddNbHwCdImageRvAdapter(List<AttachmentModel> list, AddNbHwCdImageRvAdapter.OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public AddNbHwCdImageRvAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_feed_add_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddNbHwCdImageRvAdapter.VH holder, int position) {
        // Rows at position 4 or later are GONE, so only four slots are visible.
        if (position >= 4) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            // Cancels any load left from this holder's previous binding, so an old image cannot
            // land on a row that now shows an icon or a decoded bitmap.
            Picasso.get().cancelRequest(holder.iv);
            // Every entry but the last is an attachment with a delete overlay; the last is always
            // the add slot here.
            if (position != list.size() - 1) {
                holder.plusIv.setVisibility(View.GONE);
                holder.deleteIv.setVisibility(View.VISIBLE);
                // Extensions are compared with their leading dot and without regard to case, so
                // ".JPG" counts as an image but "jpg" without the dot falls through to the generic
                // icon.
                if (list.get(position).getExtension().equalsIgnoreCase(".jpeg") || list.get(position).getExtension().equalsIgnoreCase(".jpg")
                        || list.get(position).getExtension().equalsIgnoreCase(".png")) {
                    // A URL containing "http" is fetched remotely; otherwise the entry's Base64
                    // data is decoded in memory.
                    if (list.get(position).getFileUrl().contains("http")) {
                        Picasso.get().load(list.get(position).getFileUrl()).into(holder.iv);
                    } else {
                        String imageDataBytes = list.get(holder.getAdapterPosition()).getEncodedString();
                        byte[] decodedString = Base64.decode(imageDataBytes, Base64.NO_WRAP);
                        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        holder.iv.setImageBitmap(decodedBitmap);
                        // Logged size uses 1,000,000 bytes per MB; for example, 1,200,000 bytes
                        // prints "1.20 MB".
                        Log.e(TAG, "onBindViewHolder: from adapter pos = " + holder.getAdapterPosition() + ", image size = " + String.format(Locale.ENGLISH, "%.2f MB", (float) decodedString.length / 1000000));
                    }

                } else if (list.get(position).getExtension().equalsIgnoreCase(".pdf") || list.get(position).getExtension().equalsIgnoreCase(".ppt")) {
                    // PDF and PPT files share the same icon.
                    holder.iv.setImageResource(R.drawable.ic_pdf);
                } else if (list.get(position).getExtension().equalsIgnoreCase(".docx")){
                    holder.iv.setImageResource(R.drawable.ic_doc);
                } else if (list.get(position).getExtension().equalsIgnoreCase(".xlsx")){
                    holder.iv.setImageResource(R.drawable.ic_xls);
                } else {
                    // Any other extension, including an empty one, gets the generic attachment
                    // icon.
                    holder.iv.setImageResource(R.drawable.ic_attachment_attached);
                }
            } else {
                // Clears the image so a recycled thumbnail or icon does not show beneath the plus
                // overlay.
                holder.iv.setImageBitmap(null);
                holder.plusIv.setVisibility(View.VISIBLE);
                holder.deleteIv.setVisibility(View.GONE);
            }

            // getAdapterPosition is read at tap time, so the helper gets the row's current index
            // after list changes.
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
