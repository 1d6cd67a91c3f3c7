/*
 * Fetches a notification list from the back end and shows it in a pull-to-refresh RecyclerView.
 * The host activity is reached through Communicator from onAttach and sets the action bar whenever
 * the view is created. onViewCreated binds the views, attaches the adapter over modelArr and
 * starts the first load, and each swipe repeats that load. getNotificationList shows a shimmer
 * skeleton and sends a POST request. On reply it parses the JSON into NotificationModel items and
 * shows either the list or a no-data label, or it shows a toast when an error comes back.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvNotificationAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.NotificationModel;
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

public class Notifications extends Fragment {

    private Context ctx;
    private Communicator communicator;
    /**
     * Backing list for the adapter, made final so the same instance stays bound. A non-empty reply
     * clears and refills it in place before notifyDataSetChanged is called.
     */
    private final List<NotificationModel> modelArr = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;
    private RvNotificationAdapter adapter;
    private RecyclerView rvNotifications;
    private TextView tvNoData;
    private SkeletonScreen skeletonScreen;

    /**
     * Kept so a new load can cancel one that is still pending, for example when the user pulls to
     * refresh before the first load has answered.
     */
    private AsyncCall notificationListCall;

    public Notifications() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The host must implement Communicator. Any other host fails here with a
        // ClassCastException as soon as the fragment is attached.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title and drawer are set on every view creation, so they are restored when this
        // fragment's view is rebuilt, for example after returning from the back stack.
        communicator.setActionBarText(getString(R.string.notifications));
        communicator.setActionBarType(0);
        communicator.setDrawerEnabled(true);
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initClicks();

        rvNotifications.setLayoutManager(new LinearLayoutManager(ctx));
        adapter = new RvNotificationAdapter(modelArr, getContext());
        // The adapter must exist before getNotificationList runs, because the skeleton is bound to
        // this adapter and stands in for it until hide() is called.
        rvNotifications.setAdapter(adapter);

        getNotificationList();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNotificationList();
            }
        });
    }//End of onViewCreated()

    private void initViews(@NonNull View view) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvNotifications = view.findViewById(R.id.rvNotifications);
        tvNoData = view.findViewById(R.id.tvNoData);
    }//End of initViews()

    //<editor-fold desc="API">
    private void getNotificationList() {
        // When offline, no request is made and no message is shown here, so the list keeps
        // whatever it showed before.
        if (Constants.isOnline(getContext())) {

            // A shimmer placeholder covers the list while loading. hide() is called whenever the
            // request returns, whatever its outcome.
            skeletonScreen = Skeleton.bind(rvNotifications)
                    .adapter(adapter)
                    .duration(800)
                    .shimmer(true)
                    .angle(30)
                    .color(R.color.white)
                    .show();

            if (notificationListCall != null && !notificationListCall.isCancelled()) {
                notificationListCall.cancel(true);
            }
            Constants.getProgressDialog(getContext(), "");

            refreshLayout.isRefreshing();

            // The auth and db tokens are read from Constants.appData at call time, so a token that
            // changed since the last load is used on the next one. The POST body is empty.
            notificationListCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST",
                    "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // Both callbacks stop the swipe spinner first, so a reply of any kind ends a
                    // pull-to-refresh.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    skeletonScreen.hide();

                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String body = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(body);
                            // An error field of 0 marks success. For example,
                            // {"error":0,"response":[]} has a count of 0, takes the else branch
                            // below, hides the list and shows tvNoData.
                            if (object.getInt("error") == 0) {
                                JSONArray jsonResponseArr = object.getJSONArray("response");
                                int count = jsonResponseArr.length();
                                if (count != 0) {
                                    rvNotifications.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                    modelArr.clear();
                                    // Every array element must carry id, type, subject, details
                                    // and date as strings. A missing key throws JSONException,
                                    // which leaves the loop and is only logged in the catch below.
                                    for (int index = 0; index < count; index++) {
                                        NotificationModel model = new NotificationModel();
                                        model.setId(jsonResponseArr.getJSONObject(index).getString("id"));
                                        model.setType(jsonResponseArr.getJSONObject(index).getString("type"));
                                        model.setSubject(jsonResponseArr.getJSONObject(index).getString("subject"));
                                        model.setDetails(jsonResponseArr.getJSONObject(index).getString("details"));
                                        model.setDate(jsonResponseArr.getJSONObject(index).getString("date"));
                                        modelArr.add(model);
                                    }

                                    skeletonScreen.hide();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    rvNotifications.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // For a non-zero error, the server's errmsg is shown when present,
                                // otherwise the generic something_went_wrong string.
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    skeletonScreen.hide();

                    // A null response gets no toast. The user then sees only the spinner stop and
                    // the skeleton disappear.
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The URL is taken from BackEnd at the moment of the call and passed to the task as
            // its only argument.
            notificationListCall.execute(BackEnd.GET_USER_NOTIFICATION_LIST_URL());
        } //End of if
    } //End of getNotificationList()
    //</editor-fold>

    private void initClicks() {

    }//End of initClicks()
}//End of fragment()
