/*
 * Shows one row per student for marking attendance: roll, name, photo, three status radio buttons
 * and a remarks icon. Each bind reads the student's status strings from the list and sets the
 * controls from them. The adapter never writes to the models. Taps on the radio buttons and the
 * remarks icon go to the caller's OnClickHelper with the row's adapter position, so the caller
 * must update the list and refresh rows. Listeners are reattached on every bind and cleared in
 * onViewRecycled.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.TakeAttendanceModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class RvTakeAttendanceAdapter extends RecyclerView.Adapter<RvTakeAttendanceAdapter.ViewHolder> {
    private List<TakeAttendanceModel> list;
    private OnClickHelper helper;
    private Context context;

    /**
     * Each callback gets the adapter position at tap time. The caller is expected to edit the
     * matching model and notify the adapter so the row is rebound with the new flags.
     */
    public interface OnClickHelper {
        void onPresentClicked(int pos);
        void onAbsentClicked(int pos);
        void onLateClicked(int pos);
        void onCbClicked(int pos);
    }

    public RvTakeAttendanceAdapter(Context context,List<TakeAttendanceModel> list, OnClickHelper helper) {
        this.context=context;
        this.list = list;
        this.helper = helper;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_take_attendance, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Bind the data to view objects
        if(i%2==0){
            viewHolder.itemView.setBackgroundColor(Color.rgb(240,240,240));
        }
        else{
            viewHolder.itemView.setBackgroundColor(ResourcesCompat.getColor(viewHolder.itemView.getResources(),R.color.transparent,null));
        }


        viewHolder.tvNo.setText(list.get(i).getStdRoll());
        viewHolder.tvName.setText(list.get(i).getStdName());

        // Picasso loads the photo asynchronously into the circle view. If the load fails, the
        // generic user drawable is shown instead.
        Picasso.get().load(list.get(i).getStdImg()).
                error(ResourcesCompat.getDrawable(viewHolder.itemView.getResources(),R.drawable.ic_user,null)).into(viewHolder.ivImg);


        // Each radio button is set from its own flag, which counts as on only when it equals "1"
        // (case-insensitive). Which combinations of checked buttons can appear therefore depends
        // on the flags the caller stores. None of the status getters may return null here.
        if (list.get(i).getPresentStatus().equalsIgnoreCase("1")){
            viewHolder.rbPresent.setChecked(true);
        }
        else {
            viewHolder.rbPresent.setChecked(false);
        }


        if (list.get(i).getAbsentStatus().equalsIgnoreCase("1")){
            viewHolder.rbAbsent.setChecked(true);
        }
        else {
            viewHolder.rbAbsent.setChecked(false);
        }

        if (list.get(i).getLateStatus().equalsIgnoreCase("1")){
            viewHolder.rbLate.setChecked(true);
        }
        else {
            viewHolder.rbLate.setChecked(false);
        }


        // An empty remarks string shows the unselected box image, and any non-empty text shows the
        // selected one. getRemarks must not return null.
        if (list.get(i).getRemarks().length()<1){
            viewHolder.ivRemarks.setImageDrawable(ResourcesCompat.getDrawable(viewHolder.itemView.getResources(),R.drawable.cb_unselected,null));
        }
        else {
            viewHolder.ivRemarks.setImageDrawable(ResourcesCompat.getDrawable(viewHolder.itemView.getResources(),R.drawable.cb_selected,null));
        }


        // The remarks icon is tappable only when the student is both present and late, or is
        // absent. For example, present "1" with late "0" and absent "0" disables it, while absent
        // "1" enables it whatever the other flags are.
        if ((list.get(i).getPresentStatus().equalsIgnoreCase("1") && list.get(i).getLateStatus().equalsIgnoreCase("1")) || list.get(i).getAbsentStatus().equalsIgnoreCase("1")){
            viewHolder.ivRemarks.setEnabled(true);
            viewHolder.ivRemarks.setClickable(true);
        }
        else {
            viewHolder.ivRemarks.setClickable(false);
            viewHolder.ivRemarks.setEnabled(false);
        }



        // The position is read from the holder when the click happens rather than captured from i.
        // This keeps it correct after items above the row are inserted or removed without a
        // rebind.
        viewHolder.rbPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onPresentClicked(viewHolder.getAdapterPosition());
            }
        });

        viewHolder.rbAbsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onAbsentClicked(viewHolder.getAdapterPosition());
            }
        });

        viewHolder.rbLate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onLateClicked(viewHolder.getAdapterPosition());
            }
        });

        viewHolder.ivRemarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onCbClicked(viewHolder.getAdapterPosition());
            }
        });

    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        RadioButton rbPresent,rbAbsent,rbLate;
        CheckBox cbRemarks;
        ImageView ivRemarks;
        TextView tvNo,tvName;
        CircleImageView ivImg;
        public ViewHolder(View itemView) {
            super(itemView);

            rbPresent= itemView.findViewById(R.id.rbPresent);
            rbAbsent= itemView.findViewById(R.id.rbAbsent);
            rbLate= itemView.findViewById(R.id.rbLate);
            cbRemarks= itemView.findViewById(R.id.cbRemarks);

            ivRemarks= itemView.findViewById(R.id.ivRemarks);

            ivImg= itemView.findViewById(R.id.ivImg);

            tvNo= itemView.findViewById(R.id.tvNo);
            tvName= itemView.findViewById(R.id.tvName);
        }
    }
    /**
     * Detaching the listeners stops a recycled holder from reporting taps for its old item before
     * it is bound again.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.rbPresent.setOnClickListener(null);
        holder.rbAbsent.setOnClickListener(null);
        holder.rbLate.setOnClickListener(null);
        holder.ivRemarks.setOnClickListener(null);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
