/*
 * Shows a scrollable, searchable list of leave requests that it fetches page by page from the
 * server, keeping only rows whose is_approved field is "1". getAllApprovedList is the single
 * loader: it runs once when the view is first built, again after swipe-to-refresh resets pageNum
 * to 1, and again when the scroll listener finds the last row fully visible. The fragment's list
 * is handed to ApprovedLeaveAdapter, so each successful reply appends to or replaces that list and
 * then notifies the adapter. pageNum and lastPageApi carry the paging state between calls, and
 * each response rewrites them.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnomex.schoolediary.Adapters.ApprovedLeaveAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LeaveModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's row-click callback so the adapter can report taps back to this fragment
 * by position.
 */
public class ApprovedLeave extends Fragment implements ApprovedLeaveAdapter.OnClickHelper{

    private Context ctx;
    private Communicator comm;
    private View view;

    /**
     * Given to the adapter at construction and only ever changed in place, never reassigned, so
     * the clears and appends made by the loader are what notifyDataSetChanged reports.
     */
    private final List<LeaveModel> list = new ArrayList<>();
    private ApprovedLeaveAdapter adapter;
    private RecyclerView rvApprovedLeave;
    private LinearLayoutManager lm;
    private SwipeRefreshLayout refreshLayout;
    private EditText etSearch;
    private TextView tvNoData;

    /**
     * Page to request next; each successful reply sets it from the server's current page and then
     * advances it by one.
     */
    int pageNum = 1;
    /**
     * Last page number reported by the server; loading more stops once pageNum passes it. It
     * starts at 1 so the first scroll check still allows page 1.
     */
    int lastPageApi = 1;
    private final int previousTotal = 0;
    private final boolean loading = true;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private final int visibleThreshold = 2;

    public ApprovedLeave() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The host activity must implement Communicator, or this cast throws ClassCastException
        // when the fragment attaches.
        comm = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so a recreated fragment view reuses the same
        // view, list, listeners and data and makes no second initial fetch.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_approved_leave, container, false);
            initViews();

