/*
 * Shows notice-board posts as cards in a RecyclerView, binding each row from the filtered list
 * while keeping the full list for searches and for mapping positions back. The Filter returned by
 * getFilter matches a query against subject, category and posting time, then swaps filtered and
 * redraws the list. Each row gets a publisher or school image through Picasso, a day header,
 * formatted times, a category colour and role-dependent like, approval and seen markers. Card taps
 * open a NoticeDetails fragment through the host's Communicator, and like taps go to OnClickHelper
 * with the index in the full list.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Fragments.NoticeDetails;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.NoticeBoardModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RvNoticeBoardAdapter extends RecyclerView.Adapter<RvNoticeBoardAdapter.ViewHolder> implements Filterable {
    private static final String TAG = "RvNoticeBoardAdapter";
    /**
     * Full, unfiltered notices; searches always run against it, and like clicks are reported as
     * indexes into it.
     */
    private final List<NoticeBoardModel> list;
    /**
     * Rows actually displayed; it starts as the same list object as list and is replaced by each
     * filter result.
     */
    private List<NoticeBoardModel> filtered;
    private final OnClickHelper helper;
    private final MenuFiler menuFilterObj = new MenuFiler();
    private Context ctx;
    private final Communicator comm;
    private Color color;
    /**
     * sdf matches the day token of postedOn and is used for the today and yesterday checks; toSdf
     * is the header form for older days.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    /**
     * responseSdf parses the full postedOn text, and postedOnSdf renders it on the card without
     * the year.
     */
    private final SimpleDateFormat responseSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
    private final SimpleDateFormat postedOnSdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH);

    /**
     * Row action callbacks; of these, this adapter only invokes onLikeClicked.
     */
    public interface OnClickHelper {
        void onPinClicked(int pos);

        void onCardClicked(int pos);

        void onAttachmentClicked(int pos);

        void onReminderClicked(int pos);

        void onCommentClicked(int pos);

        void onOpenClicked(int pos);

        void onLikeClicked(int pos);
    }

    /**
     * ctx must implement Communicator, or the cast throws ClassCastException; the list is kept by
     * reference, so the caller's changes appear after a notify.
     */
    public RvNoticeBoardAdapter(List<NoticeBoardModel> list, OnClickHelper helper, Context ctx) {
        this.list = list;
        this.helper = helper;
        this.filtered = list;
        this.comm = (Communicator) ctx;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final ImageView iv;
        private final TextView tvTitle, postDateTv, tvCategory, dateTv;
        private final ImageView ivThumb, ivAttachment, isSeenIv;
        private final TextView tvNoticeApproval;

        public ViewHolder(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.card);
            iv = (ImageView) v.findViewById(R.id.iv);
            tvTitle = (TextView) v.findViewById(R.id.tvNoticeTitle);
            postDateTv = (TextView) v.findViewById(R.id.tvNoticeDate);
            tvCategory = (TextView) v.findViewById(R.id.tvNoticeCategory);
            ivThumb = (ImageView) v.findViewById(R.id.ivThumb);
            tvNoticeApproval = (TextView) v.findViewById(R.id.tvNoticeApproval);
            ivAttachment = (ImageView) v.findViewById(R.id.ivAttachment);
            isSeenIv = (ImageView) v.findViewById(R.id.isSeenIv);
            dateTv = (TextView) v.findViewById(R.id.dateTv);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // An empty publisher image falls back to the school image, and an empty school image to
        // the ic_user drawable; failed loads also show ic_user.
        if (!filtered.get(position).getPublishedByImage().isEmpty()) {
            Picasso.get()
                    .load(filtered.get(position).getPublishedByImage())
                    .error(R.drawable.ic_user)
                    .into(viewHolder.iv);
        } else {
            if (!Constants.appData.getSchoolImage().isEmpty()) {
                Picasso.get()
                        .load(Constants.appData.getSchoolImage())
                        .error(R.drawable.ic_user)
                        .into(viewHolder.iv);
            } else
                viewHolder.iv.setImageResource(R.drawable.ic_user);
        }

        final int pos = viewHolder.getAdapterPosition();

        Log.e(TAG, "onBindViewHolder: " + filtered.get(pos).getPostedOn());

        // postedOn is expected as dd-MM-yyyy hh:mm a, so the first space-separated token is the
        // dd-MM-yyyy day used for the header.
        String postedDate = filtered.get(pos).getPostedOn().trim().split(" ")[0];
        String date = postedDate;

        // the header reads "today", "yesterday" or the formatted date
        try {
            Calendar calendar = Calendar.getInstance();
            if (sdf.format(calendar.getTime()).equals(date)) {
                date = viewHolder.itemView.getContext().getString(R.string.today);
            }

            // Stepping the calendar back one day gives yesterday in dd-MM-yyyy form for the second
            // comparison.
            calendar.add(Calendar.DATE, -1);
            if (sdf.format(calendar.getTime()).equals(date))
                date = viewHolder.itemView.getContext().getString(R.string.yesterday);

            // Only a day that matched neither today nor yesterday still equals postedDate; it is
            // reformatted as dd MMM yyyy, and if parsing fails the raw token stays as the header.
            if (date.equals(postedDate)) {
                date = toSdf.format(sdf.parse(date));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "onBindViewHolder: " + e.getLocalizedMessage());
        }

        viewHolder.dateTv.setText(date);

        // the date header is shown only for the first notice of each day
        if (pos == 0)
            viewHolder.dateTv.setVisibility(View.VISIBLE);
        else {
            // Comparing with the previous row's day token gives one header per day only when
            // notices of the same day are adjacent in filtered.
            if (postedDate.equals(filtered.get(pos - 1).getPostedOn().trim().split(" ")[0]))
                viewHolder.dateTv.setVisibility(View.GONE);
            else
                viewHolder.dateTv.setVisibility(View.VISIBLE);
        }


        viewHolder.tvTitle.setText(filtered.get(pos).getSubject());


        try {
            // A postedOn that responseSdf can't parse is shown unchanged.
            viewHolder.postDateTv.setText(postedOnSdf.format(responseSdf.parse(filtered.get(pos).getPostedOn())));
        } catch (ParseException e) {
            viewHolder.postDateTv.setText(filtered.get(pos).getPostedOn());
        }


        viewHolder.tvCategory.setText(filtered.get(pos).getCategory());

        try {
            // An invalid or unknown colour string falls back to a fixed blue;
            // NumberFormatException is a subclass of IllegalArgumentException, so both branches do
            // the same.
            viewHolder.tvCategory.setBackgroundColor(Color.parseColor(filtered.get(pos).getCategoryCol()));
        } catch (NumberFormatException e) {
            viewHolder.tvCategory.setBackgroundColor(Color.parseColor("#0d47a1"));
        } catch (IllegalArgumentException e) {
            viewHolder.tvCategory.setBackgroundColor(Color.parseColor("#0d47a1"));
        }
        if (filtered.get(pos).getIsUserLiked() == 1) {
            viewHolder.ivThumb.setImageResource(R.drawable.ic_liked);
        } else {
            viewHolder.ivThumb.setImageResource(R.drawable.ic_like);
        }

        // Student/parent users see the like icon; other roles get INVISIBLE, which keeps its
        // space, and see the approval tag only for drafts (isDraft not 0).
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            viewHolder.ivThumb.setVisibility(View.VISIBLE);
            viewHolder.tvNoticeApproval.setVisibility(View.GONE);
        } else {
            viewHolder.ivThumb.setVisibility(View.INVISIBLE);
            if (filtered.get(pos).getIsDraft() == 0)
                viewHolder.tvNoticeApproval.setVisibility(View.GONE);
            else
                viewHolder.tvNoticeApproval.setVisibility(View.VISIBLE);
        }

        // documentCount is a string; exactly "0" shows the plain clip, anything else the attached
        // icon.
        if (filtered.get(pos).getDocumentCount().equalsIgnoreCase("0")) {
            viewHolder.ivAttachment.setImageResource(R.drawable.ic_paper_clip_18dp);
        } else {
            viewHolder.ivAttachment.setImageResource(R.drawable.ic_attachment_attached);
        }

        // The grey dot marks notices with a nonzero seen flag and is shown only to student/parent
        // users.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            if (filtered.get(pos).getIsNoticeBoardSeen() == 0) {
                viewHolder.isSeenIv.setVisibility(View.GONE);
            } else {
                viewHolder.isSeenIv.setVisibility(View.VISIBLE);
                viewHolder.isSeenIv.setImageResource(R.drawable.ic_hw_gray_dot);
            }

        } else {
            viewHolder.isSeenIv.setVisibility(View.GONE);
        }


        viewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, and a row being removed (NO_POSITION)
                // ignores the tap.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                NoticeDetails noticeFragment = new NoticeDetails();
                Bundle args = new Bundle();
                // The model must be Serializable for this cast; the fragment gets its position in
                // filtered, not in list.
                args.putSerializable("NoticeBoardModel", (Serializable) filtered.get(viewHolder.getAdapterPosition()));
                args.putInt("pos", viewHolder.getAdapterPosition());
                noticeFragment.setArguments(args);
                comm.openFragment(noticeFragment, "DrawerNoticeDetails");
            }
        });

        viewHolder.ivThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Likes are only for student/parent users; indexOf turns the filtered position
                // into the index in the full list, so the helper gets a usable position while a
                // search is active.
                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
                    helper.onLikeClicked(list.indexOf(filtered.get(viewHolder.getAdapterPosition())));
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_notices, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Listeners are dropped on recycle and set again on the next bind.
        holder.card.setOnClickListener(null);
        holder.ivThumb.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    @Override
    public Filter getFilter() {
        return menuFilterObj;
    }

    public class MenuFiler extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching ignores case, since query and fields are both lowercased, and ignores
            // spaces around the query.
            String filterString = constraint.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();

            final List<NoticeBoardModel> nameList = list;
            int count = nameList.size();

            List<NoticeBoardModel> filteredStudents = new ArrayList<>(count);


            // An empty or all-space query returns list itself, so filtered points at the full list
            // again.
            if (filterString.equalsIgnoreCase("")) {
                filteredStudents = list;
            } else {
                for (int i = 0; i < count; i++) {
                    // A notice matches if the query is a substring of its subject, category or raw
                    // postedOn text, so part of a date also matches; e.g. "exam" matches the
                    // subject "Final Exam".
                    if (list.get(i).getSubject().toLowerCase().contains(filterString)
                            || list.get(i).getCategory().toLowerCase().contains(filterString)
                            || list.get(i).getPostedOn().toLowerCase().contains(filterString))
                        filteredStudents.add(list.get(i));
                }
            }


            results.values = filteredStudents;
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs this on the main thread after performFiltering finishes in the
            // background; the whole list is redrawn because items can move.
            filtered = (List<NoticeBoardModel>) results.values;
            notifyDataSetChanged();

        }
    }

}
