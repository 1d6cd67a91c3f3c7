/*
 * Binds a list of CommentModel entries into a RecyclerView, one row_leave_comment row per entry,
 * showing the commenter's user name, the description and the time string. The adapter keeps the
 * caller's list by reference, so the row count is always that list's current size and the caller
 * must notify the adapter after changing it.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class LeaveCommentsAdapter extends RecyclerView.Adapter<LeaveCommentsAdapter.VH> {
    private Context ctx;
    private List<CommentModel> list;

    public LeaveCommentsAdapter(Context ctx, List<CommentModel> list) {
        this.ctx = ctx;
        this.list = list;
    }


    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the Context given to the constructor, not the parent's. attachToRoot is
        // false because RecyclerView attaches the row itself.
        return new VH(LayoutInflater.from(ctx).inflate(R.layout.row_leave_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.tvCommentFrom.setText(list.get(position).getUserName());
        holder.tvComment.setText(list.get(position).getDescription());
        holder.tvDateTime.setText(list.get(position).getTime());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class VH extends RecyclerView.ViewHolder {
        TextView tvCommentFrom,tvComment,tvDateTime;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvCommentFrom = itemView.findViewById(R.id.tvCommentFrom);
            tvComment = itemView.findViewById(R.id.tvComment);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
        }
    }
}
