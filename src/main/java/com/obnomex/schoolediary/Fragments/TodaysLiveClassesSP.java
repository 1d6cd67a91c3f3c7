/*
 * Shows today's live classes as a paged list, fetched page by page from the back end and appended
 * to a `RecyclerView`. A reply for page 1 replaces the whole list. Pages are requested when
 * scrolling stops on the last item, on pull-to-refresh, on a `LIVE_CLASSES_UPDATED` local
 * broadcast, and after a join attempt on a class that is not joinable; every case except scrolling
 * resets paging to page 1 first. Joining opens the class URL in another app and then reports the
 * join to the server. Tapping an item opens a detail fragment through the host's `Communicator`.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.LiveClassTodaySPRvAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.Models.LiveClassResponseModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TodaysLiveClassesSP extends Fragment implements LiveClassTodaySPRvAdapter.OnItemClickedHelper {

    private View view;
    private RecyclerView rv;
    private LinearLayout noDataLayout;

    private Context ctx;
    /**
     * Shared with the adapter by reference, so each change is followed by the matching
     * `notifyItemRange*` call.
     */
    private final List<LiveClassModel> list = new ArrayList<>();
    private LiveClassTodaySPRvAdapter adapter;
    private final SimpleDateFormat calSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
    private AsyncCall asyncCall;
    private LinearLayoutManager llm;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * `pageNum` is the next page to request; `lastPage` is the server's last page. For example,
     * after page 3 of 3 arrives, `pageNum` becomes 4, which exceeds `lastPage`, so scrolling stops
     * loading.
     */
    private int pageNum = 1;
    private int lastPage = 1;
    private AsyncCall joinCall;

    private Communicator comm;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public void onDestroyView() {
        // This unregisters the receiver that onCreateView registered.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Layout, adapter and the first fetch are set up once. The receiver is registered on every
        // call because `onDestroyView` unregisters it each time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_todays_live_classes_stct, container, false);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

            noDataLayout = view.findViewById(R.id.noDataLayout);

            rv = view.findViewById(R.id.rv);
            rv.setAdapter(adapter = new LiveClassTodaySPRvAdapter(list, this));
            rv.setLayoutManager(llm = new LinearLayoutManager(ctx));
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // load the next page once the list has settled on its last item
                    int lastVisibleItemPosition = llm.findLastCompletelyVisibleItemPosition();
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // With an empty list, `list.size() - 1` is -1, which matches the -1
                        // returned when no item is fully visible, so an idle scroll still triggers
                        // a fetch.
                        if ((lastVisibleItemPosition == list.size() - 1) && (pageNum <= lastPage)) {
                            getLiveClasses();
                        }
                    }
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting to page 1 makes the reply clear the list instead of appending to
                    // it.
                    pageNum = 1;
                    lastPage = 1;
                    getLiveClasses();
                }
            });

            getLiveClasses();
        }
        LocalBroadcastManager.getInstance(ctx)
                .registerReceiver(receiver, new IntentFilter("LIVE_CLASSES_UPDATED"));
        return view;
    }

    public void updateUI() {
        // The empty-state layout shows only while the list has no items.
        noDataLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action; the check also guards against a null intent or
            // action.
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals("LIVE_CLASSES_UPDATED")) {
                pageNum = 1;
                lastPage = 1;
                getLiveClasses();
            }
        }
    };

    private void getLiveClasses() {
        // Any request in flight is cancelled and dropped before a new page is requested.
        if (asyncCall != null) {
            asyncCall.cancel(true);
            asyncCall = null;
        }

        String url = BackEnd.GET_TODAYS_LIVE_CLASS_LIST_SP_URL();
        // Only the page varies; all filter codes are sent empty. With `pageNum` 2 the body ends in
        // `"page": 2`.
        String postParam =
                "{\n\n" +
                        "\"session_code\":\"\",\n" +
                        "\"class_code\": \"\",\n" +
                        "\"subject_code\": \"\",\n" +
                        "\"std_section\": \"\",\n" +
                        "\"page\": " + pageNum + "\n" +
                        "\n}";
        asyncCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                true, Constants.appData.getDbToken(),
                "POST", postParam, new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // The refresh spinner stops on both outcomes, and `updateUI` runs after both.
                swipeRefreshLayout.setRefreshing(false);
                LiveClassResponseModel responseModel = new Gson().fromJson(response.getResponseBody(), LiveClassResponseModel.class);
                if (responseModel.getError() == 0) {
                    // Paging follows the server. If the reply says current page 1 of 3, the list
                    // is cleared, the items are appended, and `pageNum` becomes 2.
                    pageNum = responseModel.getPaginationData().getCurrentPage();
                    lastPage = responseModel.getPaginationData().getLastPage();

                    if (pageNum == 1) {
                        // The count is taken before `clear()` so the removal notification covers
                        // every old row.
                        int removed = list.size();
                        list.clear();
                        adapter.notifyItemRangeRemoved(0, removed);
                    }
                    // New rows start at the old end of the list, so the insert notification begins
                    // there.
                    int posStart = list.size();
                    list.addAll(responseModel.getResponse().getLiveClassList());
                    adapter.notifyItemRangeInserted(posStart, responseModel.getResponse().getLiveClassList().size());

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

        // Runs on the thread pool, so it can run alongside a join report.
        asyncCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    public void onJoinClicked(int pos) {
        // A position of -1 is ignored. The class opens only when both its status and meeting-ready
        // flag are 1; otherwise a toast explains why and the list reloads from page 1 to show
        // fresh state.
        if (pos > -1) {
            if (list.get(pos).getStatus() == 1) {
                if (list.get(pos).getIsMeetingReady() == 1) {
                    // The join URL opens with `ACTION_VIEW` in whatever app handles it, and the
                    // join is then reported to the server.
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(pos).getJoinUrl()));
                    startActivity(in);
                    joinClass(pos);
                } else {
                    Toast.makeText(ctx, R.string.err_teacher_has_not_started_the_class,
                            Toast.LENGTH_SHORT).show();
                    pageNum = 1;
                    lastPage = 1;
                    getLiveClasses();
                }
            } else {
                Toast.makeText(ctx, R.string.error_inactive_class, Toast.LENGTH_SHORT).show();
                pageNum = 1;
                lastPage = 1;
                getLiveClasses();
            }
        }
    }

    private void joinClass(int pos) {
        // A pending join report is cancelled so that only the latest one is sent.
        if (joinCall != null) {
            joinCall.cancel(true);
        }

        // The id is sent as a JSON string; for id 42 the body is `{"live_class_id": "42"}`.
        String postData =
                "{" +
                        "\"live_class_id\": \"" + list.get(pos).getId() + "\"" +
                        "}";

        // Both callbacks are empty, so the reply never changes the screen.
        joinCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                true, Constants.appData.getDbToken(),
                "POST", postData, new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {

            }

            @Override
            public void onFailure(Response response) {

            }
        });

        joinCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_JOIN_CLASS_URL());
    }

    @Override
    public void onItemClicked(int pos) {
        if (pos > -1) {
            // The detail fragment receives the serialized class model and the type `TODAY`, and
            // opens under the tag `LIVE_CLASS_DETAILS`.
            Bundle args = new Bundle();
            Fragment frag = new LiveClassDetailSP();
            args.putSerializable("model", list.get(pos));
            args.putString("type", "TODAY");
            frag.setArguments(args);
            comm.openFragment(frag, "LIVE_CLASS_DETAILS");
        }
    }
}
