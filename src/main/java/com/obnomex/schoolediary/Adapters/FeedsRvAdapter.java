/*
 * Binds a list of feed posts to recycled rows and sends taps back to the caller as adapter
 * positions. Each bind first hides the image, link and poll sections and shows the share icon. It
 * then fills the fields every post has and turns on the one section that matches the post's type.
 * The signed-in user's name, image and role come from the shared `Constants.appData` and decide
 * the badges, the icons and the poll button label. Every listener is set again on each bind and
 * cleared in `onViewRecycled`, and a nested adapter shows a poll's options.
 */
package com.obnomex.schoolediary.Adapters;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;
import com.squareup.picasso.Picasso;

import io.github.ponnamkarthik.richlinkpreview.MetaData;
import io.github.ponnamkarthik.richlinkpreview.ResponseListener;
import io.github.ponnamkarthik.richlinkpreview.RichPreview;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.obnomex.schoolediary.Utils.Constants.appData;

/**
 * Keeps the caller's list itself rather than a copy, so the item count and every bind read it
 * live; the caller must notify the adapter after changing it.
 */
public class FeedsRvAdapter extends RecyclerView.Adapter<FeedsRvAdapter.VH> {

    private final List<FeedsModel> list;
    /**
     * Gets `holder.getAdapterPosition()` at tap time, which can be `RecyclerView.NO_POSITION` (-1)
     * while a row is being removed; it is passed on unchecked.
     */
    private final OnClickHelper helper;

