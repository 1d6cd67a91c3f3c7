/*
 * Lists attachments the user has added, each with its name, an icon chosen by file extension and a
 * delete button. For image extensions onBindViewHolder decodes an inline Base64 string, or else
 * loads the URL with Picasso, or else shows a placeholder. Other known extensions map to fixed
 * drawables. A tap on delete only hands the row index back through OnClickHelper; the adapter
 * itself never changes the list.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RvAddedAttachmentsAdapter extends RecyclerView.Adapter<RvAddedAttachmentsAdapter.ViewHolder> {

    /**
     * Implemented by the owner of the list. deleteHelper receives the row's current adapter
     * position when its delete icon is tapped.
     */
    public interface OnClickHelper {
        void deleteHelper(int position);
    }

    private OnClickHelper helper;
    private List<AttachmentModel> list;

    public RvAddedAttachmentsAdapter(List<AttachmentModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public RvAddedAttachmentsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_added_attachments, parent, false);
        return new RvAddedAttachmentsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final @NonNull RvAddedAttachmentsAdapter.ViewHolder viewHolder, int position) {

        viewHolder.tvTitle.setText(list.get(position).getName());
        {
            Log.e("name", list.get(position).getName());
            Log.e("ext", list.get(position).getExtension());
        }

        // Extensions are matched with their leading dot and ignoring case, so ".JPG" counts as an
        // image but "jpg" falls through to the generic icon.
        if (list.get(position).getExtension().equalsIgnoreCase(".png") ||
                list.get(position).getExtension().equalsIgnoreCase(".jpg") ||
                list.get(position).getExtension().equalsIgnoreCase(".jpeg") ||
                list.get(position).getExtension().equalsIgnoreCase(".webp")){

            // The inline Base64 string wins over the URL, and both checks need non-null strings.
            // Data that decodes to no image gives a null bitmap, which leaves the icon empty.
            if (!(list.get(position).getEncodedString().isEmpty())){
                byte[] b = Base64.decode(list.get(position).getEncodedString(), Base64.NO_WRAP);
                Bitmap compressedBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                viewHolder.ivIcon.setImageBitmap(compressedBitmap);

            } else if (!(list.get(position).getFileUrl().isEmpty()))
                Picasso.get().load(list.get(position).getFileUrl())
                        .error(R.drawable.ic_picture).into(viewHolder.ivIcon);
            else
                viewHolder.ivIcon.setImageResource(R.drawable.ic_picture);

        } else if (list.get(position).getExtension().equalsIgnoreCase(".pdf") ||
                list.get(position).getExtension().equalsIgnoreCase(".ppt")) {
            viewHolder.ivIcon.setImageResource(R.drawable.ic_pdf);

        } else if (list.get(position).getExtension().equalsIgnoreCase(".docx")) {
            viewHolder.ivIcon.setImageResource(R.drawable.ic_doc);

        } else if (list.get(position).getExtension().equalsIgnoreCase(".xlsx")) {
            viewHolder.ivIcon.setImageResource(R.drawable.ic_xls);
        } else {
            // Cancels any Picasso load still pending for this recycled view, so a late finish
            // cannot replace the generic icon.
            Picasso.get().cancelRequest(viewHolder.ivIcon);
            viewHolder.ivIcon.setImageResource(R.drawable.ic_attachment_attached);
        }


        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind time, so it stays correct
                // after earlier rows are removed. It can be RecyclerView.NO_POSITION (-1) while
                // the row is being laid out again.
                helper.deleteHelper(viewHolder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivIcon;
        TextView tvTitle;
        ImageView ivDelete;

        public ViewHolder(View itemView) {
            super(itemView);

            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            ivDelete = itemView.findViewById(R.id.ivDelete);

        }
    }
}
