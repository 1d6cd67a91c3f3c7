/*
 * Lists subject activities, each with a grade label that opens a dialog for choosing one grade.
 * The same gradeList is reused for every row. Before each dialog opens, its selected flags are
 * reset to match the row's label. Tapping a grade in the dialog writes that grade's id and name
 * straight into the row's ActivitySubModel and label. Picks take effect on tap, so Cancel and OK
 * both only close the dialog. The selectionAdapter field is replaced each time a dialog opens.
 */
package com.obnomex.schoolediary.Adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.ActivitySubModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;

import java.util.List;

public class RvSubGradeActivityAdapter extends RecyclerView.Adapter<RvSubGradeActivityAdapter.ViewHolder> {

    /**
     * Used both to inflate rows and to build the AlertDialog, so it must be a context that can
     * show a dialog, such as an Activity.
     */
    private Context ctx;
    private List<ActivitySubModel> subList;
    private List<SelectItemsModel> gradeList;
    /**
     * Holds the adapter of the most recently opened dialog. The tap callback reads this field, so
     * it notifies whichever adapter was assigned last.
     */
    private GradeSelectionAdapter selectionAdapter;


    public RvSubGradeActivityAdapter(Context ctx, List<ActivitySubModel> subList, List<SelectItemsModel> gradeList) {
        this.ctx = ctx;
        this.subList = subList;
        this.gradeList = gradeList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.row_sub_grade_activity, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int i) {

        holder.tvName.setText(subList.get(i).getName());
        // An empty grade shows the "Select" placeholder. getGrade must not return null, or
        // equalsIgnoreCase throws a NullPointerException.
        if (subList.get(i).getGrade().equalsIgnoreCase(""))
            holder.tvGrade.setText("Select");
        else
            holder.tvGrade.setText(subList.get(i).getGrade());

        holder.tvGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Neither back nor an outside touch closes the dialog, so only the Cancel or OK
                // buttons dismiss it; picking a grade does not.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_grade, null);
                builder.setView(view);
                builder.setCancelable(false);
                final Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                RecyclerView rvSelectGrade = view.findViewById(R.id.rvSelectGrade);
                TextView btCancel = view.findViewById(R.id.btCancel);
                TextView btOk = view.findViewById(R.id.btOk);

                // The row's stored grade is read through the holder's current position, not the
                // bind-time index i.
                String gradeName = subList.get(holder.getAdapterPosition()).getGrade();
                // Selection is matched against the label text, not gradeName. When the label reads
                // "Select", no grade matches unless one has that name, so all start unselected.
                // The match ignores case: with a label "A" and grades "a" and "B", the grade "a"
                // is selected.
                for (int i = 0; i < gradeList.size(); i++) {

                    if (gradeList.get(i).getGradeName().equalsIgnoreCase(holder.tvGrade.getText().toString())) {
                        gradeList.get(i).setSelected(true);
                    } else {
                        gradeList.get(i).setSelected(false);
                    }
                }

                Log.e("gradeName", gradeName);
                selectionAdapter = new GradeSelectionAdapter(gradeList, gradeName, new GradeSelectionAdapter.OnItemClickHelper() {
                    @Override
                    public void onClickHelper(int position) {
                        // Sets the flag true only at the tapped position and false everywhere
                        // else, so exactly one grade stays selected.
                        for (int i = 0; i < gradeList.size(); i++) {
                            if (i == position)
                                gradeList.get(i).setSelected(true);
                            else
                                gradeList.get(i).setSelected(false);
                        }

                        // The grade id is stored through setValue, and the label shows the grade
                        // name. The name is also stored through setGrade, so a rebind shows it.
                        subList.get(holder.getAdapterPosition()).setValue(gradeList.get(position).getGradeId());
                        subList.get(holder.getAdapterPosition()).setGrade(gradeList.get(position).getGradeName());
                        // The label is set by hand because this outer adapter is never notified of
                        // the change; only the dialog's list is refreshed below.
                        holder.tvGrade.setText(gradeList.get(position).getGradeName());
                        Log.e("grade", gradeList.get(position).getGradeId());
                        selectionAdapter.notifyDataSetChanged();
                    }
                });
                rvSelectGrade.setAdapter(selectionAdapter);
                rvSelectGrade.setLayoutManager(new LinearLayoutManager(ctx));

                btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // OK only closes the dialog because the chosen grade was already written to the
                // model and label when it was tapped.
                btOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
                dialog.show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return subList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvGrade;
        LinearLayout llGrade;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            tvGrade = itemView.findViewById(R.id.tvGrade);
            llGrade = itemView.findViewById(R.id.llGrade);
        }
    }
}
