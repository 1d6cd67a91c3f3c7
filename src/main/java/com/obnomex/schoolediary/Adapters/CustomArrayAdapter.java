/*
 * Supplies category suggestions to an autocomplete field and shows each CategoriesModel by its
 * name. The filter keeps names that start with the typed text and then replaces the adapter's
 * items with the matches. Picking a suggestion puts its name into the field.
 */
package com.obnomex.schoolediary.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.schoolediary.Models.CategoriesModel;
import com.obnomex.schoolediary.R;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<CategoriesModel> {
    private Context context;
    private List<CategoriesModel> list;

    public CustomArrayAdapter(Context context, List<CategoriesModel> list) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, list);
        this.context = context;
        // separate copy: the adapter's own list is cleared and refilled on every filter pass
        this.list = new ArrayList<>(list);
    }

    @Override
    public Filter getFilter() {
        return categoryFilter;
    }

    private Filter categoryFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<CategoriesModel> suggestions = new ArrayList<>();
            // A null or empty constraint offers every category.
            if (constraint == null || constraint.toString().length() == 0) {
                suggestions.addAll(list);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (CategoriesModel item : list) {
                    // A prefix match that ignores case: "ma" matches "Maths" but not "Grammar".
                    if (item.getName().toLowerCase().startsWith(filterPattern)) {
                        suggestions.add(item);
                    }
                }
            }

            results.values = suggestions;
            results.count = suggestions.size();

            return results;
        }

        @SuppressLint("NewApi")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Items are replaced through clear and addAll, so getCount and getItem follow the
            // latest set of matches.
            clear();
            addAll((List) results.values);
            notifyDataSetChanged();

        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Makes the text field receive the category name when a suggestion is chosen.
            return ((CategoriesModel) resultValue).getName();
        }
    };

    @SuppressLint("ViewHolder")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates a new one only when there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_autocomplete_category, parent,
                    false);
        }

        TextView nameLabel = convertView.findViewById(R.id.tvCategory);
        CategoriesModel item = getItem(position);

        if (item != null) {
            nameLabel.setText(item.getName());
        }

        return convertView;
    }
}
