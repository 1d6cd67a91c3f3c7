/*
 * Shows poll options as a list of radio buttons, one row per string in list, with each button's
 * starting checked state read from isCheckedList at the same index. When a user checks a button,
 * the row's current adapter position goes to OnCheckedHelper; the adapter itself does not change
 * isCheckedList or uncheck other rows.
 */
package com.obnomex.schoolediary.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.R;

import java.util.List;

public class FeedPollOptionsRvAdapter extends RecyclerView.Adapter<FeedPollOptionsRvAdapter.VH> {
    /**
     * Parallel to isCheckedList: both are indexed by row position, so isCheckedList must be at
     * least as long as list.
     */
    private List<String> list;
    private List<Boolean> isCheckedList;
    private OnCheckedHelper helper;

    public FeedPollOptionsRvAdapter(List<String> list, List<Boolean> isCheckedList, OnCheckedHelper helper) {
        this.list = list;
        this.isCheckedList = isCheckedList;
        this.helper = helper;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_poll_option, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.rb.setText(list.get(position));
        // The checked state is applied before this bind's listener is attached, so restoring it
        // does not report a new selection.
        holder.rb.setChecked(isCheckedList.get(position));

        holder.rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only selections are reported; a button being unchecked sends nothing to the
                // helper.
                if (isChecked) {
                    // The holder's current position is read at click time rather than the bound
                    // position, which can be stale after items move.
                    helper.onChecked(holder.getAdapterPosition());
                }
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

        // Detaching the listener keeps a recycled row from reporting its old callback when the
        // next bind calls setChecked.
        holder.rb.setOnCheckedChangeListener(null);
    }

    class VH extends RecyclerView.ViewHolder {
        RadioButton rb;


        VH(@NonNull View itemView) {
            super(itemView);

            rb = itemView.findViewById(R.id.rb);
        }
    }

    public interface OnCheckedHelper {
        void onChecked(int position);
    }
}
