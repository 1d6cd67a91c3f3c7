/*
 * Shows staff leave applications as a paged list that grows as the user scrolls, can be reloaded
 * with a pull-to-refresh, and passes search text to the adapter's filter. One helper method
 * requests a page by number, parses the JSON rows into LeaveModel objects and appends them to the
 * list that the adapter also holds. The field count is the next page to request and only moves
 * forward after a non-empty page; lastPageApi comes from the server. The fields previousTotal and
 * loading gate the scroll listener so it asks for one page at a time. Tapping a row hands that
 * row's model to a details fragment through the hosting activity.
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

public class StaffAppliedLeave extends Fragment implements StudentLeaveListAdapter.OnClickHelper {


    private View view;
    private EditText etSearch;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rvLeaveList;
    private TextView tvNoData;
    /**
     * The adapter is built on this same list object, so rows added or cleared here are what it
     * shows once notifyDataSetChanged runs.
     */
    private final List<LeaveModel> list = new ArrayList<>();
    private StudentLeaveListAdapter adapter;
    /**
     * Kept so a new page request can cancel one that is still running.
     */
    private AsyncCall leaveListCall;
    /**
     * count starts at 1 and is raised only after a page that returned rows; lastPageApi is
     * overwritten from paginationData.last on each successful response.
     */
    int lastPageApi = 1, count = 1;
    private LinearLayoutManager lm;
    private Context ctx;
    /**
     * Set in onAttach; every navigation from this fragment goes through it.
     */
    private Communicator comm;

    public StaffAppliedLeave() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The cast throws ClassCastException if the host activity does not implement Communicator.
        comm = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and then reused, so coming back to this fragment keeps the loaded
        // rows and does not request page 1 again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_staff_applied_leave, container, false);
            initViews();
            adapter = new StudentLeaveListAdapter(ctx, list, this);
            rvLeaveList.setAdapter(adapter);
            lm = new LinearLayoutManager(ctx);
            rvLeaveList.setLayoutManager(lm);
            // count is 1 here, so the response clears the list before adding rows.
            getAllStaffLeavesList(count);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting count to 1 makes the response replace the rows instead of
                    // appending them. previousTotal 0 and loading true make the scroll listener
                    // wait for that reload before it asks for another page.
                    count = 1;
                    previousTotal = 0;
                    loading = true;
                    getAllStaffLeavesList(count);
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
                        // Runs on every keystroke; any exception from the filter is logged and not
                        // rethrown.
                        adapter.getFilter().filter(text);
                    } catch (Exception e) {
                        Log.e("searchErr", e.getLocalizedMessage());
                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            rvLeaveList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Fresh snapshot of the layout manager on each scroll event.
                    visibleItemCount = lm.getChildCount();
                    totalItemCount = lm.getItemCount();
                    firstVisibleItem = lm.findFirstVisibleItemPosition();
                    // While a page is pending, the first rise of the item count above
                    // previousTotal means it arrived, and loading is cleared.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    // Loads more when at most visibleThreshold rows lie below the visible ones.
                    // Example: 20 items, 8 visible, first visible at 10 gives 20 - 8 = 12 <= 10 +
                    // 2, so a request is made.
                    if (!loading && (totalItemCount - visibleItemCount)
                            <= (firstVisibleItem + visibleThreshold)) {
                        // End has been reached
                        Log.e("yeee!", "end called");
                        // Once count goes past lastPageApi (for example count 4 with lastPageApi
                        // 3), no request is sent.
                        if (count <= lastPageApi) {
                            getAllStaffLeavesList(count);
                        }

                        // Set even when no request was sent, so nothing more loads until the item
                        // count grows past previousTotal or a refresh resets the flags. An empty
                        // page does not grow the count, so loading then stays true.
                        loading = true;
                    }
                }
            });
        }
        return view;
    }

    /**
     * Scratch values that onScrolled rewrites each time it runs.
     */
    int visibleItemCount, totalItemCount, firstVisibleItem;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private final int visibleThreshold = 2; // The minimum amount of items to have below your current scroll position before loading more.

    private void initViews() {
        etSearch = view.findViewById(R.id.etSearch);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvLeaveList = view.findViewById(R.id.rvLeaveList);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    @Override
    public void onRowClick(int position) {
        // Negative positions are ignored.
        if (position > -1) {
            Bundle bundle = new Bundle();
            // putSerializable needs LeaveModel to implement Serializable.
            bundle.putSerializable("model", list.get(position));
            // A fixed tag handed to the details fragment along with the model.
            bundle.putString("pageFrom", "approvedApproval");

            MyLeaveDetails myFrgmnt = new MyLeaveDetails();
            myFrgmnt.setArguments(bundle);
            // The host activity performs the transaction under the tag LEAVE_DETAILS.
            comm.openFragment(myFrgmnt, "LEAVE_DETAILS");
        }
    }

    /**
     * Requests one page of staff leaves; when offline it only stops the refresh spinner. An
     * earlier call that is still running is cancelled first.
     */
    private void getAllStaffLeavesList(int pageNo) {
        if (Constants.isOnline(ctx)) {
            try {
                // Only one list request is kept alive, so a late response cannot overlap a newer
                // one.
                if (leaveListCall != null && !leaveListCall.isCancelled()) {
                    leaveListCall.cancel(true);
                }
                // A new dialog is made for each call. It is shown only when the pull-to-refresh
                // spinner is not already showing progress.
                Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!refreshLayout.isRefreshing() && !getActivity().isFinishing()) {
                    dialog.show();
                }
                // The request is a POST with an empty body; the page number goes only into the
                // URL.
                leaveListCall = new AsyncCall(true,
                        Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(),
                        "POST", "", new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        // Hides whichever progress indicator the call started: the refresh spinner
                        // or the dialog.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        } else {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseBody = response.getResponseBody();
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseBody);
                                // error 0 means success; any other value leads to the toast
                                // branch.
                                if (jsonObject.getInt("error") == 0) {
                                    lastPageApi = jsonObject.getJSONObject("paginationData").getInt("last");

                                    JSONArray jsonArray = jsonObject.getJSONArray("response");

                                    int len = jsonArray.length();
                                    // An empty first page shows the no-data text and hides the
                                    // list; an empty later page keeps the rows already listed.
                                    // count is not advanced.
                                    if (len != 0) {
                                        tvNoData.setVisibility(View.GONE);
                                        rvLeaveList.setVisibility(View.VISIBLE);

                                        // A page-1 response replaces the old rows, which is how
                                        // refresh and the first load start fresh.
                                        if (count == 1) {
                                            list.clear();
                                        }

                                        // Each field is read with getString, so a missing key
                                        // throws JSONException and ends the loop. Rows already
                                        // added stay in the list, but count is not raised and the
                                        // adapter is not notified.
                                        for (int i = 0; i < len; i++) {
                                            LeaveModel model = new LeaveModel();
                                            model.setId(jsonArray.getJSONObject(i).getString("id"));
                                            model.setApplierId(jsonArray.getJSONObject(i).getString("user_id"));
                                            model.setApplierName(jsonArray.getJSONObject(i).getString("user_name"));
                                            model.setImage(jsonArray.getJSONObject(i).getString("image_path"));
                                            model.setDateFrom(jsonArray.getJSONObject(i).getString("date_from"));
                                            model.setDateTo(jsonArray.getJSONObject(i).getString("date_to"));
                                            model.setTotalDays(jsonArray.getJSONObject(i).getString("total_days"));
                                            model.setSubject(jsonArray.getJSONObject(i).getString("subject"));
                                            model.setDesc(jsonArray.getJSONObject(i).getString("description"));
                                            model.setIsApproved(jsonArray.getJSONObject(i).getString("is_approved"));
                                            model.setStatus(jsonArray.getJSONObject(i).getString("status"));
                                            model.setApprovedById(jsonArray.getJSONObject(i).getString("approved_by_id"));
                                            model.setApprovedByName(jsonArray.getJSONObject(i).getString("approved_by"));
                                            list.add(model);

                                        }
                                        // Moving to the next page only after rows were received
                                        // means an empty or failed page is asked for again on a
                                        // later scroll.
                                        count++;
                                        adapter.notifyDataSetChanged();
                                    } else if (count == 1) {
                                        tvNoData.setVisibility(View.VISIBLE);
                                        rvLeaveList.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Shows the server's errmsg when present, otherwise a generic
                                    // string.
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong),
                                            Toast.LENGTH_SHORT).show();
                                    // On page 1 an error shows the no-data text; on later pages
                                    // the loaded rows stay visible.
                                    if (count == 1) {
                                        tvNoData.setVisibility(View.VISIBLE);
                                        rvLeaveList.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException e) {
                                // Parse errors are only logged; the list and count are left as
                                // they were.
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // The refresh spinner and the dialog are each checked and dismissed on
                        // their own here.
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            // Prefixing an empty string turns the message into text even when it
                            // is not a string.
                            Toast.makeText(ctx,
                                    "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The page number picks the page through the URL that BackEnd builds.
                leaveListCall.execute(BackEnd.GET_ALL_STAFF_APPLIED_LEAVE_URL(pageNo));
            } catch (Exception e) {
                // Any exception while setting up the request is logged and the fragment carries
                // on.
                Log.e("exception", e.getLocalizedMessage());
            }
        } else {
            // When offline no request is made; only the refresh spinner is stopped.
            refreshLayout.setRefreshing(false);
        }
    }
}
