/*
 * Shows one row per student for entering exam marks and writes each accepted entry straight back
 * into the MarksModel it came from, so the caller's list ends up holding the results. Binding
 * picks, per row, whether numeric written and oral fields or a grade picker appear, based on the
 * row's marks method and exam type. Typed marks are checked against the row's full marks both when
 * the keyboard action fires and when the field loses focus, so either path can store or reject a
 * value. Grades are chosen in a dialog built over a grade list that all rows share, with one entry
 * flagged as selected.
 */
package com.obnomex.schoolediary.Adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.MarksModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.List;

public class MarksEntryAdapter extends RecyclerView.Adapter<MarksEntryAdapter.ViewHolder>{
    private Context ctx;
    /**
     * Rows are edited in place: the setters below change these model objects, so the list passed
     * in reflects every accepted mark and grade.
     */
    private List<MarksModel> list;
    private MarksEntryAdapter.OnClickHelper helper;
    /**
     * Grade options shared by every row; their selected flags are rewritten each time a row's
     * grade dialog opens or a grade is tapped.
     */
    private List<SelectItemsModel> gradeModelArr;
    /**
     * Adapter of the grade dialog opened most recently; it is replaced on each opening, and the
     * grade tap callback refreshes whichever adapter this field holds.
     */
    private GradeSelectionAdapter selectionAdapter;

    public MarksEntryAdapter(Context ctx, List<MarksModel> list, MarksEntryAdapter.OnClickHelper helper,
                             List<SelectItemsModel> gradeModelArr) {
        this.ctx = ctx;
        this.list = list;
        this.helper = helper;
        this.gradeModelArr = gradeModelArr;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.row_marks_entry,parent,false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every view is reset from the model on each bind, because a recycled holder still shows
        // the previous student's text.
        holder.tvRoll.setText(list.get(position).getRoll());
        holder.tvName.setText(list.get(position).getName());
        holder.etWritten.setText(list.get(position).getWrittenMarks());
        holder.etOral.setText(list.get(position).getOralMarks());
        holder.tvWritten.setText(list.get(position).getWrittenMarks());
        holder.tvOral.setText(list.get(position).getOralMarks());
        holder.tvGrade.setText(list.get(position).getGradeName());

        // Any marks method other than numbering (compared ignoring case) hides both numeric fields
        // and shows the grade picker instead. Within numbering, an exam type of written shows only
        // the written field, oral shows only the oral field, and any other exam type shows both.
        if (list.get(position).getMarksMethod().equalsIgnoreCase("numbering")){
            holder.llGrade.setVisibility(View.GONE);
            if (list.get(position).getExamType().equalsIgnoreCase("written")){
                holder.flOral.setVisibility(View.GONE);
                holder.flWritten.setVisibility(View.VISIBLE);
            }else if (list.get(position).getExamType().equalsIgnoreCase("oral")){
                holder.flOral.setVisibility(View.VISIBLE);
                holder.flWritten.setVisibility(View.GONE);
            }else {
                holder.flOral.setVisibility(View.VISIBLE);
                holder.flWritten.setVisibility(View.VISIBLE);
            }
        }else{
            holder.flOral.setVisibility(View.GONE);
            holder.flWritten.setVisibility(View.GONE);
            holder.llGrade.setVisibility(View.VISIBLE);
        }


        // Listeners are set again on every bind and replace those left from the holder's previous
        // row. Each reads the adapter position when it fires rather than the bind-time position,
        // so it edits the right model after rows shift.
        holder.etWritten.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                int position = holder.getAdapterPosition();

                // Empty input leaves the stored mark unchanged. Other input is compared as a
                // number.
                if (!holder.etWritten.getText().toString().equalsIgnoreCase("")){
                    try {
                        // Both sides are parsed as doubles. With written full marks of 50, an
                        // entry of 45 or 4.5 is stored as typed (trimmed), 55 puts the last stored
                        // mark back and shows an alert, and 111 or 222 is stored even though it is
                        // above 50. A full-marks value that cannot be parsed also throws here and
                        // is handled like bad input.
                        if (Double.valueOf(holder.etWritten.getText().toString()) > Double.valueOf(list.get(position).getWrittenFm())){

                            // the codes 111 and 222 are accepted even above the full marks
                            if (holder.etWritten.getText().toString().trim().equalsIgnoreCase("111") ||
                                    holder.etWritten.getText().toString().trim().equalsIgnoreCase("222")){
                                list.get(position).setWrittenMarks(holder.etWritten.getText().toString().trim());
                            }else{
                                holder.etWritten.setText(list.get(position).getWrittenMarks());
                                Constants.showAlertDialog(ctx, "Marks can not be more than " + list.get(position).getWrittenFm());
                            }

                        }else {
                            list.get(position).setWrittenMarks(holder.etWritten.getText().toString().trim());
                        }
                    } catch (NumberFormatException e) {
                        // Text that is not a number, such as a lone ".", puts the last accepted mark back.
                        holder.etWritten.setText(list.get(position).getWrittenMarks());
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // for it still runs after the check.
                return false;
            }
        });

