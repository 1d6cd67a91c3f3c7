/*
 * Lists the comments on a feed post, each with author, text, time and at most one reply shown in a
 * nested RepliesRvAdapter. Each VH owns its reply list and nested adapter, built once when the row
 * is created and refilled on every bind. The edit or reply icon shows depending on whether the
 * signed-in name in Constants.appData matches the comment's author and whether a reply exists.
 * Taps on either icon go to OnItemClickHelper with the comment's position.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class FeedCommentRvAdapter extends RecyclerView.Adapter<FeedCommentRvAdapter.VH> {

    private final OnItemClickHelper helper;
    private final List<FeedsModel.Comment> list;
    private final String feedPostedBy;

    public FeedCommentRvAdapter(List<FeedsModel.Comment> list, OnItemClickHelper helper, String feedPostedBy) {
        this.list = list;
        this.helper = helper;
        this.feedPostedBy = feedPostedBy;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comments, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int p) {
        FeedsModel.Comment model = list.get(p);
        holder.commentFrom.setText(model.getUser_name());
        holder.comment.setText(model.getComment());
        holder.dateTime.setText(model.getCreated_at());

        // The holder's reply list is reused by whatever comment the row shows next, so it is
        // emptied first; otherwise a recycled row would keep the earlier comment's reply.
        holder.list.clear();

        // A reply is shown only when its user name, text and timestamp are all non-empty; for
        // example, a reply with a name and text but an empty timestamp is not added.
        if (!model.getReply().getUser_name().equals("") && !model.getReply().getComment().equals("") && !model.getReply().getCreated_at().equals("")) {
            holder.list.add(model.getReply());
        }
        // Refreshes the nested list after the swap so it shows zero or one reply.
        holder.adapter.notifyDataSetChanged();

        if (list.size() > 0) {
            // Authorship is judged by equal display names. The author sees the edit icon only
            // while the comment has no reply, and never the reply icon. Anyone else never sees
            // edit, and sees reply only while no reply exists. The no-reply test here looks at the
            // reply's user name alone.
            if (Constants.appData.getName().equals(model.getUser_name())) {
                if (list.get(p).getReply().getUser_name().equalsIgnoreCase("")) {
                    holder.editBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.editBtn.setVisibility(View.GONE);
                }

                holder.replyBtn.setVisibility(View.GONE);

            } else {
                holder.editBtn.setVisibility(View.GONE);
                if (list.get(p).getReply().getUser_name().equalsIgnoreCase("")) {
                    holder.replyBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.replyBtn.setVisibility(View.GONE);
                }
            }
        } else {
            holder.editBtn.setVisibility(View.GONE);
            holder.replyBtn.setVisibility(View.VISIBLE);
        }

        // Both icon listeners read the position when tapped, so they stay right after rows shift.
        holder.editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onEditClicked(holder.getAdapterPosition());
            }
        });

        holder.replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onReplyClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Drops the icon listeners of a recycled row; the next bind attaches new ones.
        holder.editBtn.setOnClickListener(null);
        holder.replyBtn.setOnClickListener(null);
    }

    /**
     * Read-only adapter over a reply list it keeps by reference; the owning VH changes that list
     * and then calls notifyDataSetChanged.
     */
    public static class RepliesRvAdapter extends RecyclerView.Adapter<RepliesRvAdapter.VH> {
        private final List<FeedsModel.Comment.Reply> replies;

        RepliesRvAdapter(List<FeedsModel.Comment.Reply> list) {
            this.replies = list;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_replies, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int p) {
            FeedsModel.Comment.Reply model = replies.get(p);
            holder.commentFrom.setText(model.getUser_name());
            holder.comment.setText(model.getComment());
            holder.dateTime.setText(model.getCreated_at());
        }

        @Override
        public int getItemCount() {
            return replies.size();
        }

        public static class VH extends RecyclerView.ViewHolder {
            private final TextView commentFrom, comment, dateTime;

            public VH(View itemView) {
                super(itemView);
                commentFrom = itemView.findViewById(R.id.tvReplyFrom);
                comment = itemView.findViewById(R.id.tvReply);
                dateTime = itemView.findViewById(R.id.tvDateTime);
            }
        }
    }

    /**
     * The reply list and its adapter are final and made once per inflated view, so binding only
     * changes their contents.
     */
    public static class VH extends RecyclerView.ViewHolder {
        private final TextView commentFrom, comment, dateTime;
        private final ImageView editBtn, replyBtn;
        private final List<FeedsModel.Comment.Reply> list = new ArrayList<>();
        private final RepliesRvAdapter adapter;

        public VH(View itemView) {
            super(itemView);
            commentFrom = itemView.findViewById(R.id.tvCommentFrom);
            comment = itemView.findViewById(R.id.tvComment);
            dateTime = itemView.findViewById(R.id.tvDateTime);
            editBtn = itemView.findViewById(R.id.btEdit);
            replyBtn = itemView.findViewById(R.id.btReply);
            RecyclerView rvReplies = itemView.findViewById(R.id.rvReplies);
            adapter = new RepliesRvAdapter(list);
            rvReplies.setAdapter(adapter);
            LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext());
            rvReplies.setLayoutManager(manager);

        }
    }

    public interface OnItemClickHelper {
        void onEditClicked(int pos);

        void onReplyClicked(int pos);
    }
}
