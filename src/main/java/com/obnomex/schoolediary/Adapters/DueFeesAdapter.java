/*
 * Renders one expandable card per fee category, showing the category's amounts and nesting a
 * DueFeesSubAdapter list of its sub-items. Binding totals the sub-items' previous-due and current
 * amounts. It also decides whether the pay button and the per-month row show, and applies each
 * model's expanded flag. Tapping a card's heading flips that flag in the shared list and rebinds
 * only that row. Sub-item checkbox changes and pay taps go to OnClickHelper with the category's
 * adapter position.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.DueFeesModel;
import com.obnomex.schoolediary.Models.DueFeesSubModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.List;
import java.util.Locale;

public class DueFeesAdapter extends RecyclerView.Adapter<DueFeesAdapter.ViewHolder> {
    private final OnClickHelper helper;
    private final Context ctx;

    /**
     * Kept by reference, not copied, so expanded flags written by the heading click are visible to
     * the caller and the caller's changes show up on the next bind.
     */
    private final List<DueFeesModel> list;

    public DueFeesAdapter(Context ctx, List<DueFeesModel> list, OnClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.row_due_fees, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int p) {
        // The due amount appears twice on the card, in the header total and again in the bottom
        // due field.
        holder.catNameTv.setText(list.get(p).getCatName());
        // Formatting with "%s" turns the due amount into its string form before it reaches the
        // TextView.
        holder.catTotalTv.setText(String.format(Locale.ENGLISH, "%s", list.get(p).getDueAmt()));
        holder.tvMonthly.setText(list.get(p).getPerMonthAmt());
        holder.tvPaid.setText(list.get(p).getPaidAmt());
        holder.tvTotalFeesBottom.setText(list.get(p).getTotalAmt());
        holder.tvDue.setText(String.format(Locale.ENGLISH, "%s", list.get(p).getDueAmt()));
        // Running totals over the category's sub-items, and tSum always ends as pDue plus amt; for
        // example, sub-items (100, 250) and (0, 300) give pDue 100, amt 550 and tSum 650.
        int tSum = 0;
        int pDue = 0;
        int amt = 0;
        for (int i = 0; i < list.get(p).getSubList().size(); i++) {
            DueFeesSubModel modal = list.get(p).getSubList().get(i);

            // Amounts are held as strings and parsed here, so an empty or non-numeric value throws
            // NumberFormatException and the bind stops.
            pDue += Integer.parseInt(modal.getPreviousDue());
            amt += Integer.parseInt(modal.getAmt());
            tSum += Integer.parseInt(modal.getPreviousDue()) + Integer.parseInt(modal.getAmt());

        }
        holder.preDueTv.setText(String.valueOf(pDue));
        holder.amtTv.setText(String.valueOf(amt));
        holder.totalFeesTv.setText(String.valueOf(tSum));

        // A new sub-adapter is built on every bind. Its callback reads the outer position from the
        // holder when the box changes instead of capturing p, so the reported category index stays
        // current if rows shift.
        DueFeesSubAdapter adapter = new DueFeesSubAdapter(ctx, list.get(p).getSubList(), new DueFeesSubAdapter.OnCheckChangedHelper() {
            @Override
            public void onCheckChanged(int pos, boolean isChecked) {
                helper.onOptionalChecked(holder.getAdapterPosition(), pos, isChecked);
            }
        });
        holder.rvFeesSub.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        holder.rvFeesSub.setLayoutManager(layoutManager);

        // The pay button shows only when both the category's own flag and the app-wide
        // online-payment flag equal "1", ignoring case; any other pair hides it.
        if (list.get(p).getOnlinePayment().equalsIgnoreCase("1") && Constants.appData.getOnlinePaymentEnable().equalsIgnoreCase("1")) {
            holder.btnPay.setVisibility(View.VISIBLE);
        } else {
            holder.btnPay.setVisibility(View.GONE);
        }

        // Fees type "1" hides the per-month amount row and its divider; every other value shows
        // both.
        if (list.get(p).getFeesType().equalsIgnoreCase("1")) {
            holder.llFeesPerMonth.setVisibility(View.GONE);
            holder.viewPerMonth.setVisibility(View.GONE);
        } else {
            holder.llFeesPerMonth.setVisibility(View.VISIBLE);
            holder.viewPerMonth.setVisibility(View.VISIBLE);
        }


        // Expanded cards show the sub-item list and grand-total block with the arrow turned to 270
        // degrees. Collapsed cards hide both and turn the arrow to 180, and the tag records the
        // same state as text.
        if (list.get(holder.getAdapterPosition()).isExpanded()) {
            holder.rvFeesSub.setVisibility(View.VISIBLE);
            holder.ivArrow.setTag("clicked");
            holder.ivArrow.setRotation(270);
            holder.layoutGrandTotal.setVisibility(View.VISIBLE);
        } else {
            holder.rvFeesSub.setVisibility(View.GONE);
            holder.layoutGrandTotal.setVisibility(View.GONE);
            holder.ivArrow.setTag("notClicked");
            holder.ivArrow.setRotation(180);
        }

        // Flips the model's expanded flag and rebinds just this row, so the branch above applies
        // the new visibility and arrow rotation.
        holder.headingLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.get(holder.getAdapterPosition()).setExpanded(!list.get(holder.getAdapterPosition()).isExpanded());
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        holder.btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current adapter position so the listener can look up the category in
                // its own copy of the list.
                helper.onPayClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Drops the click listeners of a recycled row; the next bind attaches new ones.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.headingLL.setOnClickListener(null);
        holder.btnPay.setOnClickListener(null);
    }

    /**
     * Looks up the card's views once per inflated row so binds only set their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout headingLL, layoutGrandTotal, llFeesPerMonth;
        private final TextView catNameTv, catTotalTv, tvMonthly, tvPaid, tvDue, tvTotalFeesBottom;
        private final TextView totalFeesTv, preDueTv, amtTv;
        private final RecyclerView rvFeesSub, rvCatTotal;
        private final ImageView ivArrow;
        private final Button btnPay;
        private final View viewPerMonth;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            headingLL = itemView.findViewById(R.id.headingLL);
            catNameTv = itemView.findViewById(R.id.tvCatName);
            catTotalTv = itemView.findViewById(R.id.tvTotalPrice);
            tvMonthly = itemView.findViewById(R.id.tvMonthly);
            tvPaid = itemView.findViewById(R.id.tvPaid);
            tvDue = itemView.findViewById(R.id.tvDue);
            ivArrow = itemView.findViewById(R.id.ivArrow);
            rvFeesSub = itemView.findViewById(R.id.rvFeesSub);
            layoutGrandTotal = itemView.findViewById(R.id.layoutGrandTotal);
            rvCatTotal = itemView.findViewById(R.id.rvCatTotal);
            tvTotalFeesBottom = itemView.findViewById(R.id.tvTotalFeesBottom);
            btnPay = itemView.findViewById(R.id.btnPay);
            llFeesPerMonth = itemView.findViewById(R.id.llFeesPerMonth);
            viewPerMonth = itemView.findViewById(R.id.viewPerMonth);
            totalFeesTv = itemView.findViewById(R.id.totalFeesTv);
            preDueTv = itemView.findViewById(R.id.preDueTv);
            amtTv = itemView.findViewById(R.id.amtTv);
        }
    }

    /**
     * Implemented by the screen: onOptionalChecked receives the category position, the sub-item
     * position and the flag from DueFeesSubAdapter, and onPayClick receives the category position.
     */
    public interface OnClickHelper {
        void onOptionalChecked(int position, int subPos, boolean isChecked);

        void onPayClick(int pos);
    }
}
