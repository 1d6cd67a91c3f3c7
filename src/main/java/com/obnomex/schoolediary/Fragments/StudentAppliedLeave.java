/*
 * Shows a paged, searchable list of student leave applications in a RecyclerView. The list
 * instance is owned by this fragment and handed to the adapter, which filters it as the search
 * text changes. getAllLeavesList requests page pageNum and stores the server's current and last
 * page numbers. It then replaces the rows on page 1 or appends them on later pages, and advances
 * pageNum after a non-empty page. Swipe-to-refresh resets pageNum to 1. The scroll listener asks
 * for the next page once scrolling stops on the last row. Each new request cancels the one still
 * running.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnomex.schoolediary.Adapters.StudentLeaveListAdapter;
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
 * Row taps reach this fragment through OnClickHelper; see onRowClick.
 */
public class StudentAppliedLeave extends Fragment implements StudentLeaveListAdapter.OnClickHelper {
    private View view;
    private Context ctx;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rvLeaveList;
    private TextView tvNoData;
    private EditText etSearch;
    private StudentLeaveListAdapter adapter;
    /**
     * One final instance shared with the adapter. It is cleared and appended in place and followed
     * by notifyDataSetChanged, so the adapter always reads the same list object.
     */
    private final List<LeaveModel> list = new ArrayList<>();
    private Communicator comm;
    private AsyncCall leaveListCall;
    private LinearLayoutManager lm;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private final int previousTotal = 0;
    private final boolean loading = true;
    private final int visibleThreshold = 2;
    /**
     * Last page number as reported by the server's paginationData. It starts at 1 until the first
     * response arrives.
     */
    int lastPageApi = 1;
    /**
     * Next page to request. Example: page 1 comes back with current 1, last 3 and ten rows, so
     * pageNum becomes 2. After page 3 it becomes 4, which exceeds lastPageApi, so scrolling stops
     * requesting.
     */
    int pageNum = 1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The host must implement Communicator, or attaching throws ClassCastException.
        comm = (Communicator) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup runs only on the first call; later calls return the cached view with its listeners
        // and rows intact.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_student_applied_leave, container, false);
            initViews();
            // The adapter receives the fragment's list by reference, so list changes followed by
            // notifyDataSetChanged show up directly.
            adapter = new StudentLeaveListAdapter(ctx, list, this);
            rvLeaveList.setAdapter(adapter);
            lm = new LinearLayoutManager(ctx);
            rvLeaveList.setLayoutManager(lm);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting to 1 makes the next response replace the list instead of appending
                    // to it.
                    pageNum = 1;
                    getAllLeavesList();
                }
            });
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();
                    try {
                        // The adapter's filter does the matching; any exception it throws is
                        // logged so typing cannot crash the fragment.
                        adapter.getFilter().filter(text);
                    } catch (Exception e) {
                        Log.e("searchErr", e.getLocalizedMessage());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            rvLeaveList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //now, get next page if available when scrolling has stopped at the last item
                    if (pageNum <= lastPageApi && newState == 0) {
                        // Example: with ten rows, the request fires only when position 9 is
                        // completely visible.
                        if (lm.findLastCompletelyVisibleItemPosition() == (list.size() - 1)) {
                            getAllLeavesList();
                        }
                    }
                }
            });
            // Initial load of page 1.
            getAllLeavesList();
        }
        return view;
    }

    private void initViews() {
        etSearch = view.findViewById(R.id.etSearch);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvLeaveList = view.findViewById(R.id.rvLeaveList);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    /**
     * Requests page pageNum. The rows are appended, or they replace the list when the server
     * reports page 1. When the device is offline it only stops the refresh spinner.
     */
    private void getAllLeavesList() {
        if (Constants.isOnline(ctx)) {
            try {
                // Cancels an unfinished request so a refresh or scroll does not receive two
                // overlapping pages.
                if (leaveListCall != null && !leaveListCall.isCancelled()) {
                    leaveListCall.cancel(true);
                }
                Dialog dialog = Constants.getProgressDialog(ctx, "");
                // During a swipe refresh the spinner acts as the indicator, so the dialog is shown
                // only for ordinary loads and only while the activity is not finishing.
                if (!refreshLayout.isRefreshing() && !getActivity().isFinishing()) {
                    dialog.show();
                }
                leaveListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Exactly one indicator was active, so either the spinner or the dialog is
                        // cleared.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        } else {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String str_response = response.getResponseBody();
                            try {
                                JSONObject json = new JSONObject(str_response);
                                // "error" is read as an int here; a non-zero value goes to the
                                // toast branch.
                                if (json.getInt("error") == 0) {
                                    // pageNum is overwritten with the server's page before the
                                    // rows are handled, so the page-1 checks below use the
                                    // server's numbering.
                                    pageNum = json.getJSONObject("paginationData").getInt("current");
                                    lastPageApi = json.getJSONObject("paginationData").getInt("last");
                                    JSONArray array = json.getJSONArray("response");
                                    int size = array.length();
                                    // An empty first page hides the list and shows the no-data
                                    // text; an empty later page keeps the rows shown. It neither
                                    // clears the list nor advances pageNum.
                                    if (size != 0) {
                                        tvNoData.setVisibility(View.GONE);
                                        rvLeaveList.setVisibility(View.VISIBLE);
                                        // Clearing only on page 1 makes a refresh replace the rows
                                        // while later pages extend them.
                                        if (pageNum == 1) {
                                            list.clear();
                                        }
                                        // A row missing any key throws JSONException and ends
                                        // parsing. Rows added before it stay in the list, but
                                        // notifyDataSetChanged is skipped and pageNum does not
                                        // advance.
                                        for (int i = 0; i < size; i++) {
                                            LeaveModel model = new LeaveModel();
                                            model.setId(array.getJSONObject(i).getString("id"));
                                            model.setApplierId(array.getJSONObject(i).getString("user_id"));
                                            model.setApplierName(array.getJSONObject(i).getString("user_name"));
                                            model.setClassSection(array.getJSONObject(i).getString("class_section"));
                                            model.setRollNo(array.getJSONObject(i).getString("roll_no"));
                                            model.setImage(array.getJSONObject(i).getString("image_path"));
                                            model.setDateFrom(array.getJSONObject(i).getString("date_from"));
                                            model.setDateTo(array.getJSONObject(i).getString("date_to"));
                                            model.setTotalDays(array.getJSONObject(i).getString("total_days"));
                                            model.setSubject(array.getJSONObject(i).getString("subject"));
                                            model.setDesc(array.getJSONObject(i).getString("description"));
                                            model.setForwardedUserId(array.getJSONObject(i).getString("forward_by_user_id"));
                                            model.setForwadedUserName(array.getJSONObject(i).getString("forward_by_user_name"));
                                            model.setIsApproved(array.getJSONObject(i).getString("is_approved"));
                                            model.setStatus(array.getJSONObject(i).getString("status"));
                                            model.setApprovedById(array.getJSONObject(i).getString("approved_by_id"));
                                            model.setApprovedByName(array.getJSONObject(i).getString("approved_by"));
                                            list.add(model);
                                        }
                                        // Full refresh of the adapter after all rows of this page
                                        // have been added.
                                        adapter.notifyDataSetChanged();
                                        //now, increment page number for next call
                                        pageNum++;
                                    } else if (pageNum == 1) {
                                        tvNoData.setVisibility(View.VISIBLE);
                                        rvLeaveList.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Shows errmsg if the server sent one, otherwise the generic
                                    // string resource.
                                    Toast.makeText(ctx, json.has("errmsg") ? json.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    // A failed first page shows the no-data text; on later pages
                                    // the rows already loaded stay visible.
                                    if (pageNum == 1) {
                                        tvNoData.setVisibility(View.VISIBLE);
                                        rvLeaveList.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is only logged, and the list keeps its current
                                // contents.
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // Both indicators are cleared because either one may be active here.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            // The empty-string prefix turns a null message into the text "null".
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The URL is built from pageNum as it stands when the request starts.
                leaveListCall.execute(BackEnd.GET_ALL_STUDENT_APPLIED_LEAVE_URL(pageNum));
            } catch (Exception e) {
                // Any exception while preparing or starting the request is logged and no request
                // is sent.
                Log.e("exception", e.getLocalizedMessage());
            }
        } else {
            // Offline, only the refresh spinner is stopped; no dialog is created and no message is
            // shown.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The body is empty, so row taps reported by the adapter have no effect here.
     */
    @Override
    public void onRowClick(int position) {

    }
}
