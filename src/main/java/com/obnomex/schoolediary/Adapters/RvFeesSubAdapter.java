/*
 * Binds one row per payment receipt, showing the receipt number, month, reformatted date and
 * payment mode, plus a nested RvFeesNameAdapter with the receipt's fee lines. When the nested
 * list's download link is tapped, this adapter builds a JSON request. The request combines the
 * school code and session code from Constants.appData with the receipt id, and is passed to
 * OnItemClickedHelper. RvFeesAdapter creates one of these adapters per category on each of its
 * binds.
 */
package com.obnomex.schoolediary.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Models.FeesSubModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class RvFeesSubAdapter extends RecyclerView.Adapter<RvFeesSubAdapter.Def> {

    private final Context ctx;
    private final ArrayList<FeesSubModel> subModelArr;
    private final OnItemClickedHelper helper;

    public RvFeesSubAdapter(Context ctx, ArrayList<FeesSubModel> modelArr, OnItemClickedHelper onItemClickedHelper) {
        this.ctx = ctx;
        this.subModelArr = modelArr;
        this.helper = onItemClickedHelper;
    }

    @NonNull
    @Override
    public Def onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Def(LayoutInflater.from(ctx).inflate(R.layout.row_fees_sub, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Def def, final int position) {
        def.tvReceiptNo.setText(subModelArr.get(position).getReceiptNo());
        String month;
        // Month strings longer than six characters are shown unchanged. Shorter ones lose commas
        // and surrounding spaces, so "Apr, " becomes "Apr".
        if (subModelArr.get(position).getMonth().length()>6){
            month = subModelArr.get(position).getMonth();
        }else {
            month = subModelArr.get(position).getMonth().replace(",", "").trim();
        }
        def.tvMonth.setText(month);
        // Expects getDate to begin with a ten-character year-month-day stamp separated by '-'. A
        // shorter string makes substring throw, and fewer than three tokens make nextToken throw
        // NoSuchElementException. The parts are reordered, so a stamp starting "YYYY-MM-DD" is
        // shown as "DD-MM-YYYY".
        String date = subModelArr.get(position).getDate().substring(0, 10);

        StringTokenizer tokenizer = new StringTokenizer(date, "-");
        String year = tokenizer.nextToken();
        String month1 = tokenizer.nextToken();
        String day = tokenizer.nextToken();
        String feeDate = String.format(Locale.getDefault(), "%s-%s-%s", day, month1, year);
        def.tvDate.setText(feeDate);
        // A non-empty remark is appended in brackets after the mode: mode Cash with remark X shows
        // "Cash [ X ]". An empty remark shows the mode alone.
        if(!subModelArr.get(position).getPaymentRemarks().equals("")){
            def.tvMode.setText(String.format("%s [ %s ]", subModelArr.get(position).getPaymentMode(),
                    subModelArr.get(position).getPaymentRemarks()));
        }else {
            def.tvMode.setText(String.format("%s", subModelArr.get(position).getPaymentMode()));
        }
        RvFeesNameAdapter adapter = new RvFeesNameAdapter(ctx, subModelArr.get(position).getFeesNameArr(),new RvFeesNameAdapter.OnDownloadReceiptClickedHelper() {
            @Override
            public void onDownloadClicked() {
                // The request is a JSON object with string fields schoolCode, receiptId and
                // sessionCode, where sessionCode comes from getRcode. The receipt id is read
                // through getAdapterPosition at tap time, so it follows the row the holder
                // currently shows.
                String data = "{\"schoolCode\":\"" + Constants.appData.getSchoolCode() + "\", \"receiptId\":\"" + subModelArr.get(def.getAdapterPosition()).getReceiptId() + "\", \"sessionCode\":\"" + Constants.appData.getRcode() + "\"}";

                helper.downloadBtnClicked(data);
            }
        });
        def.rvFeesName.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(ctx);
        def.rvFeesName.setLayoutManager(manager);

        // An empty month string hides layoutMonth. Any other value, including a short month
        // trimmed above, shows it.
        if (subModelArr.get(position).getMonth().equalsIgnoreCase("")){
            def.layoutMonth.setVisibility(View.GONE);
        }else {
            def.layoutMonth.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return subModelArr.size();
    }

    public class Def extends RecyclerView.ViewHolder {

        TextView tvTuition, tvExam, tvAdmission, tvIdCard, tvLibrary, tvDiary, tvTotal, tvReceiptNo, tvDate,tvMonth,tvMode;
        LinearLayout layoutMonth;
        RecyclerView rvFeesName;

        public Def(@NonNull View itemView) {
            super(itemView);
            tvReceiptNo = itemView.findViewById(R.id.tvReceiptNo);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvMonth = itemView.findViewById(R.id.tvMonth);
            tvMode = itemView.findViewById(R.id.tvMode);
            layoutMonth = itemView.findViewById(R.id.layoutMonth);
            rvFeesName = itemView.findViewById(R.id.rvFeesName);

        }
    }

    /**
     * Receives the JSON request string built in onBindViewHolder. RvFeesAdapter forwards it
     * unchanged to its own callback.
     */
    public interface OnItemClickedHelper{
        void downloadBtnClicked(String map);
    }

}