        // Applies the same rules as the written field, checked against the oral full marks and
        // stored as the oral mark.
        holder.etOral.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                int position = holder.getAdapterPosition();

                if (!holder.etOral.getText().toString().equalsIgnoreCase("")){
                    try {
                        if (Double.valueOf(holder.etOral.getText().toString()) > Double.valueOf(list.get(position).getOralFm())){
                            // the codes 111 and 222 are accepted even above the full marks
                            if (holder.etOral.getText().toString().trim().equalsIgnoreCase("111") || holder.etOral.getText().toString().trim().equalsIgnoreCase("222")){
                                list.get(position).setOralMarks(holder.etOral.getText().toString().trim());
                            }else{
                                holder.etOral.setText(list.get(position).getOralMarks());
                                Constants.showAlertDialog(ctx, "Marks can not be more than " + list.get(position).getOralFm());
                            }
                        }else{
                            list.get(position).setOralMarks(holder.etOral.getText().toString().trim());
                        }
                    } catch (NumberFormatException e) {
                        // Text that is not a number, such as a lone ".", puts the last accepted mark back.
                        holder.etOral.setText(list.get(position).getOralMarks());
                    }
                }
                return false;
            }
        });

        // Losing focus runs the same check as the editor action, so a mark that is typed and then
        // left by tapping elsewhere is still validated and stored. Gaining focus does nothing.
        holder.etWritten.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    int position = holder.getAdapterPosition();
                    if (!holder.etWritten.getText().toString().equalsIgnoreCase("")){
                        try {
                            // The text is trimmed here before parsing; Double.valueOf ignores
                            // surrounding whitespace in any case, so both paths accept the same
                            // input.
                            if (Double.valueOf(holder.etWritten.getText().toString().trim()) > Double.valueOf(list.get(position).getWrittenFm())){
                                // the codes 111 and 222 are accepted even above the full marks
                                if (holder.etWritten.getText().toString().trim().equalsIgnoreCase("111") ||
                                        holder.etWritten.getText().toString().trim().equalsIgnoreCase("222")){
                                    list.get(position).setWrittenMarks(holder.etWritten.getText().toString().trim());
                                }else{
                                    holder.etWritten.setText(list.get(position).getWrittenMarks());
                                    Constants.showAlertDialog(ctx, "Marks can not be more than " + list.get(position).getWrittenFm());
                                }
                            }else{
                                list.get(position).setWrittenMarks(holder.etWritten.getText().toString().trim());
                            }
                        } catch (NumberFormatException e) {
                            // Text that is not a number, such as a lone ".", puts the last accepted mark back.
                            holder.etWritten.setText(list.get(position).getWrittenMarks());
                        }
                    }
                }
            }
        });

        // Oral counterpart of the focus check above.
        holder.etOral.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    int position = holder.getAdapterPosition();
                    if (!holder.etOral.getText().toString().equalsIgnoreCase("")) {
                        try {
                            if (Double.valueOf(holder.etOral.getText().toString()) > Double.valueOf(list.get(position).getOralFm())) {
                                // the codes 111 and 222 are accepted even above the full marks
                                if (holder.etOral.getText().toString().trim().equalsIgnoreCase("111") ||
                                        holder.etOral.getText().toString().trim().equalsIgnoreCase("222")){
                                    list.get(position).setOralMarks(holder.etOral.getText().toString().trim());
                                }else{
                                    holder.etOral.setText(list.get(position).getOralMarks());
                                    Constants.showAlertDialog(ctx, "Marks can not be more than " + list.get(position).getOralFm());
                                }
                            } else {
                                list.get(position).setOralMarks(holder.etOral.getText().toString().trim());
                            }
                        } catch (NumberFormatException e) {
                            // Text that is not a number, such as a lone ".", puts the last accepted mark back.
                            holder.etOral.setText(list.get(position).getOralMarks());
                        }
                    }
                }
            }
        });

        holder.tvGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled, so it closes only through the Cancel or OK
                // buttons.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                final View dialogGrade = LayoutInflater.from(ctx).inflate(R.layout.dialog_grade,null);
                builder.setView(dialogGrade);
                builder.setCancelable(false);

                final Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                RecyclerView rvGrade = dialogGrade.findViewById(R.id.rvSelectGrade);
                TextView btCancel = dialogGrade.findViewById(R.id.btCancel);
                TextView btOk = dialogGrade.findViewById(R.id.btOk);

                // The model's grade name goes to the selection adapter, while the preselection
                // loop below matches the label text; bind and a grade pick set both from the same
                // value.
                String gradeName = list.get(holder.getAdapterPosition()).getGradeName();

                // Every entry whose name equals the shown label (ignoring case) is flagged
                // selected. If none match, for example when no grade is set yet, all entries end
                // up unselected.
                for (int i = 0; i < gradeModelArr.size(); i++) {
                    if (gradeModelArr.get(i).getGradeName().equalsIgnoreCase(holder.tvGrade.getText().toString())){
                        gradeModelArr.get(i).setSelected(true);
                    } else {
                        gradeModelArr.get(i).setSelected(false);
                    }
                }

                Log.e("gradeName",gradeName);

                // A grade tap takes effect at once: only that entry stays selected, its id and
                // name are copied into this row's model and label, and the dialog list is redrawn.
                selectionAdapter = new GradeSelectionAdapter(gradeModelArr, gradeName, new GradeSelectionAdapter.OnItemClickHelper() {
                    @Override
                    public void onClickHelper(int position) {
                        for (int i = 0; i < gradeModelArr.size(); i++) {
                            if (i==position){
                                gradeModelArr.get(i).setSelected(true);
                            }else {
                                gradeModelArr.get(i).setSelected(false);
                            }
                        }

                        list.get(holder.getAdapterPosition()).setGradeId(gradeModelArr.get(position).getGradeId());
                        list.get(holder.getAdapterPosition()).setGradeName(gradeModelArr.get(position).getGradeName());
                        holder.tvGrade.setText(gradeModelArr.get(position).getGradeName());
                        Log.e("grade",gradeModelArr.get(position).getGradeId());
                        selectionAdapter.notifyDataSetChanged();
                    }
                });

                rvGrade.setAdapter(selectionAdapter);
                rvGrade.setLayoutManager(new LinearLayoutManager(ctx));

                // Cancel only dismisses the dialog; a grade already tapped in the list is stored
                // in the model, so nothing is undone.
                btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // OK also just dismisses, because the choice was saved when it was tapped.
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
        return list.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvRoll,tvName,tvOral,tvWritten,tvGrade;
        EditText etOral,etWritten;
        LinearLayout llGrade;
        FrameLayout flOral,flWritten;

        public ViewHolder(View v){
            super(v);
            tvRoll = v.findViewById(R.id.tvRoll);
            tvName = v.findViewById(R.id.tvName);
            tvOral = v.findViewById(R.id.tvOral);
            tvWritten = v.findViewById(R.id.tvWritten);
            etOral = v.findViewById(R.id.etOral);
            etWritten = v.findViewById(R.id.etWritten);
            tvGrade = v.findViewById(R.id.tvGrade);
            llGrade = v.findViewById(R.id.llGrade);
            flWritten = v.findViewById(R.id.flWritten);
            flOral = v.findViewById(R.id.flOral);
        }
    }

    public interface OnClickHelper{
        void onRowClick(int position);
    }
}
