/*
 * Lists the totals for one fee category as name and "Rs."-prefixed price pairs, read directly from
 * the FeesCategoryTotal list it is given.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.FeesCategoryTotal;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;

public class RvFeesCatTotalAdapter extends RecyclerView.Adapter<RvFeesCatTotalAdapter.Def> {

    Context ctx;
    /**
     * Comes from the parent row's FeesModel via getCategoryTotalArr and is not copied here.
     */
    ArrayList<FeesCategoryTotal> modelArr;
    public RvFeesCatTotalAdapter(Context ctx, ArrayList<FeesCategoryTotal> modelArr) {
        this.ctx= ctx;
        this.modelArr = modelArr;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_fees_cat_total,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull Def def, int position) {
        def.tvCatName.setText(modelArr.get(position).getCatTotalName());
        def.tvCatPrice.setText("Rs. "+modelArr.get(position).getCatTotalPrice());
        // The last entry's name and price are hidden, and every other position is set back to
        // visible, because a recycled holder may still be GONE from an earlier last row. For a
        // list of three entries, positions 0 and 1 show and position 2 is hidden. An empty list
        // binds nothing.
        if(position== modelArr.size()-1){
            def.tvCatName.setVisibility(View.GONE);
            def.tvCatPrice.setVisibility(View.GONE);
        }
        else {
            def.tvCatName.setVisibility(View.VISIBLE);
            def.tvCatPrice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return modelArr.size();
    }

    public class Def extends RecyclerView.ViewHolder {

        TextView tvCatName, tvCatPrice;

        public Def(@NonNull View itemView) {
            super(itemView);
            tvCatName = itemView.findViewById(R.id.tvCatName);
            tvCatPrice = itemView.findViewById(R.id.tvCatPrice);

        }
    }

}
