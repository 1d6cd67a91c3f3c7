/*
 * Lists settings rows, each with a name, a description and a switch whose position comes from the
 * model's status string. Flipping a switch reports the row's adapter position and the new state to
 * OnClickHelper. The adapter does not change the model, so the caller must store the new status or
 * the old one is shown again on rebind.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.SettingsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private Context ctx;
    private List<SettingsModel> list;
    private OnClickHelper helper;

    public interface OnClickHelper {
        void  onSwitchClick(int pos, boolean status);
    }


    public SettingsAdapter(Context ctx, List<SettingsModel> list, OnClickHelper helper) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.row_settings,parent,false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvName.setText(list.get(position).getName());
        holder.tvDes.setText(list.get(position).getDesc());

        // The listener is removed before the switch is set from the model, so restoring state on a
        // recycled row does not send a false toggle to the helper.
        holder.switchBtn.setOnCheckedChangeListener(null);
        // Only a status of "0" turns the switch off; any other value turns it on, for example "1",
        // "2" or an empty string. getStatus must not return null.
        if (list.get(position).getStatus().equalsIgnoreCase("0")){
            holder.switchBtn.setChecked(false);
        }
        else {
            holder.switchBtn.setChecked(true);
        }

        // The new listener reports the holder's position at the moment of the toggle, together
        // with the switch's new state.
        holder.switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                helper.onSwitchClick(holder.getAdapterPosition(),isChecked);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvName,tvDes;
        Switch switchBtn;

        public ViewHolder(View itemView) {
            super(itemView);

            tvName= itemView.findViewById(R.id.tvName);
            tvDes= itemView.findViewById(R.id.tvDes);
            switchBtn= itemView.findViewById(R.id.switchBtn);
        }
    }
}
