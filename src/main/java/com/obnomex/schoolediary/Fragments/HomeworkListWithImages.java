/*
 * Shows a paged list of submitted homework for the homework item passed in the fragment arguments,
 * and lets the user set each entry's status with a comment. onViewCreated starts the first load,
 * and pull-to-refresh or scrolling to rest on the last row loads again. getHomeWorkList adds each
 * returned page to the shared list and advances pageNum. Tapping a row opens a detail screen whose
 * result replaces that row. The comment and reject actions open a dialog whose OK button calls
 * setStatus, which changes the row only after the server returns error 0.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Activities.ViewSubmittedHomework;
import com.obnomex.schoolediary.Adapters.HomeworkWithImagesRvAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter calls back into this fragment for row taps, comment edits and rejects, each with the
 * row's adapter position.
 */
public class HomeworkListWithImages extends Fragment implements HomeworkWithImagesRvAdapter.OnItemClickedHelper {
    private static final String TAG = "HomeworkListWithImages";
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The host activity, cast in onAttach; attaching to an activity that does not implement
     * Communicator throws ClassCastException.
     */
    private Communicator comm;
    private ImageView noDataLayout;
    private RecyclerView rv;
    private HomeworkWithImagesRvAdapter adapter;
    private LinearLayoutManager lm;
    private Context ctx;

    /**
     * The adapter holds this same instance, so the list is cleared and refilled but never
     * replaced.
     */
    private final List<HomeWorkWithImageModel> list = new ArrayList<>();
    /**
     * Stays an empty model when no arguments are given, and its id is then sent as it is.
     */
    private HomeworkModel homeworkModel = new HomeworkModel();
    /**
     * Kept so that a new request of the same kind can cancel one still running.
     */
    private AsyncCall hwCall, setStatusCall;

    /**
     * The next page to request: after a success it is the server's current page plus one, so
     * current 2 gives 3.
     */
    private int pageNum = 1;
    /**
     * Last page reported by the server; the scroll listener stops loading once pageNum passes it.
     */
    private int lastPage = 1;
    /**
     * Adapter position scrolled to after each reload, so the view returns to where loading began.
     */
    private int lastIndex = 0;
    private final int RC_VIEW_HOMEWORK_WITH_IMAGES = 101;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        comm = (Communicator) ctx;

