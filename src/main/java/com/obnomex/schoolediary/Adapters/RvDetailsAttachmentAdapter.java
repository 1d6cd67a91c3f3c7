/*
 * Lists attachments as rows of icon, name and download button. The icon is chosen from the file
 * extension, and image types get a thumbnail taken from inline base64 data or loaded from a URL.
 * Image rows hide the download button. Download and row taps are passed to the OnClickHelper, with
 * the model included for downloads.
 */
package com.obnomex.schoolediary.Adapters;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RvDetailsAttachmentAdapter extends RecyclerView.Adapter<RvDetailsAttachmentAdapter.ViewHolder> {

    private List<AttachmentModel> list;
    private OnClickHelper helper;

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.tvAttachmentName.setText(list.get(position).getName());
        // A recycled row may still have a pending load for an earlier item, so it is cancelled
        // before the new image or icon is set, keeping a late result from overwriting it.
        Picasso.get().cancelRequest(holder.ivIcon);
        // Extensions are compared with their leading dot and without regard to case, so ".JPG"
        // counts as an image.
        if (list.get(position).getExtension().equalsIgnoreCase(".png") || list.get(position).getExtension().equalsIgnoreCase(".jpg") ||
                list.get(position).getExtension().equalsIgnoreCase(".jpeg") || list.get(position).getExtension().equalsIgnoreCase(".webp")) {
            // Inline base64 data wins over the URL; decodeByteArray returns null when the bytes
            // are not a decodable image, which leaves the view empty.
            if (!list.get(position).getEncodedString().isEmpty()) {
                byte[] imageAsBytes = Base64.decode(list.get(position).getEncodedString(), Base64.NO_WRAP);
                holder.ivIcon.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
            } else if (!list.get(position).getFileUrl().isEmpty()) {
                // When the URL fails to load, the generic picture icon is shown in its place.
                Picasso.get().load(list.get(position).getFileUrl()).error(R.drawable.ic_picture).into(holder.ivIcon);
            } else {
                holder.ivIcon.setImageResource(R.drawable.ic_picture);
            }
        } else if (list.get(position).getExtension().equalsIgnoreCase(".pdf") || list.get(position).getExtension().equalsIgnoreCase(".ppt")) {
            holder.ivIcon.setImageResource(R.drawable.ic_pdf);
        } else if (list.get(position).getExtension().equalsIgnoreCase(".docx")) {
            holder.ivIcon.setImageResource(R.drawable.ic_doc);
        } else if (list.get(position).getExtension().equalsIgnoreCase(".xlsx")) {
            holder.ivIcon.setImageResource(R.drawable.ic_xls);
        } else {
            holder.ivIcon.setImageResource(R.drawable.ic_attachment_attached);
        }
        holder.btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("School eDiary", "onClick: attachment model = " + list.get(holder.getAdapterPosition()).toString());
                // The model and position are both read at click time, so they refer to the item
                // the row shows when tapped.
                helper.downloadClick(list.get(holder.getAdapterPosition()), holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onItemClicked(holder.getAdapterPosition());
            }
        });

        // Same image test as above: image rows hide the download button, leaving the row tap as
        // their only action.
        if (list.get(position).getExtension().equalsIgnoreCase(".png") || list.get(position).getExtension().equalsIgnoreCase(".jpg") ||
                list.get(position).getExtension().equalsIgnoreCase(".jpeg") || list.get(position).getExtension().equalsIgnoreCase(".webp")) {
            holder.btDownload.setVisibility(View.GONE);
        } else {
            holder.btDownload.setVisibility(View.VISIBLE);
        }
    }

    public RvDetailsAttachmentAdapter(List<AttachmentModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    public interface OnClickHelper {
        void downloadClick(AttachmentModel model, int position);

        void onItemClicked(int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attachments, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvAttachmentName;
        ImageView btDownload;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvAttachmentName = itemView.findViewById(R.id.tvTitle);
            btDownload = itemView.findViewById(R.id.btDownload);
        }
    }
}
