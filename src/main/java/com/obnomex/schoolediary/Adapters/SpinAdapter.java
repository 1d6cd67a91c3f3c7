/*
 * Spinner adapter that shows each ModelForNameAndId as an id and name pair from the
 * row_custom_spin layout. The closed spinner view and each dropdown entry are built the same way.
 * The item count and every row come from the list passed to the constructor.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.R;

import java.util.List;

public class SpinAdapter extends ArrayAdapter<SpinAdapter> {
    Context ctx;
    List<ModelForNameAndId> modelArray;
    /**
     * The same list goes to ArrayAdapter's constructor and is kept in modelArray. getView,
     * getDropDownView and getCount all read modelArray.
     */
    public SpinAdapter(@NonNull Context context, int resource, List modelArray) {
        super(context, resource,modelArray);
        ctx=context;
        this.modelArray=modelArray;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused when the spinner supplies one, and the layout is
        // inflated only when none is given.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.row_custom_spin, parent, false);
        }
        TextView id = (TextView)convertView.findViewById(R.id.id);
        TextView name= (TextView)convertView.findViewById(R.id.name);
        id.setText(modelArray.get(position).getId());
        name.setText(modelArray.get(position).getName());


        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown entries use the same layout and binding as the closed view, so both show
        // the id and the name.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.row_custom_spin, parent, false);
        }
        TextView id = (TextView)convertView.findViewById(R.id.id);
        TextView name= (TextView)convertView.findViewById(R.id.name);
        id.setText(modelArray.get(position).getId());
        name.setText(modelArray.get(position).getName());
        return convertView;
    }


    @Override
    public int getCount() {
        // The count is taken from modelArray, the same list the views are bound from, so positions
        // passed to getView always index into it.
        return modelArray.size();
    }
}
