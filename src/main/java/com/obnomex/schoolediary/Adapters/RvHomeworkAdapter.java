/*
 * Binds homework records to row_homework cards for a RecyclerView and lets a search string narrow
 * which records are shown. The adapter keeps two lists: the full source list and the currently
 * shown list. getItemCount and most of the binding read the shown list, and MenuFilterHW swaps it
 * and triggers a full rebind. During binding the adapter sets the date header, approval labels,
 * like and attachment icons, submission colour and completion dot, depending on the logged-in
 * role. A card tap packs the record into a HomeworkDetails fragment and hands it to the hosting
 * Communicator. A like tap is forwarded to OnClickHelper.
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

public class RvHomeworkAdapter extends RecyclerView.Adapter<RvHomeworkAdapter.ViewHolder>
{
    private static final String TAG = "RvHomeworkAdapter";
    /**
     * Full, unfiltered source; the filter always searches this list rather than the current
     * filtered result.
     */
    private final List<HomeworkModel> list;
    /**
     * Rows currently displayed; it starts as the same reference as list and is replaced by
     * publishResults.
     */
    private List<HomeworkModel> filtered;
    private final RvHomeworkAdapter.OnClickHelper helper;
    private final MenuFilterHW menuFilterObj = new MenuFilterHW();
    /**
     * Input pattern of the stored assignment and submission dates, and also the format today's
     * date is rendered in for comparisons.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private final SimpleDateFormat assDateSdf = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
    private Context ctx;
    private final Communicator comm;
    private final String fromApproval;

    /**
     * Callbacks keyed by adapter position; in this adapter the like icon invokes onLikeClicked,
     * while a card tap opens details through the Communicator instead.
     */
    public interface OnClickHelper
    {
        void onCardClicked(int pos);
        void onOpenClicked(int pos);
        void onAttachmentClicked(int pos);
        void onCommentClicked(int pos);
        void onLikeClicked(int pos);
        void onPinnedClicked(int pos);
        void onReminderClicked(int pos);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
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
        private final TextView approvedByTv,notApprovedTv;
        private final LinearLayout approvedByLL;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            this.card = itemView.findViewById(R.id.card);
            this.dateTv = itemView.findViewById(R.id.dateTv);
            this.tvClassCode = itemView.findViewById(R.id.tvHomeworkClassCode);
            this.tvTitle = itemView.findViewById(R.id.tvHomeworkTitle);
            this.tvTeacher = itemView.findViewById(R.id.tvHomeWorkTeacher);
            this.tvSubmissionDate = itemView.findViewById(R.id.tvHomeworkDate);
            this.ivLike = itemView.findViewById(R.id.ivLike);
            this.ivAttachment = itemView.findViewById(R.id.ivAttachment);
            this.tvDraft = itemView.findViewById(R.id.tvDraft);
            this.tvAssDate = itemView.findViewById(R.id.tvAssDate);
            this.hwDotIv = itemView.findViewById(R.id.hwDotIv);
            this.iv = itemView.findViewById(R.id.iv);
            this.approvedByTv = itemView.findViewById(R.id.approvedByTv);
            this.notApprovedTv = itemView.findViewById(R.id.notApprovedTv);
            this.approvedByLL = itemView.findViewById(R.id.approvedByLL);
        }
    }

    public RvHomeworkAdapter(List<HomeworkModel> list, RvHomeworkAdapter.OnClickHelper helper, Context ctx,String fromApproval)
    {
        this.list=list;
        this.helper=helper;
        this.filtered=list;
        // The context must implement Communicator, otherwise this cast throws ClassCastException
        // at construction.
        this.comm = (Communicator)ctx;
        this.fromApproval = fromApproval;
    }

    @NonNull
    @Override
    public RvHomeworkAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_homework, viewGroup, false);
        return new RvHomeworkAdapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int index)
    {
        int pos = viewHolder.getAdapterPosition();
        if(!list.get(index).getCreatedByImage().isEmpty()) {
            Picasso.get().load(list.get(index).getCreatedByImage()).error(R.drawable.ic_user).into(viewHolder.iv);
        }else {
            viewHolder.iv.setImageResource(R.drawable.ic_user);
        }
        if(Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")){
            viewHolder.approvedByLL.setVisibility(View.GONE);
            viewHolder.notApprovedTv.setVisibility(View.GONE);
        }else {
            if (list.get(index).getIsDraft() == 1) {
                viewHolder.approvedByLL.setVisibility(View.GONE);
                viewHolder.notApprovedTv.setVisibility(View.GONE);
            } else {
                if (list.get(index).getApproved().equalsIgnoreCase("1")) {
                    viewHolder.approvedByLL.setVisibility(View.VISIBLE);
                    viewHolder.notApprovedTv.setVisibility(View.GONE);
                } else {
                    viewHolder.approvedByLL.setVisibility(View.GONE);
                    viewHolder.notApprovedTv.setVisibility(View.VISIBLE);
                }
            }
        }
        // The approved-by text is set for every row, even where its container is hidden.
        viewHolder.approvedByTv.setText(String.format(Locale.getDefault(),"%s : %s",viewHolder.itemView.getContext().getString(R.string.approved_by),list.get(index).getApprovedBy()));
        // Keeps only the part before the first space, so a value such as a date followed by a time
        // reduces to its dd-MM-yyyy day.
        String assignmentDate = filtered.get(pos).getAssignmentDate().trim().split(" ")[0];
        String date = assignmentDate;
        try
        {
            Calendar cal = Calendar.getInstance();
            // Each check compares formatted strings rather than Date objects, so only the day,
            // month and year matter.
            if (sdf.format(cal.getTime()).equals(date))
            {
               date = viewHolder.itemView.getContext().getString(R.string.today);
            }
            // Moves the calendar back one day so the same string comparison can detect yesterday.
            cal.add(Calendar.DATE, -1);
            if(sdf.format(cal.getTime()).equals(date))
            {
                date = viewHolder.itemView.getContext().getString(R.string.yesterday);
            }
            // Reformats only when neither label was applied; a dd-MM-yyyy day becomes day,
            // three-letter English month and year. If parsing fails, the raw token stays as the
            // header text.
            if(date.equals(filtered.get(pos).getAssignmentDate().trim().split(" ")[0])){
                date = toSdf.format(sdf.parse(date));
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            Log.e(TAG, "onBindViewHolder: "+e.getLocalizedMessage() );
        }

        viewHolder.dateTv.setText(date);

        // check previous item's date
        if(pos==0)
        {
            viewHolder.dateTv.setVisibility(View.VISIBLE);
        }
        else
        {
            if(assignmentDate.equals(filtered.get(pos-1).getAssignmentDate().trim().split(" ")[0]))
            {
                viewHolder.dateTv.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.dateTv.setVisibility(View.VISIBLE);
            }
        }
        viewHolder.tvTitle.setText(filtered.get(pos).getSubject());

        viewHolder.tvTeacher.setText(filtered.get(pos).getGivenBy());
        try
        {
            // DateFormat.parse reads from the start of the string and can ignore trailing text, so
            // a date followed by a time still parses here. On failure both fields fall back to the
            // raw stored strings.
            viewHolder.tvAssDate.setText(assDateSdf.format(sdf.parse(filtered.get(pos).getAssignmentDate())));
            viewHolder.tvSubmissionDate.setText(assDateSdf.format(sdf.parse(filtered.get(pos).getSubmissionDate())));
        }
        catch (ParseException e)
        {
            viewHolder.tvAssDate.setText(filtered.get(pos).getAssignmentDate());
            viewHolder.tvSubmissionDate.setText(filtered.get(pos).getSubmissionDate());
            e.printStackTrace();
            Log.e(TAG, "onBindViewHolder: ",e );
        }
        viewHolder.tvClassCode.setText(filtered.get(pos).getClassCode());

        if(Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT"))
        {
            viewHolder.ivLike.setVisibility(View.VISIBLE);
            viewHolder.tvClassCode.setVisibility(View.GONE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the icon's space in the layout for staff roles.
            viewHolder.ivLike.setVisibility(View.INVISIBLE);
            viewHolder.tvClassCode.setVisibility(View.VISIBLE);
        }
        if(filtered.get(pos).getIsUserLiked()==1)
        {
            viewHolder.ivLike.setImageResource(R.drawable.ic_liked);
        }
        else
        {
            viewHolder.ivLike.setImageResource(R.drawable.ic_like);
        }
        // The document count is a string, so only the exact text "0" selects the empty paper-clip
        // icon.
        if(filtered.get(pos).getDocumentCount().equalsIgnoreCase("0"))
        {
            viewHolder.ivAttachment.setImageResource(R.drawable.ic_paper_clip_18dp);
        }
        else
        {
            viewHolder.ivAttachment.setImageResource(R.drawable.ic_attachment_attached);
        }
        if(filtered.get(pos).getIsDraft()==1)
        {
            viewHolder.tvDraft.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.tvDraft.setVisibility(View.GONE);
        }

        try
        {
            Calendar cal = Calendar.getInstance();
            // Formatting and re-parsing today drops the time of day, so a submission due today
            // compares equal and is shown green; a date before today is shown red.
            String today = sdf.format(Calendar.getInstance().getTime());
            cal.setTime(sdf.parse(today));

            Date submissionDate = sdf.parse(list.get(pos).getSubmissionDate());

            if (cal.getTime().before(submissionDate) || cal.getTime().equals(submissionDate))
            {
                viewHolder.tvSubmissionDate.setTextColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.greenDark, null));

            }
            else
            {
                viewHolder.tvSubmissionDate.setTextColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.redPrimary, null));
            }

            if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
            {
                viewHolder.hwDotIv.setVisibility(View.VISIBLE);
                // Completion code 0 shows a gray dot if the homework was seen and no dot if
                // unseen; code 1 sets the green dot and code 2 the purple dot.
                if(list.get(pos).getIsHomeworkComplete()==0)
                {
                    if(list.get(pos).getIsHomeworkSeen()==1)
                    {
                        viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_gray_dot);
                    }
                    else
                    {
                        viewHolder.hwDotIv.setVisibility(View.GONE);

                    }
                }
                else
                {
                    if (list.get(pos).getIsHomeworkComplete()==1) //Green
                    {
                        viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_green_dot);
                    }
                    if (list.get(pos).getIsHomeworkComplete()==2) //Purple
                    {
                        viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_purple_dot);
                    }
                }
            }
            else
            {
                viewHolder.hwDotIv.setVisibility(View.GONE);
            }
        }
        catch (ParseException e)
        {
            // When the submission date cannot be parsed, the dot reflects only the seen flag and
            // ignores completion.
            if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
            {
                viewHolder.hwDotIv.setVisibility(View.VISIBLE);
                if(list.get(pos).getIsHomeworkSeen()==1)
                {
                    viewHolder.hwDotIv.setImageResource(R.drawable.ic_hw_gray_dot);
                }
                else
                {
                    viewHolder.hwDotIv.setVisibility(View.GONE);

                }
            }
            else
            {
                viewHolder.hwDotIv.setVisibility(View.GONE);
            }
            e.printStackTrace();
            Log.e(TAG, "onBindViewHolder: ",e );
        }


        viewHolder.card.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The holder may have been removed or not yet laid out when the click arrives;
                // NO_POSITION would make the list lookup below fail.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                HomeworkDetails homeworkDetails= new HomeworkDetails();
                Bundle bundle =new Bundle();
                HomeworkModel data = filtered.get(viewHolder.getAdapterPosition());
                // The cast requires HomeworkModel to implement Serializable, otherwise it throws
                // ClassCastException at click time.
                bundle.putSerializable("HomeWorkModel",(Serializable) data);

                bundle.putInt("pos", viewHolder.getAdapterPosition());
                bundle.putSerializable("hwId", filtered.get(viewHolder.getAdapterPosition()).getId());

                // Any value other than a case-insensitive "yes" is passed on as "no", so the
                // details fragment only ever sees these two values; fromApproval must not be null
                // here.
                if(fromApproval.equalsIgnoreCase("yes")){
                    bundle.putString("FROM_APPROVAL","yes");
                }else {
                    bundle.putString("FROM_APPROVAL","no");
                }

                homeworkDetails.setArguments(bundle);
                comm.openFragment(homeworkDetails,"Homework Details");


            }
        });
        viewHolder.ivLike.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The icon is invisible for other roles, and this check also stops a forwarded
                // like from any non-student session.
                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
                {
                    helper.onLikeClicked(viewHolder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return filtered.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder)
    {
        super.onViewRecycled(holder);
        // Dropping the listeners stops a recycled holder from keeping the previous bind's
        // anonymous listeners; onBindViewHolder installs fresh ones on the next bind.
        holder.card.setOnClickListener(null);
        holder.ivLike.setOnClickListener(null);
    }

    /**
     * Standard Android Filter: performFiltering runs off the main thread and publishResults runs
     * on it, so only publishResults touches the displayed list.
     */
    public class MenuFilterHW extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            // The query is lowercased and trimmed, so " Math " matches a subject such as
            // "Mathematics".
            String charString = charSequence.toString().toLowerCase().trim();
            FilterResults filterResults = new FilterResults();
            int count = list.size();
            List<HomeworkModel> nlist = new ArrayList<>(count);

            // An empty query restores the full list by reference instead of copying it.
            if(charString.equalsIgnoreCase(""))
            {
                nlist = list;
            }
            else
            {
                for (int i=0; i<count; i++)
                {
                    // A record is kept when the query appears as a case-insensitive substring of
                    // its subject, submission date, given-by name or class code.
                    if(list.get(i).getSubject().toLowerCase().contains(charString)
                            || list.get(i).getSubmissionDate().toLowerCase().contains(charString)
                            || list.get(i).getSubmissionDate().toLowerCase().contains(charString)
                            || list.get(i).getGivenBy().toLowerCase().contains(charString)
                            || list.get(i).getClassCode().toLowerCase().contains(charString))

                    {
                        nlist.add(list.get(i));
                    }
                }
            }
            filterResults.values = nlist;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
            // Unchecked cast of the list built in performFiltering. notifyDataSetChanged rebinds
            // every row, which also recomputes the date headers against the new neighbours.
            filtered = (List<HomeworkModel>) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
