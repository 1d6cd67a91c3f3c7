/*
 * Shows pending leave applications, lets a text query narrow them, and opens StudentLeaveDetails
 * for a tapped row through the hosting Communicator. list holds the full set and filtered holds
 * what the rows show; filtered starts as the same list object. The filter builds a match list from
 * list and swaps it into filtered, so binding, counts and taps all read filtered.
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

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Fragments.StudentLeaveDetails;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LeaveModel;
import com.obnomex.schoolediary.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PendingLeaveAdapter extends RecyclerView.Adapter<PendingLeaveAdapter.VH> implements Filterable {
    private Context ctx;
    /**
     * list is never modified here, while filtered is replaced by each filter result and is what
     * positions index into.
     */
    private List<LeaveModel> list,filtered;
    private OnClickHelper helper;
    private MenuFilterLeave menuFilterObj = new PendingLeaveAdapter.MenuFilterLeave();
    private Communicator comm;

    public PendingLeaveAdapter(Context ctx, List<LeaveModel> list, OnClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
        filtered = list;
        // The context must implement Communicator, or this cast throws ClassCastException when the
        // adapter is built.
        comm = (Communicator) ctx;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(ctx).inflate(R.layout.row_pending_leave, parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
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
                // The position indexes filtered, so the tapped row's own model is passed on even
                // while a search is active.
                int position = holder.getAdapterPosition();
                Bundle args = new Bundle();
                // The model is put into the bundle as Serializable, so the cast needs LeaveModel
                // to implement it. pageFrom is set to pendingApproval.
                args.putSerializable("model",(Serializable) filtered.get(position));
                args.putString("pageFrom","pendingApproval");

                StudentLeaveDetails leaveDetails = new StudentLeaveDetails();

                leaveDetails.setArguments(args);

                comm.openFragment(leaveDetails, "LEAVE_DETAILS");
            }
        });
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        // Clears the recycled row's click listener; onBindViewHolder sets a fresh one when the
        // holder is reused.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    @Override
    public Filter getFilter() {
        return menuFilterObj;
    }

    public class MenuFilterLeave extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The query is lower-cased and trimmed, and each field is lower-cased before contains
            // is called, so matching ignores case. The constraint must not be null.
            String charString = constraint.toString().toLowerCase().trim();
            FilterResults filterResults = new FilterResults();
            final int count = list.size();
            List<LeaveModel> nlist = new ArrayList<LeaveModel>(count);
            // A blank query returns the full list object itself, which brings back every row. For
            // example, the query " SICK " becomes sick and keeps an application whose subject is
            // Sick leave; subject, applier name, class section, roll number and both dates are all
            // checked.
            if(charString.equalsIgnoreCase("")) {
                nlist = list;
            }else {

                for (int i = 0; i < count; i++) {
                    if (list.get(i).getSubject().toLowerCase().contains(charString) ||
                            list.get(i).getApplierName().toLowerCase().contains(charString) ||
                            list.get(i).getClassSection().toLowerCase().contains(charString) ||
                            list.get(i).getRollNo().toLowerCase().contains(charString) ||
                            list.get(i).getDateFrom().toLowerCase().contains(charString) ||
                            list.get(i).getDateTo().toLowerCase().contains(charString)) {
                        nlist.add(list.get(i));
                    }
                }
            }
            filterResults.values = nlist;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers this on the main thread after performFiltering, so swapping filtered
            // and redrawing every row here is where the visible list changes.
            filtered = (List<LeaveModel>)results.values;
            notifyDataSetChanged();
        }
    }

    public class VH extends RecyclerView.ViewHolder {
        TextView tvFrom, tvTo, tvName, tvClass, tvRoll, tvDays, tvSub;

        public VH(View v) {
            super(v);
            tvFrom = v.findViewById(R.id.tvFrom);
            tvTo = v.findViewById(R.id.tvTo);
            tvName = v.findViewById(R.id.tvName);
            tvClass = v.findViewById(R.id.tvClass);
            tvRoll = v.findViewById(R.id.tvRoll);
            tvDays = v.findViewById(R.id.tvDays);
            tvSub = v.findViewById(R.id.tvSub);
        }
    }

    public interface OnClickHelper {
        void onRowClick(int position);
    }
}
