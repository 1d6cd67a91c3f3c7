/*
 * Shows poll results, one row per option, with its text, its percentage and a bar whose width
 * grows from zero to that share of the card's width over a linear 450 ms animation. The row whose
 * option matches answer, ignoring case, gets a green background, white text and a faint shadow.
 * Other rows get their colors and shadow reset, so a recycled row does not keep an earlier
 * highlight.
 */
package com.obnomex.schoolediary.Adapters;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Fragments.FeedPollResultFrag;
import com.obnomex.schoolediary.R;

import java.util.List;
import java.util.Locale;

public class FeedPollResultOptionsRvAdapter extends RecyclerView.Adapter<FeedPollResultOptionsRvAdapter.ViewHolder> {
    private List<FeedPollResultFrag.PollResultOptions> list;
    /**
     * Compared case-insensitively with each option's text, so it must not be null when rows bind.
     */
    private String answer;

    public FeedPollResultOptionsRvAdapter(List<FeedPollResultFrag.PollResultOptions> list, String answer) {
        this.list = list;
        this.answer = answer;
    }

    @NonNull
    @Override
    public FeedPollResultOptionsRvAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_poll_result_options, parent, false);
        return new FeedPollResultOptionsRvAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedPollResultOptionsRvAdapter.ViewHolder viewHolder, int position) {
        // Posting defers the work until after layout; before that, card.getWidth() would be 0 and
        // every bar would end at zero width.
        viewHolder.card.post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup.LayoutParams params = viewHolder.view.getLayoutParams();
                // Despite the name, this holds the card's width, which is the bar's full-scale
                // length.
                int maxGreenHeight = viewHolder.card.getWidth();
                // Multiplying before dividing keeps integer precision, e.g. a 400 px card at 35
                // gives 400*35/100 = 140 px; a single value makes this the end value, starting
                // from 0.
                final ValueAnimator valueAnimator = ValueAnimator.ofInt(maxGreenHeight * list.get(viewHolder.getAdapterPosition()).getPercentage() / 100);
                valueAnimator.setInterpolator(new LinearInterpolator());
                valueAnimator.setDuration(450);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The same LayoutParams object is updated each frame and reassigned so the
                        // view lays out again at the new width.
                        params.width = (int) animation.getAnimatedValue();
                        viewHolder.view.setLayoutParams(params);
                    }
                });
                valueAnimator.start();
            }
        });

        viewHolder.optionsTv.setText(list.get(position).getOption());
        viewHolder.optionsTv.setSelected(true);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, giving text such as
        // "35%".
        viewHolder.percentageTv.setText(String.format(Locale.ENGLISH, "%d%%", list.get(position).getPercentage()));

        if (answer.equalsIgnoreCase(list.get(position).getOption())) {
            viewHolder.optionTvCard.setCardBackgroundColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.lightGreenDark, null));
            viewHolder.optionsTv.setTextColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.white, null));
            viewHolder.optionsTv.setShadowLayer(0.5f, 0.5f, 0.5f, ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.darkTextColor, null));
        } else {
            // Each property set in the highlight branch is undone here because recycled rows keep
            // their previous styling.
            viewHolder.optionTvCard.setCardBackgroundColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.transparent, null));
            viewHolder.optionsTv.setTextColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.darkTextColor, null));
            viewHolder.optionsTv.setShadowLayer(0.0f, 0.0f, 0.0f, ResourcesCompat.getColor(viewHolder.itemView.getResources(), R.color.transparent, null));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CardView card;
        private CardView optionTvCard;
        /**
         * The bar whose width is animated to show the option's percentage.
         */
        private View view;
        private TextView optionsTv;
        private TextView percentageTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.card);
            optionTvCard = itemView.findViewById(R.id.optionTvCard);
            view = itemView.findViewById(R.id.progressV);
            optionsTv = itemView.findViewById(R.id.optionsTv);
            percentageTv = itemView.findViewById(R.id.tvPercentage);
        }
    }
}
