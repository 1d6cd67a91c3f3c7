/*
 * Lists languages as rows, each with a coloured code badge and the language name, and gives the
 * selected row a different background. The badge colour depends only on the row position: blue for
 * the first row, purple for the second and orange for every later one. Row taps go to a callback
 * with the holder's current position. Updating the selected flags and refreshing the list is left
 * to the callback's owner.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class LanguageRvAdapter extends RecyclerView.Adapter<LanguageRvAdapter.VH> {


    private List<SelectItemsModel> list;
    private OnItemClickHelper helper;

    public LanguageRvAdapter(List<SelectItemsModel> list,OnItemClickHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_language,parent,false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        // The colour follows the position, not the language, so reordering the list changes which
        // language gets which colour. Position 4, for example, falls through to orange.
        if (position == 0){
            // getColorStateList(int, Theme) with a null theme reads the colour resource without
            // applying a theme.
            holder.langCodeTv.setBackgroundTintList(holder.itemView.getResources()
                    .getColorStateList(R.color.logoBlue ,null));
        }
        else if (position == 1){
            holder.langCodeTv.setBackgroundTintList(holder.itemView.getResources()
                    .getColorStateList(R.color.logoPurple,null));
        }
        else{
            holder.langCodeTv.setBackgroundTintList(holder.itemView.getResources()
                    .getColorStateList(R.color.orange,null));
        }
        holder.langCodeTv.setText(list.get(position).getLanguageCode());

        holder.langTv.setText(list.get(position).getLanguageName());

        // Both backgrounds are set explicitly, so a recycled row loses the selected look of the
        // item it showed before.
        if (list.get(position).isSelected()) {
            holder.langLL.setBackgroundResource(R.drawable.bg_language_selected);
        } else {
            holder.langLL.setBackgroundResource(R.drawable.bg_language_unselected);
        }

        // The whole row is clickable. The position is read at click time, so it stays correct
        // after items move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.onClickHelper(holder.getAdapterPosition());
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
        // The row listener is cleared, so a recycled view does not report clicks for the item it
        // used to show.
        holder.itemView.setOnClickListener(null);
    }

    public static class VH extends RecyclerView.ViewHolder{

        private LinearLayout langLL;
        private TextView langCodeTv;
        private TextView langTv;

        public VH(@NonNull View itemView) {
            super(itemView);
            langLL = itemView.findViewById(R.id.langLL);
            langCodeTv = itemView.findViewById(R.id.langCodeTv);
            langTv = itemView.findViewById(R.id.langTv);

        }
    }

    public interface OnItemClickHelper {
        void onClickHelper(int p);
    }
}
