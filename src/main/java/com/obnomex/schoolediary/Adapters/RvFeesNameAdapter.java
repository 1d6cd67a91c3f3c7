/*
 * Lists the individual fee lines of one receipt as name and price, and turns the final line into a
 * bold footer with a border, a hyphen and a download-receipt link. Taps on that link leave through
 * OnDownloadReceiptClickedHelper with no arguments. The caller, RvFeesSubAdapter, knows which
 * receipt this list belongs to and builds the request itself.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.FeesNameModel;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;

public class RvFeesNameAdapter extends RecyclerView.Adapter<RvFeesNameAdapter.Def> {

    private Context ctx;
    private ArrayList<FeesNameModel> modelArr;
    private OnDownloadReceiptClickedHelper helper;

    public RvFeesNameAdapter(Context ctx, ArrayList<FeesNameModel> modelArr,
                             OnDownloadReceiptClickedHelper helper) {
        this.ctx = ctx;
        this.modelArr = modelArr;
        this.helper = helper;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_fees_name,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull Def def, int position) {
        def.tvFeesName.setText(modelArr.get(position).getFeesName());
        def.tvFeesPrice.setText("Rs. "+modelArr.get(position).getFeesPrice());
        // Only the last position gets the footer treatment; for four fee lines, that is position
        // 3. Other positions only set the download link to GONE in this method.
        if(position == modelArr.size()-1){
            def.border.setVisibility(View.VISIBLE);
            def.tvFeesName.setGravity(Gravity.END);
            def.tvFeesPrice.setGravity(Gravity.CENTER);
            def.tvFeesName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            def.tvFeesPrice.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            // These are raw pixel values handed to MarginLayoutParams.setMargins: left 8, top 4,
            // right 24, bottom 4.
            setMargins(def.tvFeesPrice,8,4,24,4);

            def.tvHypen.setVisibility(View.VISIBLE);
            def.tvDownloadReceipt.setVisibility(View.VISIBLE);
            // A new listener is set on each footer bind and cleared in onViewRecycled.
            def.tvDownloadReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helper.onDownloadClicked();
                }
            });
        }else {
            def.tvDownloadReceipt.setVisibility(View.GONE);
        }
    }

    /**
     * Changes margins only when the view's layout params are MarginLayoutParams; otherwise the
     * call does nothing. requestLayout makes the new margins apply on the next layout pass.
     */
    private void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    @Override
    public int getItemCount() {
        return modelArr.size();
    }

    @Override
    public void onViewRecycled(@NonNull Def holder) {
        super.onViewRecycled(holder);
        // Clears the download listener so a recycled holder cannot fire the callback of the row it
        // used to show.
        holder.tvDownloadReceipt.setOnClickListener(null);
    }

    public class Def extends RecyclerView.ViewHolder {

        TextView tvFeesName, tvFeesPrice, tvDownloadReceipt, tvHypen;
        View border;

        public Def(@NonNull View itemView) {
            super(itemView);
            tvDownloadReceipt = itemView.findViewById(R.id.tvDownloadReceipt);
            tvFeesName = itemView.findViewById(R.id.tvFeesName);
            tvFeesPrice = itemView.findViewById(R.id.tvFeesPrice);
            border = itemView.findViewById(R.id.border);
            tvHypen = itemView.findViewById(R.id.tvHypen);
        }
    }

    /**
     * Has no parameters because the enclosing receipt row supplies the receipt identity when it
     * handles the tap.
     */
    public interface OnDownloadReceiptClickedHelper{
        void onDownloadClicked();
    }

}