            adapter = new ApprovedLeaveAdapter(ctx, list, this);
            rvApprovedLeave.setAdapter(adapter);
            lm = new LinearLayoutManager(ctx);
            rvApprovedLeave.setLayoutManager(lm);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting to page 1 makes the loader clear the list before adding the fresh
                    // rows, so a refresh replaces the rows instead of appending to them.
                    pageNum = 1;
                    getAllApprovedList();
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text=s.toString();
                    try {
                        // Filtering goes through the adapter's Filter on every keystroke; any
                        // exception is only logged, so a failed filter pass does not stop typing.
                        adapter.getFilter().filter(text);

                    }catch (Exception e){
                        Log.e("searchErr",e.getLocalizedMessage());
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });

            // The pageNum <= lastPageApi test stops requests after the last page: with last=3,
            // pageNum becomes 4 once page 3 has loaded, and reaching the bottom again fetches
            // nothing.
            rvApprovedLeave.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Load the next page once the list has settled on its last item
                    if (pageNum <= lastPageApi && newState == RecyclerView.SCROLL_STATE_IDLE &&
                            lm.findLastCompletelyVisibleItemPosition() == list.size() - 1) {
                        getAllApprovedList();
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

            getAllApprovedList();
        }
        return view;
    }

    private void initViews() {
        etSearch = view.findViewById(R.id.etSearch);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvApprovedLeave = view.findViewById(R.id.rvApprovedLeave);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    private AsyncCall approvedCall;
    private void getAllApprovedList(){
        // When offline, no request is made and only the refresh spinner is stopped, so a swipe
        // does not leave it spinning.
        if(Constants.isOnline(ctx)){
            try {
                // An earlier request that is not already cancelled is cancelled first, so a
                // refresh or scroll load replaces one that is still running.
                if(approvedCall != null){
                    if(! approvedCall.isCancelled()){
                        approvedCall.cancel(true);
                    }
                }

                Dialog dialog = Constants.getProgressDialog(ctx,"");
                // The blocking progress dialog shows only when the swipe spinner is not already
                // showing progress and the activity is not finishing; if getActivity() is null
                // this throws, and the outer catch logs it.
                if(!refreshLayout.isRefreshing() && !getActivity().isFinishing()){
                    dialog.show();
                }
                approvedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Only the indicator that was shown gets hidden: the swipe spinner if it
                        // is refreshing, otherwise the dialog.
                        if(refreshLayout.isRefreshing()){
                            refreshLayout.setRefreshing(false);
                        }else if(dialog.isShowing()){
                            dialog.dismiss();
                        }

                        if(response != null){
                            String resp = response.getResponseBody();
                            try {
                                JSONObject json = new JSONObject(resp);
                                // An error value of 0 marks success; getInt also accepts the value
                                // when the server sends it as a numeric string.
                                if(json.getInt("error") == 0){
                                    // pageNum comes from the server's reply, so the increment
                                    // below follows the page the server actually returned.
                                    pageNum=json.getJSONObject("paginationData").getInt("current");
                                    lastPageApi=json.getJSONObject("paginationData").getInt("last");

                                    JSONArray arr = json.getJSONArray("response");
                                    int len = arr.length();
                                    // A non-empty page hides the no-data text even when every row
                                    // is filtered out below; then nothing is added, but the page
                                    // still advances.
                                    if(len != 0){
                                        tvNoData.setVisibility(View.GONE);
                                        rvApprovedLeave.setVisibility(View.VISIBLE);
                                        // Only the first page clears the list; later pages append
                                        // to it.
                                        if(pageNum == 1){
                                            list.clear();
                                        }
                                        for (int i = 0; i < len; i++) {
                                            // A row is kept only when is_approved equals "1",
                                            // ignoring case. Any getString on a missing key throws
                                            // JSONException, which abandons the rest of the page
                                            // before notifyDataSetChanged and the page increment.
                                            if(arr.getJSONObject(i).getString("is_approved").equalsIgnoreCase("1")){
                                                LeaveModel model = new LeaveModel();
                                                model.setId(arr.getJSONObject(i).getString("id"));
                                                model.setApplierId(arr.getJSONObject(i).getString("user_id"));
                                                model.setApplierName(arr.getJSONObject(i).getString("user_name"));
                                                model.setClassSection(arr.getJSONObject(i).getString("class_section"));
                                                model.setRollNo(arr.getJSONObject(i).getString("roll_no"));
                                                model.setDateFrom(arr.getJSONObject(i).getString("date_from"));
                                                model.setDateTo(arr.getJSONObject(i).getString("date_to"));
                                                model.setTotalDays(arr.getJSONObject(i).getString("total_days"));
                                                model.setSubject(arr.getJSONObject(i).getString("subject"));
                                                model.setDesc(arr.getJSONObject(i).getString("description"));
                                                model.setImage(arr.getJSONObject(i).getString("image_path"));
                                                model.setIsForworded(arr.getJSONObject(i).getString("is_forwarded"));
                                                model.setForwardedUserId(arr.getJSONObject(i).getString("forward_by_user_id"));
                                                model.setForwadedUserName(arr.getJSONObject(i).getString("forward_by_user_name"));
                                                model.setAppliedToId(arr.getJSONObject(i).getString("applied_to_id"));
                                                model.setAppliedTo(arr.getJSONObject(i).getString("applied_to"));
                                                model.setIsApproved(arr.getJSONObject(i).getString("is_approved"));
                                                model.setStatus(arr.getJSONObject(i).getString("status"));
                                                model.setApprovedById(arr.getJSONObject(i).getString("approved_by_id"));
                                                model.setApprovedByName(arr.getJSONObject(i).getString("approved_by"));
                                                list.add(model);
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Example: a reply with current=2 and last=3 sets pageNum
                                        // to 2, then to 3 here, so the next scroll to the bottom
                                        // requests page 3.
                                        pageNum = pageNum + 1;
                                    }else{
                                        // An empty page 1 means there is no data at all, so the
                                        // empty text replaces the list. An empty later page leaves
                                        // the list showing, and pageNum still moves past it.
                                        if(pageNum == 1){
                                            tvNoData.setVisibility(View.VISIBLE);
                                            rvApprovedLeave.setVisibility(View.GONE);
                                        }
                                        pageNum = pageNum + 1;
                                    }
                                }else{
                                    // Shows the server's errmsg when present, otherwise the
                                    // generic string, and swaps the list for the no-data text
                                    // whichever page was requested.
                                    Toast.makeText(ctx, ((json.has("errmsg")) ? json.getString("errmsg") : ctx.getString(R.string.something_went_wrong)), Toast.LENGTH_SHORT).show();
                                    tvNoData.setVisibility(View.VISIBLE);
                                    rvApprovedLeave.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged; the list and its visibility
                                // stay as they were.
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // A failure always stops the spinner and dismisses the dialog if it is
                        // showing; the message toast appears only when a response object is
                        // supplied.
                        refreshLayout.setRefreshing(false);
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }

                        if(response != null){
                            Log.e("School eDiary", "onFailure: "+response.toString());
                            Toast.makeText(ctx, ""+response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The URL carries the value pageNum has when the call is made; the callbacks above
                // later overwrite pageNum from the server's reply.
                approvedCall.execute(BackEnd.GET_ALL_LEAVE_REQUEST_URL(pageNum));
            }catch (Exception e){
                Log.e("exception",e.getLocalizedMessage());
            }
        }else{
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRowClick(int position) {

    }
}
