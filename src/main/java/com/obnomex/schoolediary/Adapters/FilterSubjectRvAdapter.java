/*
 * Shows a list of name-and-id entries as tappable text chips, styled by each model's selected
 * flag, and reports taps to the owner through a callback interface. The adapter never changes a
 * selected flag itself. A tap therefore changes a chip's look only after the owner updates the
 * models and notifies the adapter, which triggers a rebind.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.R;

import java.util.List;

public class FilterSubjectRvAdapter extends RecyclerView.Adapter<FilterSubjectRvAdapter.VH> {

    private List<ModelForNameAndId> list;
    /**
     * Receives the tapped positions. It is public, so it can be replaced after construction, and
     * it must be non-null before any chip is tapped.
     */
    public OnItemSelectedHelper helper;

    public FilterSubjectRvAdapter(List<ModelForNameAndId> list, OnItemSelectedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_select_subject,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        // Both branches set the background and the text colour, so a recycled chip never keeps the
        // selected look of the item it showed before.
        if(list.get(position).isSelected()){
            holder.tv.setBackgroundResource(R.drawable.bg_open_bt);
            holder.tv.setTextColor(ResourcesCompat.getColor(
                    holder.itemView.getResources(),R.color.logoBlue,null
            ));
        } else {
            holder.tv.setBackgroundResource(R.drawable.bg_hw_date_filter_rb_checked_false);
            holder.tv.setTextColor(ResourcesCompat.getColor(
                    holder.itemView.getResources(),R.color.mediumTextColor,null
            ));
        }
        holder.tv.setText(list.get(position).getName());

        holder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens rather than captured at bind time,
                // so it stays correct after items move. It can be RecyclerView.NO_POSITION (-1)
                // while the row is being removed.
                helper.onSubjectSelected(holder.getAdapterPosition());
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
        // Dropping the listener stops a recycled holder from firing its old callback before it is
        // bound again.
        holder.tv.setOnClickListener(null);
    }

    public static class VH extends RecyclerView.ViewHolder{
        TextView tv;
        public VH(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }

    public interface OnItemSelectedHelper{
        void onSubjectSelected(int p);
    }

}
