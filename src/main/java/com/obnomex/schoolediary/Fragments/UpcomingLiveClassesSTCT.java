/*
 * Shows a paged list of upcoming live classes from the backend, opens a detail screen when a row
 * is tapped, and can delete a class after the user confirms. getLiveClasses is the single fetch
 * path, and the scroll listener, swipe-to-refresh and the LIVE_CLASSES_UPDATED broadcast all call
 * it. It posts pageNum and, on success, reads the current and last page from the response. It
 * clears the shared list when the current page is 1, appends the rows, then advances pageNum.
 * Resets set pageNum and lastPage to 1 before fetching, and the host context must implement
 * Communicator.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.LiveClassUpcomingSTCTRvAdapter;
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

public class UpcomingLiveClassesSTCT extends Fragment implements LiveClassUpcomingSTCTRvAdapter.OnItemClickedHelper {

    private static final String TAG = "UpcomingLiveClassesSTCT";
    /**
     * Shared with the adapter by reference, so every change to it is followed by an adapter notify
     * call.
     */
    private final List<LiveClassModel> list = new ArrayList<>();
    /**
     * Matched in onActivityResult; a RESULT_OK reply for this code triggers the
     * LIVE_CLASSES_UPDATED broadcast.
     */
    private final int RC_EDIT_LIVE_CLASS = 1211;
    private Context ctx;
    private View view;
    private LiveClassUpcomingSTCTRvAdapter adapter;
    private LinearLayoutManager llm;
    /**
     * Next page to request; after a success it is the server's current page plus one. For example,
     * if the server reports current 2 and last 3, pageNum becomes 3. After page 3 loads it becomes
     * 4, which exceeds lastPage, so scrolling stops fetching.
     */
    private int pageNum = 1;
    private int lastPage = 1;
    private Communicator comm;
    private SwipeRefreshLayout swipeRefreshLayout;

    private LinearLayout noDataLayout;
    private RecyclerView rv;
    /**
     * Holds the latest list request so a new fetch can cancel it; deleteCall plays the same role
     * for deletes.
     */
    private AsyncCall asyncCall;
    private AsyncCall deleteCall;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // Throws ClassCastException at attach time if the host does not implement Communicator.
        comm = (Communicator) ctx;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration made in onCreateView.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept on the fragment, so setup and the first fetch run only on the
        // first call. The receiver is registered on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_upcoming_live_classes_stct, container, false);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            noDataLayout = view.findViewById(R.id.noDataLayout);
            rv = view.findViewById(R.id.rv);
            rv.setAdapter(adapter = new LiveClassUpcomingSTCTRvAdapter(list, this));
            rv.setLayoutManager(llm = new LinearLayoutManager(ctx));
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Load the next page once the last item is fully visible
                    int lastVisibleItemPos = llm.findLastCompletelyVisibleItemPosition();
                    // Fetches only when scrolling has stopped, the final row is fully visible and
                    // pages remain. With an empty list both sides can be -1
                    // (RecyclerView.NO_POSITION), so an idle scroll can still trigger a fetch
                    // while pageNum is within lastPage.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPos == list.size() - 1 && pageNum <= lastPage)
                        getLiveClasses();
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting to page 1 makes the next successful response replace the list
                    // instead of appending to it.
                    pageNum = 1;
                    lastPage = 1;
                    getLiveClasses();
                }
            });
            getLiveClasses();
        }
        // Runs on every view creation, and onDestroyView unregisters it, so each registration has
        // exactly one matching removal.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("LIVE_CLASSES_UPDATED"));
        return view;
    }

    public void updateUI() {
        // Called after both success and failure, so the empty-state layout reflects whatever the
        // list holds after each request.
        noDataLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void getLiveClasses() {
        // Cancels any pending list request before a new one starts, so a refresh and a
        // scroll-triggered load are not both outstanding.
        if (asyncCall != null) {
            asyncCall.cancel(true);
            asyncCall = null;
        }
        // The page field carries pageNum; the other fields are sent as empty strings.
        String payload = "{\n" +
                "\n" +
                "\"session_code\":\"\",\n" +
                "\"class_code\": \"\",\n" +
                "\"subject_code\": \"\",\n" +
                "\"std_section\": \"\",\n" +
                "\"page\": " + pageNum + "\n\n" +
                "}";
        asyncCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", payload, new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                swipeRefreshLayout.setRefreshing(false);
                Gson gson = new Gson();
                LiveClassResponseModel responseModel = gson.fromJson(response.getResponseBody(), LiveClassResponseModel.class);
                // Error 0 marks success; on any other value the list and paging state are left
                // unchanged.
                if (responseModel.getError() == 0) {
                    // Takes paging from the server rather than trusting the local counter, so a
                    // refresh that asked for page 1 resumes from whatever page came back.
                    pageNum = responseModel.getPaginationData().getCurrentPage();
                    lastPage = responseModel.getPaginationData().getLastPage();
                    // Page 1 replaces the contents, which is how refreshes and broadcasts discard
                    // stale rows.
                    if (pageNum == 1) {
                        list.clear();
                    }
                    list.addAll(responseModel.getResponse().getLiveClassList());
                    adapter.notifyDataSetChanged();
                    pageNum++;
                }
                updateUI();
            }

            @Override
            public void onFailure(Response response) {
                swipeRefreshLayout.setRefreshing(false);
                updateUI();
            }
        });
        asyncCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_UPCOMING_LIVE_CLASS_LIST_STCT_URL());
    }


    @Override
    public void onItemClicked(int pos) {
        // Negative positions are ignored, so no detail screen opens for them.
        if (pos > -1) {
            Bundle bundle = new Bundle();
            Fragment fragment = new LiveClassDetailSTCT();
            // putSerializable requires LiveClassModel to be Serializable; the detail fragment
            // receives the row itself plus the UPCOMING type tag.
            bundle.putSerializable("model", list.get(pos));
            bundle.putString("type", "UPCOMING");
            fragment.setArguments(bundle);
            comm.openFragment(fragment, "LIVE_CLASS_DETAILS");
        }
    }

    /**
     * Builds a confirmation dialog whose Yes button calls deleteClass. Yes does not dismiss the
     * dialog itself, since deleteClass dismisses it only after a successful delete. The dialog is
     * shown only while the activity is alive.
     */
    private void showDeleteDialog(int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_delete_live_class, null, false);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Button yesButton = view.findViewById(R.id.btYes);
        Button noButton = view.findViewById(R.id.btNo);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteClass(dialog, pos);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
    }

    private void deleteClass(Dialog confirmDialog, int pos) {
        // Any earlier delete request is cancelled before a new one starts.
        if (deleteCall != null) {
            deleteCall.cancel(true);
            deleteCall = null;
        }
        // A separate progress dialog covers the request while the confirmation dialog stays open
        // underneath.
        final Dialog dialog = Constants.getProgressDialog(ctx, "Please wait ...");
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
        // Sends the id of the row at pos as a JSON string value.
        String payload = "{\n" +
                "\"id\":\"" + list.get(pos).getId() + "\"\n" +
                "}";
        deleteCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", payload,
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        try {
                            JSONObject res = new JSONObject(response.getResponseBody());
                            // Android's getString returns both numeric and string values as text,
                            // so an error of 0 or "0" counts as success. A missing field throws
                            // JSONException and falls through to the generic toast.
                            if (res.getString("error").equalsIgnoreCase("0")) {
                                // The confirmation dialog closes only on success; on a server
                                // error it stays open with the message toasted, so the user can
                                // try again.
                                if (confirmDialog.isShowing())
                                    confirmDialog.dismiss();
                                adapter.notifyItemRemoved(pos);
                                list.remove(pos);
                            } else {
                                Toast.makeText(ctx, res.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        // Network failures leave the list and the confirmation dialog unchanged.
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
        deleteCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.DELETE_LIVE_CLASS_URL());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Broadcasting instead of refreshing directly lets every receiver of this action reload,
        // including this fragment's own receiver while its view exists.
        if (requestCode == RC_EDIT_LIVE_CLASS && resultCode == Activity.RESULT_OK) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("LIVE_CLASSES_UPDATED"));
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the LIVE_CLASSES_UPDATED action triggers a reload; the reload restarts from
            // page 1 and replaces the list.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("LIVE_CLASSES_UPDATED")) {
                pageNum = 1;
                lastPage = 1;
                getLiveClasses();
            }
        }
    };
}
