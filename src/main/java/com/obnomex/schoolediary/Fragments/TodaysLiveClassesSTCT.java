/*
 * Shows today's live classes in a paged, pull-to-refresh list, and lets the user open a class's
 * details or start it. getLiveClasses posts the page number held in pageNum to the list endpoint
 * and merges the response into list, which the adapter displays. The scroll listener asks for the
 * next page. The refresh listener and the LIVE_CLASSES_UPDATED local broadcast first reset paging
 * to page 1. Starting a class goes through a separate request held in startCall; if it succeeds,
 * the class's teacher start URL opens through an ACTION_VIEW intent. pageNum, lastPage and list
 * are shared by all of these paths.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.LiveClassTodaySTCTRvAdapter;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TodaysLiveClassesSTCT extends Fragment implements LiveClassTodaySTCTRvAdapter.OnItemClickedHelper {
    private static final String TAG = "TodaysLiveClassesSTCT";
    private View view;
    private final List<LiveClassModel> list = new ArrayList<>();
    private RecyclerView rv;
    private LiveClassTodaySTCTRvAdapter adapter;
    /**
     * Request code checked in onActivityResult; a matching RESULT_OK result broadcasts
     * LIVE_CLASSES_UPDATED, and the receiver below then reloads this list from page 1.
     */
    private final int RC_EDIT_LIVE_CLASS = 222;
    private AsyncCall asyncCall, startCall;
    private Context ctx;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager llm;
    /**
     * pageNum is the next page to request and lastPage is the last page the server reported. For
     * example, after an answer with current page 2 of 3, pageNum becomes 3, so one more page can
     * load; after page 3 it becomes 4, and the scroll check stops loading.
     */
    private int pageNum = 1, lastPage = 1;
    private LinearLayout noDataLayout;
    private Communicator comm;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException unless the host activity implements Communicator,
        // which onItemClicked needs to open the detail screen.
        comm = (Communicator) context;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here keeps broadcasts from reloading into a fragment whose view is gone;
        // onCreateView registers the receiver again when the view returns.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused, so the adapter, the listeners and the
        // first load run only on the first inflation. The receiver is registered on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_todays_live_classes_stct, container, false);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            noDataLayout = view.findViewById(R.id.noDataLayout);
            rv = view.findViewById(R.id.rv);
            adapter = new LiveClassTodaySTCTRvAdapter(list, this);
            rv.setAdapter(adapter);
            llm = new LinearLayoutManager(ctx);
            rv.setLayoutManager(llm);
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    int lastItemPos = llm.findLastCompletelyVisibleItemPosition();
                    // newState 0 is RecyclerView.SCROLL_STATE_IDLE, so a page is fetched only
                    // after scrolling stops with the last row fully visible and pages still
                    // remain.
                    if (newState == 0 && lastItemPos == list.size() - 1 && pageNum <= lastPage) {
                        getLiveClasses();
                    }
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Asks for page 1 again; a response reporting current page 1 clears the list
                    // before the new rows are added.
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
            // Only the LIVE_CLASSES_UPDATED action, sent from onActivityResult here or from
            // elsewhere in the app, triggers a reload from page 1.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("LIVE_CLASSES_UPDATED")) {
                pageNum = 1;
                lastPage = 1;
                getLiveClasses();
            }
        }
    };

    public void updateUI() {
        // Runs after both success and failure, so an empty list always shows the no-data layout,
        // including when the first load fails.
        noDataLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void getLiveClasses() {
        // Cancels any earlier list request, so a refresh or broadcast doesn't run beside a scroll
        // load still in progress.
        if (asyncCall != null) {
            asyncCall.cancel(true);
            asyncCall = null;
        }
        // Body filters by the active session only; class, subject and section stay empty, and page
        // carries pageNum.
        String jsonStr = "{\n" +
                "\n" +
                "\"session_code\":\"" + Constants.appData.getActiveSessionCode() + "\",\n" +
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
                        // Stops the pull-to-refresh spinner on every response, including scroll
                        // loads that never started it.
                        swipeRefreshLayout.setRefreshing(false);
                        LiveClassResponseModel model = new Gson().fromJson(response.getResponseBody(), LiveClassResponseModel.class);
                        // A nonzero error leaves list and paging unchanged, so the same page is
                        // asked for again on the next trigger.
                        if (model.getError() == 0) {
                            pageNum = model.getPaginationData().getCurrentPage();
                            lastPage = model.getPaginationData().getLastPage();
                            // The server's current page, not the requested one, decides whether
                            // the list is replaced or appended to.
                            if (pageNum == 1) {
                                list.clear();
                            }
                            list.addAll(model.getResponse().getLiveClassList());
                            adapter.notifyDataSetChanged();
                            // Advances to the following page, which the scroll check compares with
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
        asyncCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_TODAYS_LIVE_CLASS_LIST_STCT_URL());
    }

    @Override
    public void onItemClicked(int position) {
        // An adapter can pass -1 (RecyclerView.NO_POSITION) for a row that is no longer bound; the
        // guard keeps list.get from throwing.
        if (position > -1) {
            Bundle bundle = new Bundle();
            Fragment f = new LiveClassDetailSTCT();
            bundle.putSerializable("model", list.get(position));
            bundle.putString("type", "TODAY");
            f.setArguments(bundle);
            // The selected model travels as a Serializable argument, and the "TODAY" type tells
            // the detail screen which list it came from.
            comm.openFragment(f, "LIVE_CLASS_DETAILS");
        }
    }

    @Override
    public void onStartClicked(int position) {
        if (position > -1) {
            // Status 1 lets the class start. Otherwise a toast explains why, and the list reloads
            // from pageNum 1 to pick up the current status; lastPage keeps its old value.
            if (list.get(position).getStatus() == 1) {
                startClass(position);
            } else {
                Toast.makeText(ctx, R.string.error_inactive_class_teacher, Toast.LENGTH_SHORT).show();
                pageNum = 1;
                getLiveClasses();
            }
        }
    }

    private void startClass(int pos) {
        if (startCall != null) {
            startCall.cancel(true);
        }
        // Sends the row's id with status 1 to the start endpoint; pos is captured, so the
        // callbacks below update that same row.
        String jsonStr = "{\"live_class_id\":\"" + list.get(pos).getId() + "\",\"status\": 1}";
        startCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                jsonStr,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        try {
                            JSONObject jObj = new JSONObject(response.getResponseBody());
                            // getString throws JSONException when "status" is missing, which the
                            // catch below reports with the same toast as a non-success status.
                            if (jObj.getString("status").equalsIgnoreCase("success")) {
                                // Marks the row ready and redraws it before leaving the app, so it
                                // shows the new state when the user comes back.
                                list.get(pos).setIsMeetingReady("1");
                                adapter.notifyItemChanged(pos);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(pos).getTeacherStartUrl()));
                                startActivity(intent);
                            } else {
                                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
        startCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIVE_CLASS_START_URL());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_EDIT_LIVE_CLASS && resultCode == Activity.RESULT_OK) {
            // The local broadcast reaches this fragment's receiver and any other registered
            // fragment, so every live-class list reloads together.
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("LIVE_CLASSES_UPDATED"));
        }
    }
}
