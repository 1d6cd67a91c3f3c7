/*
 * Lists approved leave requests and filters them by a text query across several of their fields.
 * The adapter keeps the full list and a filtered list that starts as the same list. Binding and
 * the item count read only the filtered list, and MenuFilterLeave replaces it with each result.
 * Tapping a row opens a StudentLeaveDetails fragment through the Communicator that the hosting
 * context must implement, passing the selected model and the page it came from.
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

import com.obnomex.schoolediary.Fragments.StudentLeaveDetails;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LeaveModel;
import com.obnomex.schoolediary.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApprovedLeaveAdapter extends RecyclerView.Adapter<ApprovedLeaveAdapter.VH> implements Filterable {
    private Context ctx;
    /**
     * Full, unfiltered source for every filter pass.
     */
    private List<LeaveModel> list;
    /**
     * Holds the rows on screen; publishResults reassigns it, and the adapter never changes it in
     * place.
     */
    private List<LeaveModel> filtered;
    private ApprovedLeaveAdapter.OnClickHelper helper;
    private Communicator comm;

    private MenuFilterLeave menuFilterObj = new MenuFilterLeave();

    public ApprovedLeaveAdapter(Context ctx, List<LeaveModel> list, ApprovedLeaveAdapter.OnClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
        filtered = list;
        // The context must implement Communicator, or this cast throws ClassCastException when the
        // adapter is built.
        comm = (Communicator) ctx;
    }

    @NonNull
    @Override
    public ApprovedLeaveAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ApprovedLeaveAdapter.VH(LayoutInflater.from(ctx).inflate(R.layout.row_pending_leave, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ApprovedLeaveAdapter.VH holder, int position) {
        holder.tvFrom.setText(filtered.get(position).getDateFrom());
        holder.tvTo.setText(filtered.get(position).getDateTo());
        holder.tvName.setText(filtered.get(position).getApplierName());
        holder.tvClass.setText(filtered.get(position).getClassSection());
        holder.tvRoll.setText(filtered.get(position).getRollNo());
        holder.tvDays.setText(filtered.get(position).getTotalDays());
        holder.tvSub.setText(filtered.get(position).getSubject());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken at tap time so it indexes the current filtered list, even
                // if a filter ran after binding.
                int pos = holder.getAdapterPosition();
                Bundle bundle = new Bundle();
                // The model is cast to Serializable to go into the Bundle, so LeaveModel must be
                // serializable or the tap throws.
                bundle.putSerializable("model", (Serializable) filtered.get(pos));
                // Tells the details fragment that the request came from the approved list.
                bundle.putString("pageFrom", "approvedApproval");
                StudentLeaveDetails leaveDetailsFrag = new StudentLeaveDetails();
                leaveDetailsFrag.setArguments(bundle);
                comm.openFragment(leaveDetailsFrag, "LEAVE_DETAILS");
            }
        });
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    @Override
    public void onViewRecycled(@NonNull ApprovedLeaveAdapter.VH holder) {
        super.onViewRecycled(holder);
        // Drops the click listener so a recycled view holds no reference to its old binding until
        // it is bound again.
        holder.itemView.setOnClickListener(null);
    }

    public class VH extends RecyclerView.ViewHolder {
        TextView tvFrom, tvTo, tvName, tvClass, tvRoll, tvDays, tvSub;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvFrom = itemView.findViewById(R.id.tvFrom);
            tvTo = itemView.findViewById(R.id.tvTo);
            tvName = itemView.findViewById(R.id.tvName);
            tvClass = itemView.findViewById(R.id.tvClass);
            tvRoll = itemView.findViewById(R.id.tvRoll);
            tvDays = itemView.findViewById(R.id.tvDays);
            tvSub = itemView.findViewById(R.id.tvSub);
        }
    }

    public interface OnClickHelper {
        void onRowClick(int pos);
    }

    @Override
    public Filter getFilter() {
        return menuFilterObj;
    }

    public class MenuFilterLeave extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The query is lowercased and trimmed, so " Math " becomes "math" and a query of only
            // spaces counts as empty.
            String query = constraint.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();
            int count = list.size();
            List<LeaveModel> filterList = new ArrayList<>(count);
            // An empty query restores the full list object itself rather than a copy.
            if (query.equalsIgnoreCase("")) {
                filterList = list;
            } else {
                for (int i = 0; i < count; i++) {
                    // An entry matches when the query is a substring of its subject, applicant
                    // name, class and section, roll number, or either date; for example, "math"
                    // matches the subject "Mathematics".
                    if (list.get(i).getSubject().toLowerCase().contains(query)
                            || list.get(i).getApplierName().toLowerCase().contains(query)
                            || list.get(i).getClassSection().toLowerCase().contains(query)
                            || list.get(i).getRollNo().toLowerCase().contains(query)
                            || list.get(i).getDateFrom().toLowerCase().contains(query)
                            || list.get(i).getDateTo().toLowerCase().contains(query)) {
                        filterList.add(list.get(i));
                    }
                }
            }
            results.values = filterList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after filtering, replaces the displayed list and redraws every
            // row.
            filtered = (List<LeaveModel>) results.values;
            notifyDataSetChanged();
        }
    }
}
