/*
 * Shows homework entries as cards in a RecyclerView and narrows them with a text filter. The
 * constructor keeps the full list and starts with the displayed list pointing at the same object.
 * The filter's background step builds a new list from the full list, and its publish step swaps
 * the displayed list and redraws. Binding reads only the displayed list and formats its dd-MM-yyyy
 * date strings. It shows or hides badges based on the logged-in role in Constants.appData. Card
 * taps open a HomeworkDetails fragment through the host Communicator, and like taps go to the
 * OnClickHelper.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Fragments.HomeworkDetails;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every position this adapter hands out, through binding, the details bundle or helper callbacks,
 * is an index into the filtered list, not the full list.
 */
public class RvHomeworkWithFilterAdapter extends RecyclerView.Adapter<RvHomeworkWithFilterAdapter.ViewHolder> implements Filterable {

    /**
     * Full data set that filtering always starts from; only the reference is final, so the
     * caller's list contents decide what every filter pass sees.
     */
    private final List<HomeworkModel> list;
    /**
     * Rows currently shown; aliases list until a non-empty query replaces it with a new ArrayList,
     * and an empty query makes it alias list again.
     */
    private List<HomeworkModel> filtered;
    private final OnClickHelper helper;
    /**
     * One shared filter instance, so every getFilter call returns the same object.
     */
    private final MenuFilterHW menuFilterObj = new MenuFilterHW();
    private Context ctx;
    private final Communicator comm;
    /**
     * Only a case-insensitive "yes" is passed on as "yes"; every other value is forwarded as "no".
     */
    private final String fromApproval;
    /**
     * Input format expected for both assignment and submission date strings in HomeworkModel; the
     * other two formats are output only.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private final SimpleDateFormat assDateSdf = new SimpleDateFormat("dd MMM", Locale.ENGLISH);

    public RvHomeworkWithFilterAdapter(List<HomeworkModel> list, OnClickHelper helper, Context ctx, String fromApproval) {
        this.list = list;
        this.helper = helper;
        this.ctx = ctx;
        this.filtered = list;
        // The context must implement Communicator, or this cast throws ClassCastException when the
        // adapter is built.
        this.comm = (Communicator) ctx;
        this.fromApproval = fromApproval;
    }

    @NonNull
    @Override
    public RvHomeworkWithFilterAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_homework, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RvHomeworkWithFilterAdapter.ViewHolder viewHolder, int position) {

        // A non-empty image URL is loaded asynchronously with ic_user on error; an empty one sets
        // ic_user directly.
        if (!filtered.get(position).getCreatedByImage().isEmpty()) {
            Picasso.get().load(filtered.get(position).getCreatedByImage()).error(R.drawable.ic_user).into(viewHolder.iv);
        } else {
            viewHolder.iv.setImageResource(R.drawable.ic_user);
        }

        // Branch order matters: the role check wins over draft, and draft wins over approval, so
        // parent users and drafts never show either approval badge.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            viewHolder.approvedByLL.setVisibility(View.GONE);
            viewHolder.notApprovedTv.setVisibility(View.GONE);
        } else if (filtered.get(position).getIsDraft() == 1) {
            viewHolder.approvedByLL.setVisibility(View.GONE);
            viewHolder.notApprovedTv.setVisibility(View.GONE);
        } else if (filtered.get(position).getApproved().equalsIgnoreCase("1")) {
            viewHolder.approvedByLL.setVisibility(View.VISIBLE);
            viewHolder.notApprovedTv.setVisibility(View.GONE);
        } else {
            viewHolder.approvedByLL.setVisibility(View.GONE);
            viewHolder.notApprovedTv.setVisibility(View.VISIBLE);
        }

        // Set on every row, even when approvedByLL is hidden.
        viewHolder.approvedByTv.setText(String.format(Locale.getDefault(), "%s : %s", viewHolder.itemView.getContext().getString(R.string.approved_by), filtered.get(position).getApprovedBy()));

        String string;

        // Builds the date header: the raw dd-MM-yyyy string becomes "today", "yesterday" or a dd
        // MMM yyyy date.
        string = filtered.get(position).getAssignmentDate();

        try {
            Calendar today = Calendar.getInstance();
            if (sdf.format(today.getTime()).equals(string))
                string = ctx.getString(R.string.today);

            // Mutates the same Calendar back one day, so the next comparison is against
            // yesterday's date.
            today.add(Calendar.DATE, -1);

            if (sdf.format(today.getTime()).equals(string))
                string = ctx.getString(R.string.yesterday);

            // The string still equals the model value only when neither replacement happened, so
            // only then is it reparsed into the longer format.
            if (string.equals(filtered.get(position).getAssignmentDate())) {
                Date date = sdf.parse(string);
                string = toSdf.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        viewHolder.dateTv.setText(string);
        // The header is shown on the first row and wherever the assignment date differs from the
        // previous row's. Same-date rows share one header only when they are adjacent in filtered.
        if (position == 0)
            viewHolder.dateTv.setVisibility(View.VISIBLE);
        else {
            if (filtered.get(position).getAssignmentDate().equals(filtered.get(position - 1).getAssignmentDate()))
                viewHolder.dateTv.setVisibility(View.GONE);
            else
                viewHolder.dateTv.setVisibility(View.VISIBLE);
        }

        viewHolder.tvTitle.setText(filtered.get(position).getSubject());
        viewHolder.tvTeacher.setText(filtered.get(position).getGivenBy());
        try {
            // Both short dates share one try, so a bad assignment date also skips setting the
            // submission date.
            viewHolder.tvAssDate.setText(assDateSdf.format(sdf.parse(filtered.get(position).getAssignmentDate())));
            viewHolder.tvSubmissionDate.setText(assDateSdf.format(sdf.parse(filtered.get(position).getSubmissionDate())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.tvClassCode.setText(filtered.get(position).getClassCode());
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT"))
            viewHolder.tvClassCode.setVisibility(View.GONE);
        else
            viewHolder.tvClassCode.setVisibility(View.VISIBLE);

        if (filtered.get(position).getIsUserLiked() == 1)
            viewHolder.ivLike.setImageResource(R.drawable.ic_liked);
        else
            viewHolder.ivLike.setImageResource(R.drawable.ic_like);

        if (filtered.get(position).getDocumentCount().equalsIgnoreCase("0"))
            viewHolder.ivAttachment.setImageResource(R.drawable.ic_paper_clip_18dp);
        else
            viewHolder.ivAttachment.setImageResource(R.drawable.ic_attachment_attached);

        if (filtered.get(position).getIsDraft() == 1)
            viewHolder.tvDraft.setVisibility(View.VISIBLE);
        else
            viewHolder.tvDraft.setVisibility(View.GONE);

        try {
            Calendar today = Calendar.getInstance();
            // Formatting and reparsing drops the time of day, so today is midnight and the
            // comparisons below are per day.
            today.setTime(sdf.parse(sdf.format(Calendar.getInstance().getTime())));
            Date submissionDate = sdf.parse(filtered.get(position).getSubmissionDate());

            // Red only when the submission day is strictly before today. If it was yesterday,
            // today is neither before it nor equal to it, so the text is red; today or later gives
            // green.
            int textColor = !today.getTime().before(submissionDate) && !today.getTime().equals(submissionDate) ? R.color.redPrimary : R.color.greenDark;
            viewHolder.tvSubmissionDate.setTextColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), textColor, null));

            // The like icon and status dot are visible only for STUDENT_PARENT. For others the
            // like icon stays INVISIBLE, keeping its layout space, and the dot is GONE.
            if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                viewHolder.ivLike.setVisibility(View.VISIBLE);
                viewHolder.hwDotIv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivLike.setVisibility(View.INVISIBLE);
                viewHolder.hwDotIv.setVisibility(View.GONE);
            }

            // Dot states: incomplete shows gray if seen and no image otherwise; complete value 1
            // is green and 2 is purple. Any other value leaves the image from an earlier binding.
            if (filtered.get(position).getIsHomeworkComplete() == 0) {
                if (filtered.get(position).getIsHomeworkSeen() == 1) {
                    viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_gray_dot);
                } else {
                    viewHolder.hwDotIv.setImageResource(0);
                }
            } else {
                if (filtered.get(position).getIsHomeworkComplete() == 1) {
                    viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_green_dot);
                }
                if (filtered.get(position).getIsHomeworkComplete() == 2) {
                    viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_purple_dot);

                }

            }
        } catch (ParseException e) {
            // Reached when the submission date fails to parse, which happens before the visibility
            // and completion steps. So visibility stays as previously bound, and the dot reflects
            // only the seen flag.
            if (filtered.get(position).getIsHomeworkSeen() == 1) {
                viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_gray_dot);
            } else {
                viewHolder.hwDotIv.setImageResource(0);
            }
            e.printStackTrace();
            Log.e("School eDiary", "onBindViewHolder: ", e);
        }

        // The listener is installed on each bind and reads the holder's current adapter position
        // at click time rather than the bound position, which can go stale after changes.
        viewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the item was removed or its layout is pending, so the tap is
                // ignored.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                HomeworkDetails homeworkDetails = new HomeworkDetails();
                Bundle bnd = new Bundle();
                // HomeworkModel must implement Serializable for this cast to succeed at click
                // time.
                bnd.putSerializable("HomeWorkModel", (Serializable) filtered.get(viewHolder.getAdapterPosition()));
                // This index is into filtered, so it differs from the full-list index whenever a
                // query is active.
                bnd.putInt("pos", viewHolder.getAdapterPosition());
                bnd.putSerializable("hwId", filtered.get(viewHolder.getAdapterPosition()).getId());
                if (fromApproval.equalsIgnoreCase("yes")) {
                    bnd.putString("FROM_APPROVAL", "yes");
                } else {
                    bnd.putString("FROM_APPROVAL", "no");
                }
                homeworkDetails.setArguments(bnd);
                comm.openFragment(homeworkDetails, "Homework Details");

            }
        });


        viewHolder.ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps from other roles do nothing, matching the invisible icon set above.
                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
                    helper.onLikeClicked(viewHolder.getAdapterPosition());
            }
        });


    }

    @Override
    public int getItemCount() {
        // Counts the filtered rows, so an empty query result shows an empty list.
        return filtered.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops the listeners when a holder is recycled; onBindViewHolder installs new ones on the
        // next bind.
        holder.card.setOnClickListener(null);
        holder.ivLike.setOnClickListener(null);
    }

    @Override
    public Filter getFilter() {
        return menuFilterObj;
    }

    public class MenuFilterHW extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive substring search on a lowercased, trimmed query.
            String query = constraint.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();
            List<HomeworkModel> filteredList;
            int count = list.size();
            filteredList = new ArrayList<>(count);

            // An empty or whitespace-only query discards the preallocated list and returns the
            // full list reference itself.
            if (query.equalsIgnoreCase("")) {
                filteredList = list;
            } else {
                for (int i = 0; i < count; i++) {
                    // A model is kept if any of its subject, submission date text, given-by name
                    // or class code contains the query. Submission dates match in their raw
                    // dd-MM-yyyy form.
                    if (list.get(i).getSubject().toLowerCase().contains(query) ||
                            list.get(i).getSubmissionDate().toLowerCase().contains(query) ||
                            list.get(i).getSubmissionDate().toLowerCase().contains(query) ||
                            list.get(i).getGivenBy().toLowerCase().contains(query) ||
                            list.get(i).getClassCode().toLowerCase().contains(query)) {
                        filteredList.add(list.get(i));
                    }
                }
            }
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread after performFiltering, so swapping the list and
            // redrawing every row here is done on the main thread.
            filtered = (List<HomeworkModel>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Of these callbacks, only onLikeClicked is invoked by this adapter, with a position in the
     * filtered list.
     */
    public interface OnClickHelper {
        void onCardClicked(int pos);

