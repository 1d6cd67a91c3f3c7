/*
 * Shows comments in a list, each with its own nested list of replies. The author label, the reply
 * button and the edit button are chosen from the current user's name and role in Constants.appData
 * and from per-comment flags. Reply and edit taps are passed to the OnClickHelper with the
 * comment's position at tap time.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.List;

public class RvCommentAdapter extends RecyclerView.Adapter<RvCommentAdapter.ViewHolder> {

    private final List<CommentModel> list;
    private final OnClickHelper helper;
    private RvReplyAdapter adapter;
    /**
     * A value of 1 shows the reply button on every row; any other value hides it on all rows.
     */
    private int canReply = 0;

    public RvCommentAdapter(List<CommentModel> list, OnClickHelper helper, int canReply) {
        this.list = list;
        this.helper = helper;
        this.canReply = canReply;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Authorship is decided by comparing display names case-insensitively, and the current
        // user's own comments are labelled "ME".
        if (list.get(position).getUserName().equalsIgnoreCase(Constants.appData.getName())) {
            holder.tvCommentFrom.setText("ME");
        } else holder.tvCommentFrom.setText(list.get(position).getUserName());

        if (canReply == 1) {
            holder.btReply.setVisibility(View.VISIBLE);
        } else {
            holder.btReply.setVisibility(View.GONE);
        }

        // Teachers never get the edit button; other users get it only when the comment is flagged
        // editable and has no replies yet.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("CLASS_TEACHER") || Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
            holder.btEdit.setVisibility(View.GONE);
        } else {
            if (list.get(position).getCanCommentEdit() == 1) {
                if (list.get(position).getList().size() > 0) {
                    holder.btEdit.setVisibility(View.GONE);
                } else {
                    holder.btEdit.setVisibility(View.VISIBLE);
                }
            } else {
                holder.btEdit.setVisibility(View.GONE);
            }
        }

        holder.tvComment.setText(list.get(position).getDescription());
        holder.tvDateTime.setText(list.get(position).getTime());
        // Every bind builds a fresh reply adapter and layout manager for the nested list; the
        // field ends up holding only the adapter from the most recent bind.
        adapter = new RvReplyAdapter(list.get(position).getList());
        holder.rvReplies.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.rvReplies.setAdapter(adapter);

        holder.btReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time so it reflects any shifts since the row was
                // bound.
                helper.onReplyClicked(holder.getAdapterPosition());
            }
        });

        holder.btEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onEditClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comments, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnClickHelper {
        void onItemClicked(int position);

        void onReplyClicked(int position);

        void onEditClicked(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCommentFrom;
        TextView tvComment;
        ImageView btEdit;
        ImageView btReply;
        RecyclerView rvReplies;
        TextView tvDateTime;

        public ViewHolder(View view) {
            super(view);
            tvCommentFrom = view.findViewById(R.id.tvCommentFrom);
            tvComment = view.findViewById(R.id.tvComment);
            btEdit = view.findViewById(R.id.btEdit);
            btReply = view.findViewById(R.id.btReply);
            rvReplies = view.findViewById(R.id.rvReplies);
            tvDateTime = view.findViewById(R.id.tvDateTime);
        }
    }
}