    public FeedsRvAdapter(List<FeedsModel> list, OnClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_feeds, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final VH holder, final int position) {
        // Rows are reused, so the three type sections are hidden and share is shown before the
        // type checks below turn one section back on. Without this, a row that last showed a poll
        // would keep its poll layout when bound to an image post.
        holder.richLinkLayout.setVisibility(View.GONE);
        holder.pollLayout.setVisibility(View.GONE);
        holder.imageLayout.setVisibility(View.GONE);
        holder.shareIv.setVisibility(View.VISIBLE);

        // Clearing the preview fields stops a reused row showing another site's title while its
        // own preview loads. Clearing `siteUrl` also matters because the preview callback compares
        // against it. `setSelected(true)` is what starts marquee scrolling when the layout uses
        // marquee ellipsizing.
        holder.siteTitle.setText(null);
        holder.siteTitle.setSelected(true);
        holder.siteUrl.setText(null);
        holder.siteDesc.setText(null);

        holder.title.setText(list.get(position).getName());
        holder.title.setSelected(true);
        holder.userName.setText(list.get(position).getUser_name());
        holder.date.setText(list.get(position).getCreated_at());
        holder.desc.setText(list.get(position).getDescription());
        holder.likeCount.setText(list.get(position).getLike_count());
        holder.commentCount.setText(list.get(position).getComment_count());

        // Only the string "1" counts as approved (green); any other value shows the red
        // not-approved badge. `getIs_approved()` must be non-null here, and the badge is hidden
        // for the STUDENT_PARENT role.
        holder.approvedTv.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.getResources(), list.get(position).getIs_approved().equals("1") ? R.color.greenDark : R.color.redPrimary, null));
        holder.approvedTv.setText(list.get(position).getIs_approved().equals("1") ? R.string.approved : R.string.not_approved);
        holder.approvedTv.setVisibility(Constants.appData.getLoggedInAs().equals("STUDENT_PARENT") ? View.GONE : View.VISIBLE);

        // Only the description decides whether this view is shown; link posts later put the URL
        // into this view without changing its visibility.
        if (list.get(position).getDescription().isEmpty())
            holder.desc.setVisibility(View.GONE);
        else holder.desc.setVisibility(View.VISIBLE);

        // Shows the comment row only for non-poll posts whose `comment_allowed` is not "0"; polls
        // never show it.
        if (!list.get(position).getType().equals("poll")) {
            if (list.get(position).getComment_allowed().equals("0")) {
                holder.llComment.setVisibility(View.GONE);
            } else {
                holder.llComment.setVisibility(View.VISIBLE);
            }
        } else {
            holder.llComment.setVisibility(View.GONE);
        }

        // Uses the "commented" icon when any comment has both the signed-in user's name and image
        // URL. Matching is on these two values, not on an id, and the loop keeps scanning after a
        // hit without changing the result.
        boolean flag = false;
        for (int i = 0; i < list.get(position).getComments().size(); i++) {
            if (list.get(position).getComments().get(i).getUser_name().equals(appData.getName())
                    && list.get(position).getComments().get(i).getUser_image_url().equals(appData.getUserImage()))
                flag = true;
        }
        if (flag)
            holder.commentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_commented, 0, 0, 0);
        else
            holder.commentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_comment, 0, 0, 0);

        // The class-code block near the end of this method sets this view's visibility again, so
        // its result is the one that shows.
        if (appData.getLoggedInAs().equals("CLASS_TEACHER"))
            holder.classTv.setVisibility(View.VISIBLE);
        else holder.classTv.setVisibility(View.GONE);

        // Compared with "1" ignoring case to pick the filled or outline like icon.
        if (list.get(position).getIs_liked().equalsIgnoreCase("1")) {
            holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0);
        } else {
            holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
        }
        // Runs on the view's queue after this bind returns, so it looks up the item by
        // `getAdapterPosition()` at run time, not by the bound `position`. If the row has been
        // removed by then (-1), or the post has an empty image path, the `ic_user` placeholder is
        // shown.
        holder.schoolLogo.post(new Runnable() {
            @Override
            public void run() {
                if (holder.getAdapterPosition() > -1) {
                    String image_path = list.get(holder.getAdapterPosition()).getImage_path();
                    if (image_path.equalsIgnoreCase("")) {
                        holder.schoolLogo.setImageResource(R.drawable.ic_user);
                    } else {
                        // Picasso falls back to `ic_user` when the load fails.
                        Picasso.get().load(image_path).error(R.drawable.ic_user).into(holder.schoolLogo);
                    }
                } else {
                    holder.schoolLogo.setImageResource(R.drawable.ic_user);
                }
            }
        });

        // "image" and "photo" posts share the image grid; the type checks are separate ifs, but
        // one type string can match only one of them.
        if (list.get(position).getType().equalsIgnoreCase("image") || list.get(position).getType().equalsIgnoreCase("photo")) {
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.richLinkLayout.setVisibility(View.GONE);
            holder.pollLayout.setVisibility(View.GONE);
            updateImages(holder.image1, holder.image12, holder.image2, holder.image3, holder.moreImageCount, list.get(position).getDocuments());
        }
        if (list.get(position).getType().equalsIgnoreCase("link")) {
            holder.richLinkLayout.setVisibility(View.VISIBLE);
            holder.pollLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);

            String url = list.get(position).getLink().replace(" ", "%20");
            if (!url.regionMatches(true, 0, "http", 0, 4))
                url = "http://" + url;
            // `siteUrl` is set before the preview is fetched and acts as a token: `onData` fills
            // the row only if this view still shows the same URL. A response that comes back after
            // the row was rebound to another post is dropped.
            holder.siteUrl.setText(url);
            final String previewUrl = url;
            RichPreview richPreview = new RichPreview(new ResponseListener() {
                @Override
                public void onData(MetaData metaData) {
                    if (metaData != null && previewUrl.equals(holder.siteUrl.getText().toString())) {
                        holder.siteTitle.setText(metaData.getTitle());

                        // API 24 and up use the two-argument `fromHtml` with legacy mode. Older
                        // versions use the one-argument form and keep only the plain text through
                        // `toString()`.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            holder.siteDesc.setText(Html.fromHtml(metaData.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY));
                        else
                            holder.siteDesc.setText(Html.fromHtml(metaData.getDescription()).toString());
                        // The logo is loaded only when the preview supplies an image URL.
                        if (!metaData.getImageurl().isEmpty())
                            Picasso.get().load(metaData.getImageurl()).into(holder.siteLogo);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Failures are only logged; the title and description stay as cleared at the
                    // start of the bind.
                    Log.e("School eDiary", "onError: ", e);
                }
            });
            if (!(url.trim().equalsIgnoreCase("")))
                richPreview.getPreview(url);
            // Link posts show the normalized URL in the description view instead of the
            // description text.
            holder.desc.setText(url);
        }
        if (list.get(position).getType().equalsIgnoreCase("poll")) {
            holder.pollLayout.setVisibility(View.VISIBLE);
            holder.richLinkLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            // Polls cannot be shared, so the share icon stays hidden for them.
            holder.shareIv.setVisibility(View.GONE);

            // Only the first question of the poll is shown, with the post name as its text. Its
            // options go to a new `OptionsRvAdapter` and a new layout manager on every bind.
            if (list.get(position).getPoll_items().getQuestion_list().size() > 0) {
                holder.tvQuestion.setText(list.get(position).getName());
                holder.optionsRv.setAdapter(new OptionsRvAdapter(list.get(position).getPoll_items().getQuestion_list().get(0).getOption()));
                holder.optionsRv.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
                // The listener set on `participateBtn` further down in this method replaces this
                // one.
                holder.participateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.itemView.performClick();
                    }
                });
            } else {
                // With no questions, the text and options are cleared so a reused row does not
                // show another poll's options.
                holder.tvQuestion.setText(null);
                holder.optionsRv.setAdapter(null);
            }
            // The author of the poll, matched by user name, always sees Analytics.
            if (appData.getName().equals(list.get(position).getUser_name()))
                holder.participateBtn.setText(holder.itemView.getResources().getString(R.string.analytics));
            else {
                try {
                    // The deadline is `to_date` + " " + `end_time`, which must match "yyyy-MM-dd
                    // HH:mm:ss". If either part is empty, `diffInMs` stays 0 and the poll counts
                    // as closed; a positive difference means the deadline is still ahead.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String dateString = list.get(position).getPoll_items().getTo_date() + " " + list.get(position).getPoll_items().getEnd_time();
                    long diffInMs;
                    if (list.get(position).getPoll_items().getTo_date().equals("") || list.get(position).getPoll_items().getEnd_time().equals(""))
                        diffInMs = 0;
                    else
                        diffInMs = sdf.parse(dateString).getTime() - Calendar.getInstance().getTimeInMillis();
                    // Participate is shown only to a STUDENT_PARENT who has not taken part ("0")
                    // while the deadline is ahead; every other case, including a parse failure,
                    // shows Analytics.
                    if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                        if (list.get(position).getPoll_items().getDid_participate().equals("0")) {
                            if (diffInMs > 0) {
                                holder.participateBtn.setText(holder.itemView.getResources().getString(R.string.participate));
                            } else {
                                holder.participateBtn.setText(holder.itemView.getResources().getString(R.string.analytics));
                            }
                        } else {
                            holder.participateBtn.setText(holder.itemView.getResources().getString(R.string.analytics));
                        }
                    } else {
                        holder.participateBtn.setText(holder.itemView.getResources().getString(R.string.analytics));
                    }
                } catch (ParseException e) {
                    holder.participateBtn.setText(holder.itemView.getResources().getString(R.string.analytics));
                    e.printStackTrace();
                    Log.e("School eDiary", "onCreate: ParseException = ", e);
                }
            }
        }
        // Joins the class names with ", " and cuts at the last comma to drop the trailing
        // separator. For example, classes 6A and 7B build "6A, 7B, ", which is shown as "6A, 7B".
        if (list.get(position).getClass_code().size() != 0) {
            StringBuilder listString = new StringBuilder();
            holder.classTv.setVisibility(View.VISIBLE);
            for (FeedsModel.ClassCode item : list.get(position).getClass_code())
                listString.append(item.getClassName()).append(", ");
            holder.classTv.setText(list.get(position).getClass_code().size() == 0 ? listString.toString() : listString.substring(0, listString.toString().lastIndexOf(",")));
            holder.classTv.setSelected(true);
        } else holder.classTv.setVisibility(View.GONE);

        // Each clickable part reads the position at tap time, so it follows moves made after
        // binding. The image grid, the link preview and the participate button all report through
        // `onClicked`.
        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onClicked(holder.getAdapterPosition());
            }
        });

        holder.richLinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onClicked(holder.getAdapterPosition());
            }
        });

        holder.participateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onClicked(holder.getAdapterPosition());
            }
        });
        holder.llLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onLikeClicked(holder.getAdapterPosition());
            }
        });

        holder.llComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onCommentClicked(holder.getAdapterPosition());
            }
        });
        holder.shareIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onShareClicked(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Drops the listeners when the holder goes back to the pool, so it holds no callbacks for its
     * old item; the next bind sets them again.
     */
    @Override
    public void onViewRecycled(@NonNull final VH holder) {
        super.onViewRecycled(holder);
        holder.imageLayout.setOnClickListener(null);
        holder.richLinkLayout.setOnClickListener(null);
        holder.participateBtn.setOnClickListener(null);
        holder.llLike.setOnClickListener(null);
        holder.llComment.setOnClickListener(null);
        holder.shareIv.setOnClickListener(null);
    }

    /**
     * Inner class, so each holder keeps a reference to the adapter. It looks up each view of
     * `row_feeds` once so that binds never call `findViewById`.
     */
    public class VH extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView userName;
        private final TextView date;
        private final TextView classTv;
        private final TextView approvedTv;
        private final TextView desc;
        private final TextView moreImageCount;
        private final ImageView schoolLogo;
        private final ImageView favIv;
        private final LinearLayout llLike;
        private final LinearLayout llComment;
        private final TextView likeCount;
        private final TextView commentCount;
        private final ImageView shareIv;
        private final ImageView image1, image12, image2, image3;
        private final LinearLayout imageLayout;
        private final LinearLayout richLinkLayout;
        private final LinearLayout pollLayout;
        private final TextView siteTitle;
        private final TextView siteUrl;
        private final TextView siteDesc;
        private final ImageView siteLogo;
        private final RecyclerView optionsRv;
        private final TextView tvQuestion;
        private final Button participateBtn;

        public VH(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.tvTitle);
            userName = itemView.findViewById(R.id.tvUserName);
            date = itemView.findViewById(R.id.tvDate);
            classTv = itemView.findViewById(R.id.classTv);
            approvedTv = itemView.findViewById(R.id.approvedTv);
            desc = itemView.findViewById(R.id.tvDescription);
            moreImageCount = itemView.findViewById(R.id.tvMoreImageCount);
            schoolLogo = itemView.findViewById(R.id.ivSchoolLogo);
            favIv = itemView.findViewById(R.id.favBtn);
            llLike = itemView.findViewById(R.id.llLike);
            llComment = itemView.findViewById(R.id.llComment);
            likeCount = itemView.findViewById(R.id.tvLikeCount);
            commentCount = itemView.findViewById(R.id.tvComment);
            shareIv = itemView.findViewById(R.id.ivShare);
            image1 = itemView.findViewById(R.id.ivImage1);
            image12 = itemView.findViewById(R.id.ivImage12);
            image2 = itemView.findViewById(R.id.ivImage2);
            image3 = itemView.findViewById(R.id.ivImage3);
            imageLayout = itemView.findViewById(R.id.imageLayout);
            richLinkLayout = itemView.findViewById(R.id.richLinkLayout);
            pollLayout = itemView.findViewById(R.id.pollLayout);
            siteTitle = itemView.findViewById(R.id.siteTitle);
            siteUrl = itemView.findViewById(R.id.siteUrl);
            siteDesc = itemView.findViewById(R.id.siteDesc);
            siteLogo = itemView.findViewById(R.id.siteLogo);
            optionsRv = itemView.findViewById(R.id.optionsRv);
            tvQuestion = itemView.findViewById(R.id.tvQuestion);
            participateBtn = itemView.findViewById(R.id.participateBtn);
        }
    }

    /**
     * Lays out the grid by image count. Three or more images show `image1`, `image2` and `image3`,
     * plus "+N" for the rest, so five images show "+2". Two images show `image1` and `image12`
     * side by side, one image shows only `image1`, and an empty list leaves the views as the last
     * bind set them.
     */
    private void updateImages(ImageView image1, ImageView image12, ImageView image2, ImageView image3, TextView moreImageCount, final List<FeedsModel.FeedDocument> images) {
        // The casts assume both images sit in a `LinearLayout`; the margins below change these
        // params objects in place.
        LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) image1.getLayoutParams();
        LinearLayout.LayoutParams imgParams2 = (LinearLayout.LayoutParams) image12.getLayoutParams();

        if (images.size() >= 3) {
            imgParams.setMarginEnd(0);
            imgParams2.setMarginStart(0);
            image12.setVisibility(View.GONE);
            image2.setVisibility(View.VISIBLE);
            image3.setVisibility(View.VISIBLE);

            // Each load is posted to the view's queue and reads from the final `images` list.
            // Picasso's `into()` replaces an earlier request on the same `ImageView`, so a reused
            // row ends with its latest load.
            image1.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(0).getFile_url()).into(image1);
                }
            });

            image2.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(1).getFile_url()).into(image2);
                }
            });

            image3.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(2).getFile_url()).into(image3);
                }
            });

            // Only the count beyond the three shown thumbnails is printed, with the English locale
            // so the digits do not change with device settings.
            if (images.size() > 3) {
                moreImageCount.setVisibility(View.VISIBLE);
                int count = images.size() - 3;
                moreImageCount.setText(String.format(Locale.ENGLISH, "+%d", count));
            } else moreImageCount.setVisibility(View.GONE);
        }
        if (images.size() == 2) {
            // Margins are set in raw pixels on the existing params. The other cases reset them
            // to 0, because a recycled row may carry the two-image margins.
            imgParams.setMarginEnd(4);
            imgParams2.setMarginStart(4);

            // In the two-image layout `image12` sits next to `image1`, and the three-image views
            // are hidden.
            image12.setVisibility(View.VISIBLE);
            moreImageCount.setVisibility(View.GONE);
            image2.setVisibility(View.GONE);
            image3.setVisibility(View.GONE);

            image1.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(0).getFile_url()).into(image1);
                }
            });

            image12.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(1).getFile_url()).into(image12);
                }
            });
        }
        // One image: the margins are reset and every other view is hidden, so only `image1` shows.
        if (images.size() == 1) {
            imgParams.setMarginEnd(0);
            imgParams2.setMarginStart(0);

            moreImageCount.setVisibility(View.GONE);
            image12.setVisibility(View.GONE);
            image2.setVisibility(View.GONE);
            image3.setVisibility(View.GONE);

            image1.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(images.get(0).getFile_url()).into(image1);
                }
            });
        }
    }

    /**
     * Shows one poll question's option strings as radio buttons, text only, inflated from
     * `row_poll_option`.
     */
    public class OptionsRvAdapter extends RecyclerView.Adapter<OptionsRvAdapter.VH> {
        public List<String> list;

        public OptionsRvAdapter(List<String> optionList) {
            this.list = optionList;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_poll_option, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final VH holder, final int position) {
            holder.rb.setText(list.get(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Clears any check listener on a holder going back to the pool.
         */
        @Override
        public void onViewRecycled(@NonNull VH holder) {
            super.onViewRecycled(holder);
            holder.rb.setOnCheckedChangeListener(null);
        }

        public class VH extends RecyclerView.ViewHolder {
            RadioButton rb;

            public VH(@NonNull View itemView) {
                super(itemView);
                rb = itemView.findViewById(R.id.rb);
            }
        }
    }

    /**
     * Receives adapter positions read at tap time, which may be -1. `onClicked` is shared by the
     * image grid, the link preview and the participate button.
     */
    public interface OnClickHelper {
        void onClicked(int position);

        void onLikeClicked(int position);

        void onCommentClicked(int position);

        void onShareClicked(int position);
    }
}
