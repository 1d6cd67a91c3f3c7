/*
 * Shows a paged list of past live classes with load-on-scroll, pull-to-refresh and a reload on a
 * local broadcast. onCreateView builds the view once and caches it. It adds a scroll listener that
 * asks for the next page at the end of the list, plus a refresh listener and a
 * LIVE_CLASSES_UPDATED receiver, both of which reset paging to page 1. getLiveClasses posts the
 * page number and parses the reply with Gson into LiveClassResponseModel. It then replaces or
 * appends items, and pageNum and lastPage are shared between these callbacks and the listeners.
 * Tapping an item opens LiveClassDetailSP through the host's Communicator.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.LiveClassPastSPRvAdapter;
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

public class PastLiveClassesSP extends Fragment implements LiveClassPastSPRvAdapter.OnItemClickedHelper {
    private Communicator comm;
    private Context ctx;
    /**
     * Cached root view. Later onCreateView calls return it as is, so the list, scroll position and
     * paging state survive a trip through the back stack without a new load.
     */
    private View view;
    private RecyclerView rv;
    private LinearLayoutManager llm;
    private LiveClassPastSPRvAdapter adapter;
    private final List<LiveClassModel> list = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private AsyncCall asyncCall;
    /**
     * pageNum is the next page to request and lastPage is the last page the server reported. Both
     * start at 1, so the first load asks for page 1 and a scroll to the end may ask again.
     */
    private int pageNum = 1, lastPage = 1;
    private LinearLayout noDataLayout;
    public PastLiveClassesSP() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) ctx;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration at the end of onCreateView, which keeps one receiver
        // registration per created view.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_past_live_classes_sp, container, false);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            noDataLayout = view.findViewById(R.id.noDataLayout);
            rv = view.findViewById(R.id.rv);
            adapter = new LiveClassPastSPRvAdapter(list, this);
            rv.setAdapter(adapter);
            llm = new LinearLayoutManager(ctx);
            rv.setLayoutManager(llm);
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    int pos = llm.findLastCompletelyVisibleItemPosition();
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // More is loaded only when scrolling stops with the last item fully
                        // visible and pages remain. Example: after page 2 of 3 arrives, pageNum is
                        // 3, so 3 <= 3 loads page 3. After that pageNum is 4, and later scrolls
                        // request nothing.
                        if (pos == list.size() - 1 && pageNum <= lastPage) {
                            getLiveClasses();
                        }
                    }
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Starting from page 1 makes the reply clear the list instead of appending to
                    // it.
                    pageNum = 1;
                    lastPage = 1;
                    getLiveClasses();
                }
            });
            getLiveClasses();
        }

        // Registered for every created view, since onDestroyView unregisters it
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("LIVE_CLASSES_UPDATED"));
        return view;
    }

    public void updateUI() {
        if (list.size() > 0)
            noDataLayout.setVisibility(View.GONE);
        else
            noDataLayout.setVisibility(View.VISIBLE);
    }

    private void getLiveClasses() {
        // Only the latest request is kept. A pending one, such as a scroll load overlapping a
        // refresh or a broadcast reload, is cancelled before the new one is built.
        if (asyncCall != null) {
            asyncCall.cancel(true);
            asyncCall = null;
        }

        // Session, class, subject and section are sent empty. Only the page number changes between
        // requests.
        String request = "{\n\n" +
                "\"session_code\":\"" + "" + "\",\n" +
                "\"class_code\": \"" + "" + "\",\n" +
                "\"subject_code\": \"" + "" + "\",\n" +
                "\"std_section\": \"" + "" + "\",\n" +
                "\"page\": " + pageNum + "\n\n" +
                "}";

        asyncCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                true, Constants.appData.getDbToken(), "POST", request, new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                swipeRefreshLayout.setRefreshing(false);
                Gson gson = new Gson();
                LiveClassResponseModel model = gson.fromJson(response.getResponseBody(), LiveClassResponseModel.class);
                // The current and last page come from the server's pagination data, and pageNum is
                // then advanced past the page just received.
                if (model.getError() == 0) {
                    pageNum = model.getPaginationData().getCurrentPage();
                    lastPage = model.getPaginationData().getLastPage();

                    // Page 1 replaces the list. The old rows are reported as removed before the
                    // new ones are reported as inserted, so the adapter's count matches the list
                    // at each notification.
                    if (pageNum == 1) {
                        int removedCount = list.size();
                        list.clear();
                        adapter.notifyItemRangeRemoved(0, removedCount);
                    }

                    int prevItemCount = list.size();
                    list.addAll(model.getResponse().getLiveClassList());
                    // Example: with 10 rows shown and a page of 10 arriving, prevItemCount is 10
                    // and rows 10 to 19 are reported as inserted.
                    adapter.notifyItemRangeInserted(prevItemCount, model.getResponse().getLiveClassList().size());

                    pageNum++;
                }
                // Runs after both error and success replies, so the no-data layout follows the
                // list's current size.
                updateUI();
            }

            @Override
            public void onFailure(Response response) {
                swipeRefreshLayout.setRefreshing(false);
                updateUI();
            }
        });

        asyncCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_PAST_LIVE_CLASS_LIST_SP_URL());
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any local broadcast with this action resets paging and reloads from page 1.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("LIVE_CLASSES_UPDATED")) {
                pageNum = 1;
                lastPage = 1;
                getLiveClasses();
            }
        }
    };

    @Override
    public void onItemClicked(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (pos > -1) {
            Bundle bundle = new Bundle();
            Fragment detailFrag = new LiveClassDetailSP();
            bundle.putSerializable("model", list.get(pos));
            bundle.putString("type", "PAST");
            detailFrag.setArguments(bundle);
            // The detail fragment gets the selected model as a Serializable under "model" and the
            // string PAST under "type". The host opens it with the tag LIVE_CLASS_DETAILS.
            comm.openFragment(detailFrag, "LIVE_CLASS_DETAILS");
        }
    }
}
