/*
 * Fetches one page of leave requests per call and appends the rows whose is_approved is not "1" to
 * the list shared with PendingLeaveAdapter. It then advances pageNum so the next call asks for the
 * following page. Three triggers call getAllPendingList: the first onCreateView, a pull-to-refresh
 * that resets pageNum to 1 so the list is replaced, and scrolling to rest on the last row while
 * pages remain. The search box only hands its text to the adapter's filter and sends no request.
 * The view is inflated once and kept, so returning to the fragment reuses it without fetching
 * again.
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

import com.obnomex.schoolediary.Adapters.PendingLeaveAdapter;
import com.obnomex.schoolediary.Models.LeaveModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists leave requests page by page, keeping the rows the server has not approved yet; the twin of
 * ApprovedLeave, on the same layout.
 */
public class PendingLeave extends Fragment implements PendingLeaveAdapter.OnClickHelper {

    /**
     * Set in onAttach, before onCreateView runs. It is used for the adapter, the progress dialog,
     * connectivity checks and toasts.
     */
    private Context ctx;
    private View view;

    /**
     * The adapter holds this same list by reference. The response handler changes it in place and
     * then notifies the adapter, so it is never reassigned.
     */
    private final List<LeaveModel> list = new ArrayList<>();
    private PendingLeaveAdapter adapter;
    private RecyclerView rvPendingLeave;
    private LinearLayoutManager lm;
    private SwipeRefreshLayout refreshLayout;
    private EditText etSearch;
    private TextView tvNoData;

    /**
     * The next page to request. After a response it becomes the server's current page plus one, so
     * current 2 gives 3. A refresh resets it to 1.
     */
    int pageNum = 1;
    /**
     * The last page number reported by the server. With last 3, scroll loading stops once page 3
     * has loaded and pageNum has become 4.
     */
    int lastPageApi = 1;
    /**
     * Keeps the request in flight so that a new trigger can cancel it before starting another.
     */
    private AsyncCall pendingCall;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the view only on the first call. Later calls return the retained view
        // with its loaded rows.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_approved_leave, container, false);
            etSearch = view.findViewById(R.id.etSearch);
            refreshLayout = view.findViewById(R.id.refreshLayout);
            rvPendingLeave = view.findViewById(R.id.rvApprovedLeave);
            tvNoData = view.findViewById(R.id.tvNoData);

            adapter = new PendingLeaveAdapter(ctx, list, this);
            rvPendingLeave.setAdapter(adapter);
            lm = new LinearLayoutManager(ctx);
            rvPendingLeave.setLayoutManager(lm);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Restarts from page 1. The response handler clears the list when page 1
                    // arrives.
                    pageNum = 1;
                    getAllPendingList();
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change passes the whole current text to the adapter's filter.
                    adapter.getFilter().filter(s.toString());
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });

            rvPendingLeave.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Loads more only when scrolling has stopped, the last loaded row is fully
                    // visible and pageNum has not passed lastPageApi. With an empty list, size() -
                    // 1 is -1, which equals the no-position result of
                    // findLastCompletelyVisibleItemPosition, so an idle scroll over an empty list
                    // also fetches.
                    if (pageNum <= lastPageApi && newState == RecyclerView.SCROLL_STATE_IDLE &&
                            lm.findLastCompletelyVisibleItemPosition() == list.size() - 1) {
                        getAllPendingList();
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

            // Initial load of page 1.
            getAllPendingList();
        }
        return view;
    }

    private void getAllPendingList() {
        // When offline, nothing is requested and only the swipe spinner is stopped.
        if (Constants.isOnline(ctx)) {
            // Cancels any earlier request still held in pendingCall before the new one is created.
            if (pendingCall != null && !pendingCall.isCancelled()) {
                pendingCall.cancel(true);
            }
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            // Shows the dialog only when the swipe spinner is not already showing progress and the
            // activity is not closing.
            if (!refreshLayout.isRefreshing() && !getActivity().isFinishing()) {
                dialog.show();
            }
            pendingCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // Stops whichever indicator this request started.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    } else if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject json = new JSONObject(response.getResponseBody());
                        if (json.getInt("error") == 0) {
                            // The server's paging data overwrites the local counters, so pageNum
                            // matches the page actually returned.
                            pageNum = json.getJSONObject("paginationData").getInt("current");
                            lastPageApi = json.getJSONObject("paginationData").getInt("last");
                            JSONArray arr = json.getJSONArray("response");
                            // Page 1, from the first load or a refresh, replaces the list, and
                            // later pages append to it.
                            if (pageNum == 1) {
                                list.clear();
                            }
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                // Keeps only rows whose is_approved is not "1", compared ignoring
                                // case. A page whose rows are all approved adds nothing but still
                                // advances pageNum.
                                if (!obj.getString("is_approved").equalsIgnoreCase("1")) {
                                    LeaveModel model = new LeaveModel();
                                    // getString throws JSONException when a key is missing.
                                    // Control then jumps to the catch, and the remaining rows, the
                                    // notify and the page advance are skipped.
                                    model.setId(obj.getString("id"));
                                    model.setApplierId(obj.getString("user_id"));
                                    model.setApplierName(obj.getString("user_name"));
                                    model.setClassSection(obj.getString("class_section"));
                                    model.setRollNo(obj.getString("roll_no"));
                                    model.setDateFrom(obj.getString("date_from"));
                                    model.setDateTo(obj.getString("date_to"));
                                    model.setTotalDays(obj.getString("total_days"));
                                    model.setSubject(obj.getString("subject"));
                                    model.setDesc(obj.getString("description"));
                                    model.setImage(obj.getString("image_path"));
                                    model.setIsForworded(obj.getString("is_forwarded"));
                                    model.setForwardedUserId(obj.getString("forward_by_user_id"));
                                    model.setForwadedUserName(obj.getString("forward_by_user_name"));
                                    model.setAppliedToId(obj.getString("applied_to_id"));
                                    model.setAppliedTo(obj.getString("applied_to"));
                                    model.setIsApproved(obj.getString("is_approved"));
                                    model.setStatus(obj.getString("status"));
                                    list.add(model);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            pageNum = pageNum + 1;
                            // Swaps the empty-state text and the list. For example, a first page
                            // containing only approved rows shows tvNoData.
                            tvNoData.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                            rvPendingLeave.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                        } else {
                            // A non-zero error shows the server's errmsg if present, otherwise a
                            // generic message. The list is left as it was.
                            Toast.makeText(ctx, json.has("errmsg") ? json.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only logged, and the user sees no message.
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // Unlike onSuccess, each indicator is checked separately here.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            // Uses the value pageNum holds at the moment of the call.
            pendingCall.execute(BackEnd.GET_ALL_LEAVE_REQUEST_URL(pageNum));
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRowClick(int position) {
    }
}
