/*
 * Shows upcoming live classes in a paged, pull-to-refresh list and opens a class's detail screen
 * when an item is tapped. getLiveClasses posts the page number held in pageNum to the
 * upcoming-list endpoint and merges the response into list, which the adapter displays. The scroll
 * listener asks for the next page. The refresh listener and the LIVE_CLASSES_UPDATED local
 * broadcast first reset paging to page 1. Changes reach the adapter as ranges of removed and
 * inserted rows, not as a full refresh.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.LiveClassUpcomingSPRvAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.Models.LiveClassResponseModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;

public class UpcomingLiveClassesSP extends Fragment implements LiveClassUpcomingSPRvAdapter.OnItemClickedHelper {

    private View view;
    private final List<LiveClassModel> list = new ArrayList<>();
    private RecyclerView rv;
    private LiveClassUpcomingSPRvAdapter adapter;
    private AsyncCall asyncCall;
    private Context ctx;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager llm;
    /**
     * pageNum is the next page to request and lastPage is the last page the server reported; once
     * pageNum passes lastPage, scrolling no longer loads.
     */
    private int pageNum = 1, lastPage = 1;
    private LinearLayout noDataLayout;
    private Communicator comm;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException unless the host activity implements Communicator,
        // which onItemClicked uses to open the detail screen.
        comm = (Communicator) context;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here keeps broadcasts from reloading into a fragment with no view;
        // onCreateView registers the receiver again.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so the adapter, the listeners and the first load
        // happen only the first time. The receiver is registered on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_upcoming_live_classes_stct, container, false);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            noDataLayout = view.findViewById(R.id.noDataLayout);
            rv = view.findViewById(R.id.rv);
            adapter = new LiveClassUpcomingSPRvAdapter(list, this);
            rv.setAdapter(adapter);
            llm = new LinearLayoutManager(ctx);
            rv.setLayoutManager(llm);
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    int lastItemPos = llm.findLastCompletelyVisibleItemPosition();
                    // newState 0 is RecyclerView.SCROLL_STATE_IDLE, so a load starts only after
                    // scrolling stops with the last row fully visible and pages remaining.
                    if (newState == 0 && lastItemPos == list.size() - 1 && pageNum <= lastPage) {
                        getLiveClasses();
                    }
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Requests page 1; a response reporting current page 1 replaces the whole
                    // list.
                    pageNum = 1;
                    lastPage = 1;
                    getLiveClasses();
                }
            });
            getLiveClasses();
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("LIVE_CLASSES_UPDATED"));
        return view;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any LIVE_CLASSES_UPDATED broadcast in the app reloads this list from the first page.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("LIVE_CLASSES_UPDATED")) {
                pageNum = 1;
                lastPage = 1;
                getLiveClasses();
            }
        }
    };

    public void updateUI() {
        // Called after success and failure alike, so an empty list always shows the no-data
        // layout.
        noDataLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void getLiveClasses() {
        // Cancels the previous list request so only the newest load is held.
        if (asyncCall != null) {
            asyncCall.cancel(true);
            asyncCall = null;
        }
        // Every filter, including session_code, is sent empty; only page varies, taken from
        // pageNum.
        String jsonStr = "{\n" +
                "\n" +
                "\"session_code\":\"\",\n" +
                "\"class_code\": \"\",\n" +
                "\"subject_code\": \"\",\n" +
                "\"std_section\": \"\",\n" +
                "\"page\": " + pageNum + "\n" +
                "\n" +
                "}";
        asyncCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                jsonStr,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        LiveClassResponseModel model = new Gson().fromJson(response.getResponseBody(), LiveClassResponseModel.class);
                        // A nonzero error leaves list and paging as they were, so the same page is
                        // requested again next time.
                        if (model.getError() == 0) {
                            pageNum = model.getPaginationData().getCurrentPage();
                            lastPage = model.getPaginationData().getLastPage();
                            if (pageNum == 1) {
                                // The old size is read before clearing so the removal covers every
                                // old row; for example, 10 rows give a removal at 0 with count 10.
                                int removed = list.size();
                                list.clear();
                                adapter.notifyItemRangeRemoved(0, removed);
                            }
                            // New rows are reported from the old end. For example, page 2 with 5
                            // rows after 5 existing rows inserts at 5 with count 5; after a page-1
                            // clear, insertion starts at 0.
                            int listSize = list.size();
                            list.addAll(model.getResponse().getLiveClassList());
                            adapter.notifyItemRangeInserted(listSize, model.getResponse().getLiveClassList().size());
                            // Moves to the following page, which the scroll check compares with
                            // lastPage.
                            pageNum += 1;
                        }
                        updateUI();
                    }

                    @Override
                    public void onFailure(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        updateUI();
                    }
                });
        asyncCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_UPCOMING_LIVE_CLASS_LIST_SP_URL());
    }

    @Override
    public void onItemClicked(int position) {
        // Skips -1 (RecyclerView.NO_POSITION) so list.get never sees a negative index.
        if (position > -1) {
            Bundle bundle = new Bundle();
            Fragment f = new LiveClassDetailSP();
            bundle.putSerializable("model", list.get(position));
            // The "UPCOMING" type tells the detail screen which list the model came from.
            bundle.putString("type", "UPCOMING");
            f.setArguments(bundle);
            comm.openFragment(f, "LIVE_CLASS_DETAILS");
        }
    }
}
