/*
 * Binds class-diary entries into list rows. Which approval, like, seen and class-code views appear
 * depends on the logged-in role read from Constants.appData, and each entry's date becomes a day
 * header. The adapter keeps the full list plus a filtered view of it that every bind reads. The
 * nested filter builds a new filtered list from a search string matched against subject, author,
 * date and class code, and publishResults swaps that list in before a full redraw. Row taps open a
 * ClassDiaryDetails fragment through the Communicator that the context must implement. Like taps
 * report the item's index in the full list to the OnClickHelper.
 */
package com.obnomex.schoolediary.Adapters;

import android.annotation.SuppressLint;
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
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Fragments.ClassDiaryDetails;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ClassDiaryModel;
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

public class RvClassDiaryAdapter extends RecyclerView.Adapter<RvClassDiaryAdapter.ViewHolder> implements Filterable {

    private static final String TAG = "RvClassDiaryAdapter";
    /**
     * Unfiltered source: the filter always searches this list, and like taps translate positions
     * back into indices of this list.
     */
    private final List<ClassDiaryModel> list;
    /**
     * Starts as the very same object as list, and becomes it again after an empty-query filter, so
     * the two are only distinct after a non-empty search; getItemCount and every bind read this
     * one.
     */
    private List<ClassDiaryModel> filtered;
    private final OnClickHelper helper;
    /**
     * sdf reads the day token of the raw date as day-month-year and is also used to compare days;
     * toSdf renders the long header form with a short English month name.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH), toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private final Communicator comm;
    private final String fromApproval;
    private final MenuFilterCD menuFilerObj = new MenuFilterCD();
    private Context ctx;

    public RvClassDiaryAdapter(List<ClassDiaryModel> list, OnClickHelper helper, Context ctx, String fromApproval) {
        this.list = list;
        this.helper = helper;
        this.ctx = ctx;
        // The context is cast here, so passing a Context that does not implement Communicator
        // fails at construction with a ClassCastException rather than later on a tap.
        this.comm = (Communicator) ctx;
        this.filtered = list;
        this.fromApproval = fromApproval;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_classdiary, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Short day-and-month form used for the per-row date label, separate from the header format.
     */
    private final SimpleDateFormat assDateSdf = new SimpleDateFormat("dd MMM", Locale.ENGLISH);

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int pos = holder.getAdapterPosition();
        if (!filtered.get(pos).getCreatedByImage().isEmpty()){
            Picasso.get().load(filtered.get(pos).getCreatedByImage()).error(R.drawable.ic_user).into(holder.iv);
        } else {
            holder.iv.setImageResource(R.drawable.ic_user);
        }

