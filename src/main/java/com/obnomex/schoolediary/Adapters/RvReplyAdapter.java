/*
 * Shows replies in a RecyclerView, filling each row's three text views with the reply text, who
 * replied and the reply time straight from ReplyModel, with no formatting.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvReplyAdapter extends RecyclerView.Adapter<RvReplyAdapter.ViewHolder> {

    private List<ReplyModel> list;


    /**
     * The list is kept by reference, so the caller's later changes appear once it notifies the
     * adapter.
     */
    public RvReplyAdapter(List<ReplyModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_replies, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RvReplyAdapter.ViewHolder holder, int position) {
        holder.tvReply.setText(list.get(position).getReplyDescription());
        holder.tvReplyFrom.setText(list.get(position).getRepliedBy());
        holder.tvDateTime.setText(list.get(position).getReplyTime());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the three text views found once per inflated row_replies view, so binding doesn't
     * search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvReplyFrom;
        TextView tvReply;
        TextView tvDateTime;

        public ViewHolder(View v) {
            super(v);
            tvReplyFrom = (TextView) v.findViewById(R.id.tvReplyFrom);
            tvReply = (TextView) v.findViewById(R.id.tvReply);
            tvDateTime = (TextView) v.findViewById(R.id.tvDateTime);
        }
    }
}