        void onLikeClicked(int pos);

        void onPinnedClicked(int pos);

        void onAttachmentClicked(int pos);

        void onOpenClicked(int pos);

        void onCommentClicked(int pos);

        void onReminderClicked(int pos);
    }

    /**
     * Looks up each row_homework child view once per holder so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView card;
        private final TextView dateTv;
        private final TextView tvClassCode;
        private final TextView tvTitle;
        private final TextView tvTeacher;
        private final TextView tvSubmissionDate;
        private final ImageView ivLike;
        private final ImageView ivAttachment;
        private final TextView tvDraft;
        private final TextView tvAssDate;
        private final ImageView hwDotIv;
        private final ImageView iv;
        private final TextView approvedByTv;
        private final TextView notApprovedTv;
        private final LinearLayout approvedByLL;

        public ViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card);
            dateTv = view.findViewById(R.id.dateTv);
            tvClassCode = view.findViewById(R.id.tvHomeworkClassCode);
            tvTitle = view.findViewById(R.id.tvHomeworkTitle);
            tvTeacher = view.findViewById(R.id.tvHomeWorkTeacher);
            tvSubmissionDate = view.findViewById(R.id.tvHomeworkDate);
            ivLike = view.findViewById(R.id.ivLike);
            ivAttachment = view.findViewById(R.id.ivAttachment);
            tvDraft = view.findViewById(R.id.tvDraft);
            tvAssDate = view.findViewById(R.id.tvAssDate);
            hwDotIv = view.findViewById(R.id.hwDotIv);
            iv = view.findViewById(R.id.iv);
            approvedByTv = view.findViewById(R.id.approvedByTv);
            notApprovedTv = view.findViewById(R.id.notApprovedTv);
            approvedByLL = view.findViewById(R.id.approvedByLL);
        }
    }
}
