/*
 * Shows payment gateway names as radio-button rows, checked from each model's isSelected. A tap on
 * a row's overlay view reports its current adapter position to the callback. The callback is typed
 * as RvSelectItemAdapter.OnItemClickHelper, so callers pass that interface rather than the one
 * declared in this class. The caller updates the selection and refreshes the list.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class SelectPaymentGatewayAdapter extends RecyclerView.Adapter<SelectPaymentGatewayAdapter.PaymentGatewayHolder>{
    private Context ctx;
    private List<SelectItemsModel> list;
    private RvSelectItemAdapter.OnItemClickHelper helper;

    public interface OnItemClickHelper {
        void onClickHelper(int pos);
    }

    public SelectPaymentGatewayAdapter(Context ctx, List<SelectItemsModel> list, RvSelectItemAdapter.OnItemClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
    }

    @Override
    public PaymentGatewayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the constructor's context. The parent is passed only for layout
        // parameters and the view is not attached.
        return new PaymentGatewayHolder(LayoutInflater.from(ctx).inflate(R.layout.row_dialog_select,parent,false));
    }

    @Override
    public void onBindViewHolder(PaymentGatewayHolder holder, int position) {
        // The checked state is set from the model on every bind, so a reused holder never shows a
        // stale selection.
        holder.rbItem.setChecked(list.get(position).isSelected());
        holder.rbItem.setText(list.get(position).getPaymentGatewayName());

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The position is read when the tap happens, so it stays correct if rows have moved
               // since binding.
               helper.onClickHelper(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class PaymentGatewayHolder extends RecyclerView.ViewHolder{
        RadioButton rbItem;
        View rowView;
        public PaymentGatewayHolder(View itemView) {
            super(itemView);
            rbItem= itemView.findViewById(R.id.rbItem);
            rowView= itemView.findViewById(R.id.v);
        }
    }
}
