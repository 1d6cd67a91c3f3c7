/*
 * Shows a post's attached images, each with a download button. An image loads from its URL with
 * Picasso when one is set, and is otherwise decoded from a Base64 string held in the model. Image
 * and download taps are forwarded to OnItemClickedHelper with the row's current position.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class FeedDetailsImagesRvAdapter extends RecyclerView.Adapter<FeedDetailsImagesRvAdapter.VH> {
    private static final String TAG = "FeedDetailsImagesRvAdap";
    private List<FeedsModel.FeedDocument> list;
    private OnItemClickedHelper helper;
    private String name;

    public FeedDetailsImagesRvAdapter(List<FeedsModel.FeedDocument> list, String name, OnItemClickedHelper helper) {
        this.list = list;
        this.name = name;
        this.helper = helper;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_feed_image_details_images, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int p) {
        // A non-empty file URL takes precedence; Picasso fetches it in the background and fills
        // the view when done.
        if(!list.get(p).getFile_url().isEmpty()) {
            Picasso.get().load(list.get(p).getFile_url()).into(holder.iv);
        } else {
            // Decodes the Base64 text without line wrapping; if the bytes are not a decodable
            // image, decodeByteArray returns null and the view is left blank.
            byte[] bytes = Base64.decode(list.get(holder.getAdapterPosition()).getEncodedString(), Base64.NO_WRAP);
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            holder.iv.setImageBitmap(bmp);
            // Logs the decoded size in decimal megabytes, for example 2,500,000 bytes prints "2.50
            // MB".
            Log.e(TAG, "onBindViewHolder: from adapter pos = " + holder.getAdapterPosition() + ", image size = " + String.format(Locale.ENGLISH, "%.2f MB", (float) bytes.length / 1000000));
        }
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners report the position at tap time rather than the bind-time p.
                helper.onImageClicked(holder.getAdapterPosition());
            }
        });

        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onDownloadClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        // Clears both listeners of a recycled row; onBindViewHolder sets new ones.
        holder.iv.setOnClickListener(null);
        holder.download.setOnClickListener(null);
    }

    public static class VH extends RecyclerView.ViewHolder {
        private ImageView iv;
        private FrameLayout download;

        public VH(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            download = itemView.findViewById(R.id.btDownload);
        }
    }

    /**
     * Implemented by the screen, which resolves the position against its own document list to open
     * or save the image.
     */
    public interface OnItemClickedHelper {

        void onImageClicked(int pos);

        void onDownloadClicked(int pos);
    }
}
