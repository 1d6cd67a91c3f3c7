/*
 * Builds homework submission cards for review, showing subject, student name, submission date,
 * description, the student's photo and a preview of attached documents. The preview uses up to
 * three image views plus a "+N" overlay, and updateImages arranges them according to the number of
 * documents. Taps on the preview, the comment button and the reject button each go to a callback
 * with the holder's current position. The comment button reads add or edit depending on whether a
 * teacher comment exists, and the reject button is hidden for completion status "2".
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class HomeworkWithImagesRvAdapter extends RecyclerView.Adapter<HomeworkWithImagesRvAdapter.VH> {

    private List<HomeWorkWithImageModel> list;
    private OnItemClickedHelper helper;

    public HomeworkWithImagesRvAdapter(List<HomeWorkWithImageModel> list, OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_hw_with_image,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {


        holder.subject.setText(list.get(position).getHomework_subject());
        // Marking the view as selected lets marquee scrolling run for long subject names, if the
        // layout enables marquee on this view.
        holder.subject.setSelected(true);
        holder.studentName.setText(list.get(position).getStudent_name());
        holder.submissionDate.setText(list.get(position).getSubmitted_date());
        holder.hwDescription.setText(list.get(position).getStudent_description());

        //check if there is a comment for the hw
        if(list.get(position).getTeacher_comment().equals("")){
            holder.addEditCommentBtn.setText(holder.itemView.getResources().getString(R.string.add_comment));
        } else {
            holder.addEditCommentBtn.setText(holder.itemView.getResources().getString(R.string.edit_comment));
        }

        // The photo load is posted and reads the holder position when it runs. An empty URL shows
        // the placeholder, and a failed Picasso load falls back to the same icon.
        holder.iv.post(new Runnable() {
            @Override
            public void run() {
                if(list.get(holder.getAdapterPosition()).getStudent_image_url().isEmpty()){
                    holder.iv.setImageResource(R.drawable.ic_user);
                } else {
                    Picasso.get().load(list.get(holder.getAdapterPosition()).getStudent_image_url())
                            .error(R.drawable.ic_user)
                            .into(holder.iv);
                }
            }
        });

        // With no documents the whole preview strip is hidden. Otherwise updateImages decides
        // which image views appear.
        if(list.get(position).getDocuments().size()==0){
            holder.imageLL.setVisibility(View.GONE);
        } else {
            holder.imageLL.setVisibility(View.VISIBLE);
            updateImages(holder.img1, holder.img12, holder.img2, holder.img3, holder.imgOverlay,
                    list.get(position).getDocuments());
        }

        // The whole strip takes the tap rather than each image, so every preview image opens the
        // same item.
        holder.imageLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.onItemClicked(holder.getAdapterPosition());
            }
        });


        holder.addEditCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.onEditCommentClicked(holder.getAdapterPosition());
            }
        });


        holder.rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.onRejectClicked(holder.getAdapterPosition());
            }
        });

        // Visibility is set in both branches, so a recycled card does not carry over the hidden
        // state from another item.
        if(list.get(position).getIs_completed().equals("2")){
            //hide reject btn when completion status is "2"
            holder.rejectBtn.setVisibility(View.GONE);
        } else {
            holder.rejectBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);

        // All three listeners are cleared, so a recycled card cannot fire callbacks for the
        // position it used to hold.
        holder.imageLL.setOnClickListener(null);
        holder.addEditCommentBtn.setOnClickListener(null);
        holder.rejectBtn.setOnClickListener(null);

    }

    public static class VH extends RecyclerView.ViewHolder{

        private ImageView iv, img1, img12, img2, img3;
        private TextView subject, studentName, submissionDate, hwDescription, imgOverlay;
        private LinearLayout imageLL, approvalLL;
        private Button rejectBtn, addEditCommentBtn;
        public VH(@NonNull View itemView) {
            super(itemView);

            iv = itemView.findViewById(R.id.ivSchoolLogo);
            subject = itemView.findViewById(R.id.tvTitle);
            studentName = itemView.findViewById(R.id.tvUserName);
            submissionDate = itemView.findViewById(R.id.tvDate);
            hwDescription = itemView.findViewById(R.id.tvDescription);

            img1 = itemView.findViewById(R.id.ivImage1);
            img12 = itemView.findViewById(R.id.ivImage12);
            img2 = itemView.findViewById(R.id.ivImage2);
            img3 = itemView.findViewById(R.id.ivImage3);
            imageLL = itemView.findViewById(R.id.imageLayout);

            approvalLL = itemView.findViewById(R.id.approvalLayout);
            rejectBtn = itemView.findViewById(R.id.rejectBtn);
            // The view with id approveBtn acts as the comment button, and its label is set on
            // every bind.
            addEditCommentBtn = itemView.findViewById(R.id.approveBtn);
            // This overlay shows how many documents there are beyond the third.
            imgOverlay = itemView.findViewById(R.id.tvMoreImageCount);

        }
    }

    public interface OnItemClickedHelper{
        void onItemClicked(int position);
        void onEditCommentClicked(int position);
        void onRejectClicked(int position);
    }


    /**
     * Arranges the preview for the document count. One document fills image1 alone. Two share
     * image1 and image12 with a 4-pixel gap on their inner edges. Three or more use image1, image2
     * and image3, and the overlay counts the rest. Each branch resets margins and visibility, so a
     * reused card does not keep another count's layout. An empty list matches no branch and
     * changes nothing, which is why the caller hides the strip first.
     */
    private void updateImages(ImageView image1, ImageView image12, ImageView image2, ImageView image3, TextView overlayView, List<HomeWorkWithImageModel.Document> images) {
        // The casts require both views to sit directly in a LinearLayout, otherwise a
        // ClassCastException is thrown. Margins are then edited on these params objects in place.
        LinearLayout.LayoutParams imageParams= (LinearLayout.LayoutParams) image1.getLayoutParams();
        LinearLayout.LayoutParams imageParams2 = (LinearLayout.LayoutParams) image12.getLayoutParams();
        // Using >= sends any larger count to this branch as well. image12 is hidden because it is
        // used only in the two-image layout.
        if (images.size()>= 3) {
            imageParams.setMarginEnd(0);
            imageParams2.setMarginStart(0);
            image12.setVisibility(View.GONE);
            image2.setVisibility(View.VISIBLE);
            image3.setVisibility(View.VISIBLE);


            // Each load is posted to its own view. The captured images list is read when the task
            // runs, taking the first three URLs.
            image1.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(0).getFile_url()).into(image1);
                }
            });

            image2.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(1).getFile_url()).into(image2);
                }
            });

            image3.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(2).getFile_url()).into(image3);
                }
            });

            if (images.size() > 3) {
                overlayView.setVisibility(View.VISIBLE);
                // The text counts the documents beyond the three visible ones, so five documents
                // give "+2". Locale.ENGLISH keeps Western digits whatever the device locale.
                overlayView.setText(String.format(Locale.ENGLISH, "+%d", images.size() - 3));
            } else {
                overlayView.setVisibility(View.GONE);
            }
        }
        // image12 takes the place of image2 and image3, and the inner margins leave a small gap
        // between the two images.
        if (images.size()==2) {
            imageParams.setMarginEnd(4);
            imageParams2.setMarginStart(4);
            image12.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);
            image2.setVisibility(View.GONE);
            image3.setVisibility(View.GONE);


            image1.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(0).getFile_url()).into(image1);
                }
            });

            image12.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(1).getFile_url()).into(image12);
                }
            });

        }
        // A single document hides every other view and sets both inner margins back to zero.
        if (images.size()==1) {
            imageParams.setMarginEnd(0);
            imageParams2.setMarginStart(0);
            overlayView.setVisibility(View.GONE);
            image12.setVisibility(View.GONE);
            image2.setVisibility(View.GONE);
            image3.setVisibility(View.GONE);

            image1.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(0).getFile_url()).into(image1);
                }
            });

        }
    }
}