        // Arguments are read here and again in onViewCreated; both read the same "model" key.
        if (getArguments() != null) {
            homeworkModel = (HomeworkModel) getArguments().getSerializable("model");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets up the host's drawer and action bar before the layout is inflated.
        comm.setDrawerEnabled(true);
        comm.setActionBarType(1);
        comm.setActionBarText(ctx.getString(R.string.home_work));

        return inflater.inflate(R.layout.fragment_homework_list_with_images, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            homeworkModel = (HomeworkModel) getArguments().getSerializable("model");
        }

        // Clears rows left from an earlier view of this fragment so the first load does not add
        // duplicates.
        list.clear();

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        rv = view.findViewById(R.id.rv);
        noDataLayout = view.findViewById(R.id.noDataLayout);

        rv.setAdapter(adapter = new HomeworkWithImagesRvAdapter(list, this));
        rv.setLayoutManager(lm = new LinearLayoutManager(ctx));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Back to page 1 so that onSuccess clears the list before adding rows, and the
                // view returns to the top.
                pageNum = 1;
                lastIndex = 0;
                getHomeWorkList();
            }
        });

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the last page is loaded, pageNum is lastPage plus one, for example 4 with
                // last 3, and scrolling no longer loads.
                if (pageNum > lastPage) return;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisiblePosition = lm.findLastVisibleItemPosition();
                    // Loads only when the very last row is visible; with an empty list both sides
                    // are -1, so an idle scroll also loads.
                    if (lastVisiblePosition == list.size() - 1) {
                        lastIndex = lastVisiblePosition;
                        getHomeWorkList();
                    }
                }
            }
        });

        getHomeWorkList();
    }

    private void getHomeWorkList() {
        // When offline, only a toast is shown and no state changes.
        if (Constants.isOnline(ctx)) {
            // Cancels a list request still running, so that two page loads cannot both add rows.
            if (hwCall != null && !hwCall.isCancelled()) {
                hwCall.cancel(true);
            }

            try {
                final JSONObject json = new JSONObject();
                json.put("hid", homeworkModel.getId());
                json.put("session_code", Constants.appData.getActiveSessionCode());

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                // No progress dialog during a swipe refresh, since the swipe spinner is already
                // showing, and none if the activity is finishing.
                if (!swipeRefreshLayout.isRefreshing() && getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }

                // POSTs the JSON body with the auth and db tokens; the page number goes into the
                // URL below.
                hwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        swipeRefreshLayout.setRefreshing(false);

                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponseBody());
                            if (jsonObject.getInt("error") == 0) {
                                // The server's page numbers replace the local ones, so pageNum
                                // follows what was actually returned.
                                pageNum = jsonObject.getJSONObject("paginationData").getInt("current");
                                lastPage = jsonObject.getJSONObject("paginationData").getInt("last");
                                JSONObject responseObject = jsonObject.getJSONObject("response");
                                JSONArray jsonArray = responseObject.getJSONArray("homework_list");
                                int size = jsonArray.length();

                                // Page 1 replaces the list, and later pages are added after the
                                // rows already shown.
                                if (pageNum == 1) {
                                    list.clear();
                                }

                                for (int i = 0; i < size; i++) {
                                    // Each array element is turned into a model by Gson from its
                                    // JSON text.
                                    HomeWorkWithImageModel model = new Gson().fromJson(jsonArray.get(i).toString(), HomeWorkWithImageModel.class);
                                    list.add(model);
                                }

                                pageNum++;
                            } else if (pageNum == 1) {
                                list.clear();
                            }

                            if (list.size() == 0) {
                                noDataLayout.setVisibility(View.VISIBLE);
                            } else {
                                noDataLayout.setVisibility(View.GONE);
                            }

                            // The whole set is refreshed because a page can both clear and add
                            // rows.
                            adapter.notifyDataSetChanged();
                            rv.scrollToPosition(lastIndex);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                // Runs on the thread pool rather than the serial default AsyncTask executor, so it
                // does not wait behind other tasks.
                hwCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_HOMEWORK_LIST_WITH_IMAGE_URL(pageNum));

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getHomeWorkList: ", e);
            }
        } else {
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClicked(int position) {
        // Skips -1, the position reported for a row no longer bound to the adapter.
        if (position > -1) {
            Intent intent = new Intent(ctx, ViewSubmittedHomework.class)
                    .putExtra("modelHwImage", list.get(position))
                    .putExtra("pos", position);

            // The detail screen returns the row position and the updated model through
            // onActivityResult.
            startActivityForResult(intent, RC_VIEW_HOMEWORK_WITH_IMAGES);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == RC_VIEW_HOMEWORK_WITH_IMAGES) && (resultCode == Activity.RESULT_OK)) {
            if (data != null) {
                // The position falls back to 0 if the extra is missing, and that row is replaced
                // by the returned model.
                int pos = data.getIntExtra("pos", 0);
                list.set(pos, (HomeWorkWithImageModel) data.getSerializableExtra("model"));
                adapter.notifyItemChanged(pos);
            }
        }
    }

    @Override
    public void onEditCommentClicked(int position) {
        if (position > -1) {
            // Keeps the row's current status and lets only the comment change; a non-numeric
            // is_completed throws NumberFormatException.
            showCommentDialog(position, Integer.parseInt(list.get(position).getIs_completed()));
        }
    }

    @Override
    public void onRejectClicked(int position) {
        if (position > -1) {
            // Rejecting sends status 2 with a comment from the same dialog.
            showCommentDialog(position, 2);
        }
    }

    /**
     * Sends the status and comment for the row at pos. cDialog, the comment dialog, is closed only
     * on success, so a failed attempt can be retried.
     */
    private void setStatus(final int pos, final String comment, final int status, final Dialog cDialog) {
        if (Constants.isOnline(ctx)) {

            if (setStatusCall != null && !setStatusCall.isCancelled()) {
                setStatusCall.cancel(true);
            }

            try {
                JSONObject json = new JSONObject();
                json.put("status", status);
                // The comment is URL-encoded in the body, while the local model keeps the plain
                // text.
                json.put("comment", URLEncoder.encode(comment));
                json.put("stu_sub_hid", list.get(pos).getId());

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                setStatusCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(response.getResponseBody());

                            if (jsonResponse.getInt("error") == 0) {

                                // The comment dialog closes only after the server returns error 0.
                                cDialog.dismiss();

                                // Stored as a string to match is_completed, which
                                // onEditCommentClicked parses back to an int.
                                list.get(pos).setIs_completed(status + "");
                                list.get(pos).setTeacher_comment(comment);

                                adapter.notifyItemChanged(pos);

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
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // On failure the comment dialog stays open with the text entered.
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });

                setStatusCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_TEACHER_VERIFY_HW_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "setStatus: ", e);
                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the comment dialog for the row at pos, filled with the existing teacher comment, and
     * passes the given status on to setStatus.
     */
    private void showCommentDialog(final int pos, final int status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final View view = getLayoutInflater().inflate(R.layout.dialog_comment, null, false);
        builder.setView(view);
        // Back and outside touches do not close it; only the two buttons do.
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etComment = view.findViewById(R.id.etComment);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);

        etComment.setText(list.get(pos).getTeacher_comment());

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank or whitespace-only comment is ignored without a message.
                if (!TextUtils.isEmpty(etComment.getText().toString().trim())) {
                    Handler handler = new Handler();
                    // The request starts 240 ms after the tap, and the comment text is read when
                    // it runs.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setStatus(pos, etComment.getText().toString().trim(), status, dialog);
                        }
                    }, 240);
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes after the same delay; isShowing guards against a dialog that is already
                // closed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 240);
            }
        });
    }
}
