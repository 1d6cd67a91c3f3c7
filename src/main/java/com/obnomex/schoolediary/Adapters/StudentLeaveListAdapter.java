/*
 * Shows leave applications in a list that can be searched, and opens a details screen when a row
 * is tapped. Two lists are kept: `list` holds every application and `filtered` holds the rows on
 * screen. Both start as the same list object. The filter always searches `list`, and
 * `publishResults` then replaces `filtered` and redraws. Binding, the item count and clicks all
 * read `filtered`, so a position always refers to the rows currently shown. The hosting Context
 * must implement Communicator, which is what actually shows the details fragment.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Fragments.MyLeaveDetails;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LeaveModel;
import com.obnomex.schoolediary.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StudentLeaveListAdapter extends RecyclerView.Adapter<StudentLeaveListAdapter.VH> implements Filterable {

    private Context ctx;
    private List<LeaveModel> list;
    /**
     * Rows currently displayed. It is replaced whole by publishResults and is never edited in
     * place.
     */
    private List<LeaveModel> filtered;
    private OnClickHelper helper;
    // Adding search support
    private StudentLeaveListAdapter.MenuFilterLeave menuFilterObj = new MenuFilterLeave();
    private Communicator comm;

    public interface OnClickHelper {
        void onRowClick(int position);
    }

    /**
     * ctx must implement Communicator, otherwise the cast in this constructor throws
     * ClassCastException when the adapter is created.
     */
    public StudentLeaveListAdapter(Context ctx, List<LeaveModel> list, OnClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
        // Until a filter runs, this is the caller's own list object, so anything the caller adds
        // to it shows up after a notify.
        this.filtered = list;

        // The hosting context opens fragments
        comm = (Communicator) ctx;
    }


    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(ctx).inflate(R.layout.row_student_leave_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {

        holder.tvFrom.setText(filtered.get(position).getDateFrom());
        holder.tvTo.setText(filtered.get(position).getDateTo());
        holder.tvName.setText(filtered.get(position).getApplierName());
        holder.tvClass.setText(filtered.get(position).getClassSection());
        holder.tvRoll.setText(filtered.get(position).getRollNo());
        holder.tvDays.setText(filtered.get(position).getTotalDays());
        holder.tvSub.setText(filtered.get(position).getSubject());
        // Capitalises only the first letter, so "approved" becomes "Approved". An empty status
        // makes substring(0, 1) throw.
        String status = filtered.get(position).getStatus().substring(0, 1).toUpperCase() +
                filtered.get(position).getStatus().substring(1);
        holder.tvLeaveStatus.setText(status);
        // The match ignores case. Any status other than approved or rejected, such as a pending
        // one, is drawn in yellow.
        if (filtered.get(position).getStatus().equalsIgnoreCase("approved"))
            holder.tvLeaveStatus.setTextColor(ctx.getResources().getColor(R.color.greenPrimary, null));
        else if (filtered.get(position).getStatus().equalsIgnoreCase("rejected"))
            holder.tvLeaveStatus.setTextColor(ctx.getResources().getColor(R.color.redPrimary, null));
        else
            holder.tvLeaveStatus.setTextColor(ctx.getResources().getColor(R.color.yellowDark, null));

        // The position is read when the row is tapped rather than captured at bind time, so the
        // correct item opens even after filtering or rebinding has shifted the rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding fragment
                int pos = holder.getAdapterPosition();
                Bundle bundle = new Bundle();
                // The model is passed through the Bundle by serialization, so LeaveModel must
                // implement Serializable or this cast throws.
                bundle.putSerializable("model", (Serializable) filtered.get(pos));
                bundle.putString("pageFrom", "approvedApproval");
                MyLeaveDetails fragment3 = new MyLeaveDetails();
                fragment3.setArguments(bundle);
                // The new fragment is handed to the host together with the tag "LEAVE_DETAILS".
                comm.openFragment(fragment3, "LEAVE_DETAILS");
            }
        });
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    public class VH extends RecyclerView.ViewHolder {

        TextView tvFrom, tvTo, tvName, tvClass, tvRoll, tvSub, tvLeaveStatus, tvDays;

        public VH(View v) {
            super(v);

            tvFrom = (TextView) v.findViewById(R.id.tvFrom);
            tvTo = (TextView) v.findViewById(R.id.tvTo);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvClass = (TextView) v.findViewById(R.id.tvClass);
            tvRoll = (TextView) v.findViewById(R.id.tvRoll);
            tvDays = (TextView) v.findViewById(R.id.tvDays);
            tvSub = (TextView) v.findViewById(R.id.tvSub);
            tvLeaveStatus = (TextView) v.findViewById(R.id.tvLeaveStatus);
        }
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public Filter getFilter() {
        // Returns the same filter instance every time, so successive queries go through one Filter
        // object.
        return menuFilterObj;
    }

    //    Adding search support
    public class MenuFilterLeave extends Filter {

        /**
         * Runs as part of Filter's filtering, and the result reaches publishResults below.
         * charSequence must be non-null.
         */
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Lowercased and trimmed, so "  Math " becomes "math", which lets the contains checks
            // ignore case and surrounding spaces.
            String filterString = charSequence.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();

            // Searches the full list rather than the current results, so both narrowing and
            // widening a query work.
            final List<LeaveModel> filterMenuList = list;

            // Get searchable item
            String subject, applier, classSec, roll, from, to;

            int count = filterMenuList.size();

            List<LeaveModel> nlist = new ArrayList<>(count);

            // An empty query hands back the full list itself, which restores every row.
            if (filterString.equalsIgnoreCase("")) {
                nlist = list;
            } else {
                for (int i = 0; i < count; i++) {
                    // All six fields must be non-null. A match on any one of them keeps the item.
                    // For example, the query "7" keeps roll "17", class "7-A" or any date
                    // containing 7.
                    subject = filterMenuList.get(i).getSubject().toLowerCase();
                    applier = filterMenuList.get(i).getApplierName().toLowerCase();
                    classSec = filterMenuList.get(i).getClassSection().toLowerCase();
                    roll = filterMenuList.get(i).getRollNo().toLowerCase();
                    from = filterMenuList.get(i).getDateFrom().toLowerCase();
                    to = filterMenuList.get(i).getDateTo().toLowerCase();

                    if (subject.contains(filterString) || applier.contains(filterString) ||
                            classSec.contains(filterString) || roll.contains(filterString) ||
                            from.contains(filterString) || to.contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
            }

            results.values = nlist;

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The cast is unchecked; values is always the List built in performFiltering.
            filtered = (List<LeaveModel>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
