/*
 * Shows fee categories as expandable rows. Each row binds a FeesModel's name and total, and nests
 * two vertical lists: that category's payment receipts (RvFeesSubAdapter) and its per-category
 * totals (RvFeesCatTotalAdapter). Expand state lives in the FeesModel objects in modelArr, not in
 * the views, so tapping a header flips the model flag and rebinds that row. Download requests
 * built inside the receipt list travel up as a string and leave through the OnDownloadClicked
 * callback given to the constructor.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.FeesModel;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;

public class RvFeesAdapter extends RecyclerView.Adapter<RvFeesAdapter.Def> {

    private Context ctx;
    /**
     * Held by reference as passed in. getItemCount and every bind read it directly, and header
     * taps write the expanded flag into its elements.
     */
    private ArrayList<FeesModel> modelArr;
    /**
     * Receives the request string produced by RvFeesSubAdapter for any receipt in any category.
     */
    private OnDownloadClicked helper;

    public RvFeesAdapter(Context ctx, ArrayList<FeesModel> modelArr, OnDownloadClicked onDownloadClicked) {
        this.ctx = ctx;
        this.modelArr = modelArr;
        helper = onDownloadClicked;
    }
    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_fees, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Def def, final int position) {
        def.tvCatName.setText(modelArr.get(position).getCategoryName());
        // The header total and the grand total both show the same getTotalFees value with an "Rs.
        // " prefix.
        def.tvTotalPrice.setText("Rs. "+modelArr.get(position).getTotalFees());
        def.tvGrandTotal.setText("Rs. "+modelArr.get(position).getTotalFees());
        // A new receipt adapter is created on every bind, so the nested list always reflects the
        // current model. Its callback only forwards the string to helper.
        RvFeesSubAdapter adapter = new RvFeesSubAdapter(ctx,modelArr.get(position).getSubModelArr(), new RvFeesSubAdapter.OnItemClickedHelper() {
            @Override
            public void downloadBtnClicked(String data) {
                helper.onDownloadClicked(data);
            }
        });
        def.rvFeesSub.setAdapter(adapter);
        final LinearLayoutManager manager = new LinearLayoutManager(ctx);
        def.rvFeesSub.setLayoutManager(manager);

        // The per-category totals list is rebuilt the same way from getCategoryTotalArr on each
        // bind.
        RvFeesCatTotalAdapter catTotalAdapter = new RvFeesCatTotalAdapter(ctx,modelArr.get(position).getCategoryTotalArr());
        def.rvCatTotal.setAdapter(catTotalAdapter);
        LinearLayoutManager catTotalManager = new LinearLayoutManager(ctx);
        def.rvCatTotal.setLayoutManager(catTotalManager);

        Log.e("School eDiary", "onBindViewHolder: "+modelArr.get(position).getSubModelArr().size() );
        // Expanded rows show the receipts and the grand total, with the arrow at 270 degrees.
        // Collapsed rows hide both and turn the arrow to 180. rvCatTotal is not toggled by this
        // branch.
        if (modelArr.get(position).isExpanded()) {
            def.rvFeesSub.setVisibility(View.VISIBLE);
            def.ivArrow.setRotation(270);
            def.layoutGrandTotal.setVisibility(View.VISIBLE);
        } else {
            def.rvFeesSub.setVisibility(View.GONE);
            def.layoutGrandTotal.setVisibility(View.GONE);
            def.ivArrow.setRotation(180);
        }

        /**
         * On Category Clicked
         */
        def.catLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses getAdapterPosition rather than the captured position, so the toggle hits
                // the row this holder shows now. notifyItemChanged then reruns onBindViewHolder,
                // which applies the visibility branch above.
                modelArr.get(def.getAdapterPosition()).setExpanded(!modelArr.get(def.getAdapterPosition()).isExpanded());
                notifyItemChanged(def.getAdapterPosition());

            }
        });


    }

    @Override
    public int getItemCount() {
        return modelArr.size();
    }

    @Override
    public void onViewRecycled(@NonNull Def holder) {
        super.onViewRecycled(holder);
        // Drops the header listener so a recycled holder carries no click handler until it is
        // bound again.
        holder.catLL.setOnClickListener(null);
    }

    /**
     * Looks up the row's views once per holder. Only the fields assigned in the constructor refer
     * to views.
     */
    public class Def extends RecyclerView.ViewHolder {

        TextView tvCatName,tvTotalPrice,tvTuitionTotal, tvSubTotal,tvExamTotal,tvConveyanceTotal,tvAdmissionTotal,tvIdCardTotal,tvLibraryTotal,tvDiaryTotal,tvGrandTotal;
        ImageView ivArrow;
        RecyclerView rvFeesSub, rvCatTotal;
        LinearLayout catLL,layoutGrandTotal;

        public Def(@NonNull View itemView) {
            super(itemView);
            tvCatName = itemView.findViewById(R.id.tvCatName);
            tvTotalPrice = itemView.findViewById(R.id.tvTotalPrice);
            ivArrow = itemView.findViewById(R.id.ivArrow);
            rvFeesSub = itemView.findViewById(R.id.rvFeesSub);
            catLL = itemView.findViewById(R.id.catLL);
            tvGrandTotal = itemView.findViewById(R.id.tvGrandTotal);
            layoutGrandTotal = itemView.findViewById(R.id.layoutGrandTotal);
            rvCatTotal = itemView.findViewById(R.id.rvCatTotal);
        }
    }

    /**
     * Implemented by the owner of the list. It receives the JSON request string built per receipt
     * in RvFeesSubAdapter.
     */
    public interface OnDownloadClicked{
        void onDownloadClicked(String data);
    }


}
