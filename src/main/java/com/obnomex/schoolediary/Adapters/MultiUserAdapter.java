/*
 * Lists the accounts stored on the device with an avatar and a name, and forwards row taps and
 * delete taps to ClickHelper along with the account's unique id and school code. The row whose
 * unique id and school code both match the current app data is hidden, so only the other accounts
 * can be picked.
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

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.MultiUserModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MultiUserAdapter extends RecyclerView.Adapter<MultiUserAdapter.Def> {
    private final Context ctx;
    private final List<MultiUserModel> list;
    private final ClickHelper clickHelper;

    public MultiUserAdapter(Context ctx, List<MultiUserModel> list, ClickHelper clickHelper) {
        this.ctx = ctx;
        this.list = list;
        this.clickHelper = clickHelper;
    }

    @Override
    public Def onCreateViewHolder(ViewGroup parent, int viewType) {
        return  new Def(LayoutInflater.from(ctx).inflate(R.layout.row_multi_user_rv,parent,false));
    }

    @Override
    public void onBindViewHolder(Def holder, int position) {
        Log.e("name", list.get(position).getName() + "" +
                " image:"+list.get(position).getImage());
        // An empty image URL goes straight to the default user icon; any other URL is loaded by
        // Picasso, which falls back to the same icon if loading fails.
        if (!list.get(position).getImage().equalsIgnoreCase("")) {
            Picasso.get().load(list.get(position).getImage()).error(R.drawable.ic_user).into(holder.ivImg);
        }else {
            holder.ivImg.setImageResource(R.drawable.ic_user);
        }
        holder.tvName.setText(list.get(position).getName());

        // Both ids are compared ignoring case against Constants.appData. Only llRow is hidden, so
        // that item still counts in getItemCount.
        if (list.get(position).getUniqueId().equalsIgnoreCase(Constants.appData.getUniqueCode()) &&
                list.get(position).getSchoolCode().equalsIgnoreCase(Constants.appData.getSchoolCode())){
            holder.llRow.setVisibility(View.GONE);
        } else {
            holder.llRow.setVisibility(View.VISIBLE);
        }

        Log.e("multipleUserName",list.get(position).getName() + " schoolCode: "+ list.get(position).getSchoolCode());
        holder.llRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it matches the current list after changes
                // the adapter was notified of.
                int position = holder.getAdapterPosition();
                clickHelper.onItemClick(position, list.get(position).getUniqueId(),
                        list.get(position).getSchoolCode());
            }
        });

        // The adapter does not change its list on delete; it only reports which account was
        // tapped.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                clickHelper.deleteAccountClick(position, list.get(position).getUniqueId(),
                        list.get(position).getSchoolCode());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class Def extends RecyclerView.ViewHolder{
        ImageView ivImg,ivDelete;
        TextView tvName;
        LinearLayout llRow;

        public Def(View v){
            super(v);
            llRow = v.findViewById(R.id.llRow);
            ivImg = v.findViewById(R.id.ivImg);
            tvName = v.findViewById(R.id.tvName);
            ivDelete = v.findViewById(R.id.ivDelete);
        }
    }

    /**
     * Both callbacks receive the adapter position plus the account's unique id and school code.
     */
    public interface ClickHelper{
        void onItemClick(int position, String uniqueId,String schoolCode);
        void deleteAccountClick(int position, String uniqueId,String schoolCode);
    }
}