        // Student/parent users never see approval state; for other roles drafts hide it too, an
        // approved value of "1" shows the approved-by row, and any other value shows the
        // not-approved label.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            holder.approvedByLL.setVisibility(View.GONE);
            holder.notApprovedTv.setVisibility(View.GONE);
        } else {
            if (filtered.get(pos).getIsDraft() == 1){
                holder.approvedByLL.setVisibility(View.GONE);
                holder.notApprovedTv.setVisibility(View.GONE);
            } else {
                if (filtered.get(pos).getApproved().equalsIgnoreCase("1")) {
                    holder.approvedByLL.setVisibility(View.VISIBLE);
                    holder.notApprovedTv.setVisibility(View.GONE);
                } else {
                    holder.approvedByLL.setVisibility(View.GONE);
                    holder.notApprovedTv.setVisibility(View.VISIBLE);
                }
            }
        }

        // Text is set even when the row is hidden, so it is ready if visibility changes on a later
        // bind.
        holder.approvedByTv.setText(String.format(Locale.getDefault(), "%s : %s", holder.itemView.getContext().getString(R.string.approved_by), filtered.get(pos).getApprovedBy()));

        // Only the part before the first space is kept, so a value carrying a time after the date
        // yields just its day token.
        String dateStr = filtered.get(pos).getAssignmentDate().trim().split(" ")[0];
        try {
            Date Hdate = sdf.parse(dateStr);
            Calendar calendar = Calendar.getInstance();
            Date today = calendar.getTime();
            // Comparing the formatted strings rather than the Date objects compares calendar days
            // and ignores the time of day.
            if (sdf.format(today).equals(sdf.format(Hdate))) {
                dateStr = ctx.getString(R.string.today);
            }
            // The same calendar is stepped back one day to get yesterday; a date can match at most
            // one of the two checks.
            calendar.add(Calendar.DATE, -1);
            Date yesterday = calendar.getTime();
            if (sdf.format(yesterday).equals(sdf.format(Hdate))) {
                dateStr = ctx.getString(R.string.yesterday);
            }

            // If neither label replaced dateStr it still equals the raw token, so it is reparsed
            // and shown in the long form; on a ParseException dateStr stays the raw token.
            if (dateStr.equals(filtered.get(pos).getAssignmentDate().trim().split(" ")[0])) {
                Date date = sdf.parse(dateStr);
                dateStr = toSdf.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "onBindViewHolder: " + e.getLocalizedMessage());
        }

        holder.dateTv.setText(dateStr);

        // show the date header only where the raw date differs from the previous item's
        if (pos == 0) {
            holder.dateTv.setVisibility(View.VISIBLE);
        } else {
            // Raw day tokens are compared, not the display labels, so a header appears once per
            // run of consecutive entries with the same day, e.g. three entries in a row sharing a
            // day show the header only on the first.
            String dateStr1 = filtered.get(pos - 1).getAssignmentDate().trim().split(" ")[0];
            if (filtered.get(pos).getAssignmentDate().trim().split(" ")[0].equals(dateStr1)) {
                holder.dateTv.setVisibility(View.GONE);
            } else {
                holder.dateTv.setVisibility(View.VISIBLE);
            }
        }


        holder.tvSubjectTitle.setText(filtered.get(pos).getSubject());
        holder.tvSubjectTeacher.setText(filtered.get(pos).getGivenBy());
        holder.tvClassDiaryDate.setText(filtered.get(pos).getAssignmentDate());
        try {
            // parse(String) reads from the start and ignores trailing text, so a date followed by
            // a time still parses; the label set just above stays if parsing fails.
            holder.tvClassDiaryDate.setText(assDateSdf.format(sdf.parse(filtered.get(pos).getAssignmentDate())));
        } catch (ParseException e) {
            holder.tvClassDiaryDate.setText(filtered.get(pos).getAssignmentDate());
            e.printStackTrace();
            Log.e(TAG, "onBindViewHolder: ", e);
        }
        holder.tvClassCode.setText(filtered.get(pos).getClassCode());

        // Student/parent users see the like icon and no class code; others see the class code,
        // with the like icon INVISIBLE so it still keeps its space in the layout.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            holder.ivLike.setVisibility(View.VISIBLE);
            holder.tvClassCode.setVisibility(View.GONE);
        } else {
            holder.ivLike.setVisibility(View.INVISIBLE);
            holder.tvClassCode.setVisibility(View.VISIBLE);
        }

        if (filtered.get(pos).getIsUserLiked() == 1) {
            holder.ivLike.setImageResource(R.drawable.ic_liked);
        } else {
            holder.ivLike.setImageResource(R.drawable.ic_like);
        }

        // The document count arrives as a string, so zero is detected by comparing with "0".
        if (filtered.get(pos).getDocumentCount().equalsIgnoreCase("0")) {
            holder.ivAttachment.setImageResource(R.drawable.ic_paper_clip_18dp);
        } else {
            holder.ivAttachment.setImageResource(R.drawable.ic_attachment_attached);
        }

        if (filtered.get(pos).getIsDraft() == 1) {
            holder.tvDraft.setVisibility(View.VISIBLE);
        } else holder.tvDraft.setVisibility(View.GONE);

        // The gray seen dot is shown only to student/parent users and only when the entry's seen
        // flag is non-zero.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            if (filtered.get(pos).getIsClassDiarySeen() == 0) {
                holder.isSeenIv.setVisibility(View.GONE);
            } else {
                holder.isSeenIv.setVisibility(View.VISIBLE);
                holder.isSeenIv.setImageResource(R.drawable.ic_hw_gray_dot);
            }
        } else {
            holder.isSeenIv.setVisibility(View.GONE);
        }

        // Position is re-read at click time because the bound position can be stale after
        // filtering or inserts; a holder that has left the adapter returns NO_POSITION and the tap
        // is ignored.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                ClassDiaryDetails details = new ClassDiaryDetails();
                Bundle bundle = new Bundle();
                // The model is cast to Serializable, so a model type that is not serializable
                // throws here; the details fragment also gets the id, the position within the
                // filtered list and a yes/no approval flag.
                bundle.putSerializable("ClassDiaryModel", (Serializable) filtered.get(holder.getAdapterPosition()));
                bundle.putString("cdId", filtered.get(holder.getAdapterPosition()).getId());
                bundle.putInt("pos", holder.getAdapterPosition());
                if (fromApproval.equalsIgnoreCase("yes")) {
                    bundle.putString("FROM_APPROVAL", "yes");
                } else {
                    bundle.putString("FROM_APPROVAL", "no");
                }
                details.setArguments(bundle);
                comm.openFragment(details, "DrawerClassDiaryDetails");
            }
        });

        holder.ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // indexOf maps the filtered position back to the full list using the model's
                // equals; it yields -1 if the item is not found there.
                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
                    helper.onLikeClicked(list.indexOf(filtered.get(holder.getAdapterPosition())));
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing listeners on recycle drops the click closures that capture this holder until it
        // is bound again.
        holder.card.setOnClickListener(null);
        holder.ivLike.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    @Override
    public Filter getFilter() {
        return menuFilerObj;
    }

    public class MenuFilterCD extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // The query is lowercased and trimmed once so each field can be matched with a plain
            // contains.
            String charString = charSequence.toString().toLowerCase().trim();

            FilterResults filterResults = new FilterResults();
            final List<ClassDiaryModel> list1 = RvClassDiaryAdapter.this.list;
            int count = list1.size();

            List<ClassDiaryModel> nlist = new ArrayList<>(count);

            // An empty query hands back the full list object itself, not a copy, so filtered and
            // list become the same object again.
            if (charString.equalsIgnoreCase("")) {
                nlist = list1;
            } else {
                /*traversing the list and comparing each item with the searched keyword*/
                for (int k = 0; k < count; k++) {
                    // Case-insensitive substring match on each field, e.g. the query "math" keeps
                    // an entry whose subject is "Mathematics"; the date is matched as its raw
                    // string.
                    boolean bool = list1.get(k).getSubject().toLowerCase().contains(charString);
                    boolean bool1 = list1.get(k).getGivenBy().toLowerCase().contains(charString);
                    boolean bool2 = list1.get(k).getAssignmentDate().toLowerCase().contains(charString);
                    boolean bool3 = list1.get(k).getClassCode().toLowerCase().contains(charString);

                    /*the item is kept if any field matches*/
                    if (bool || bool1 || bool2 || bool3) {
                        nlist.add(list1.get(k));
                    }
                }
            }
            filterResults.values = nlist;
            return filterResults;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replacing the list wholesale leaves no per-item change set, hence the full
            // notifyDataSetChanged.
            filtered = (List<ClassDiaryModel>) filterResults.values;

            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's views once per inflated row so binding avoids repeated findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateTv;
        private final TextView tvClassCode;
        private final TextView tvSubjectTitle;
        private final TextView tvSubjectTeacher;
        private final TextView tvClassDiaryDate;
        private final ImageView ivLike;
        private final ImageView ivComment;
        private final ImageView ivAttachment;
        private final ImageView ivPin;
        private final TextView tvDraft;
        private final ImageView isSeenIv;
        private final CardView card;
        private final ImageView iv;
        private final TextView approvedByTv;
        private final TextView notApprovedTv;
        private final LinearLayout approvedByLL;

        public ViewHolder(View view) {
            super(view);

            card = view.findViewById(R.id.card);
            dateTv = itemView.findViewById(R.id.dateTv);
            tvClassCode = itemView.findViewById(R.id.tvClassDiaryClassCode);
            tvSubjectTitle = itemView.findViewById(R.id.tvSubjectTitle);
            tvSubjectTeacher = itemView.findViewById(R.id.tvSubjectTeacher);
            tvClassDiaryDate = itemView.findViewById(R.id.tvClassDiaryDate);
            ivLike = itemView.findViewById(R.id.ivLike);
            ivComment = itemView.findViewById(R.id.ivComment);
            ivAttachment = itemView.findViewById(R.id.ivAttachment);
            ivPin = itemView.findViewById(R.id.ivPin);
            tvDraft = itemView.findViewById(R.id.tvDraft);
            isSeenIv = itemView.findViewById(R.id.isSeenIv);
            iv = itemView.findViewById(R.id.iv);
            approvedByTv = itemView.findViewById(R.id.approvedByTv);
            notApprovedTv = itemView.findViewById(R.id.notApprovedTv);
            approvedByLL = itemView.findViewById(R.id.approvedByLL);

        }
    }

    public interface OnClickHelper {
        void onCardClicked(int position);

        void onOpenClicked(int position);

        void onLikeClicked(int position);

        void onCommentClicked(int position);

        void onAttachmentClicked(int position);

        void onPinnedClicked(int position);

        void onReminderClicked(int position);
    }
}
