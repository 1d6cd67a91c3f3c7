/*
 * Shows a paged, date-filterable list of class diary entries in a RecyclerView and lets the user
 * like, comment on, pin or open each one. getClassDiaryList posts the active session code and the
 * chosen filter date to the backend, fills the shared list from the JSON reply and moves pageNum
 * on. The scroll listener, swipe-to-refresh and the date picker decide when it is called and from
 * which page. Adapter callbacks arrive with a list position, and the like, comment and pin
 * requests update the matching ClassDiaryModel in place once the server reports success. Every
 * request goes through AsyncCall with the stored auth and db tokens, and each kind of request
 * keeps its own call field so that a new one cancels the previous one of that kind.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvClassDiaryAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ClassDiaryModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row events from RvClassDiaryAdapter arrive through OnClickHelper, and the filter button is
 * handled through View.OnClickListener; onAttachmentClicked, onReminderClicked and onCardClicked
 * have empty bodies.
 */
public class CTClassDiaryApproval extends Fragment implements RvClassDiaryAdapter.OnClickHelper, View.OnClickListener {
    private View view;
    private Context ctx;
    private Communicator communicator;
    /**
     * Kept so that a new list request can cancel one that is still pending.
     */
    private AsyncCall getClassDiaryListCall;
    private AsyncCall removeClassDiaryLikeCall;
    /**
     * The one list the adapter displays; it is cleared or appended in place and never replaced, so
     * the adapter and the scroll listener always see the same entries.
     */
    private final List<ClassDiaryModel> list = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rvClassDiary;
    private RvClassDiaryAdapter adapter;
    private LinearLayoutManager lm;
    /**
     * After each successful load this holds the next page to request, not the page last shown.
     */
    private int pageNum = 1;
    /**
     * The server's last page number; paging stops once pageNum goes past it.
     */
    private int lastPage = 1;
    private LinearLayout noDataLayout;
    /**
     * Shared progress dialog for list loads only, created on first use and reused; the comment and
     * pin requests make their own dialogs.
     */
    Dialog dialog;
    /**
     * Position the list scrolls back to after a reload; 0 for a fresh first page, or the last row
     * when more pages are fetched.
     */
    private int lastIndex = 0;
    private CardView filterBtn;
    /**
     * Filter date as yyyy-MM-dd; empty until a date is picked, and sent as filterDate on every
     * list request.
     */
    private String selectedDate = "";
    /**
     * Locale.ENGLISH keeps digits and month names the same on every device locale, so the request
     * date and the parsed filter stay in one fixed form.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Format of the human-readable date label, such as a day number, short month name and year.
     */
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private TextView noDataDateTv;
    private AsyncCall addClassDiaryLikeCall;
    private AsyncCall addCommentCall;
    private SkeletonScreen skeletonScreen;
    private AsyncCall postPinCall;
    private AsyncCall removePinCall;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * one has to remain.
     */
    public CTClassDiaryApproval() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The host activity must implement Communicator; any other host makes this cast throw
        // ClassCastException when the fragment attaches.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // The view is inflated only on the first call and kept in the field, so when the
            // fragment comes back the same views, click handler and refresh listener are reused
            // instead of being set up again.
            view = inflater.inflate(R.layout.fragment_ctclass_diary_approval, container, false);
            initViews(view);
            initClicks();
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh restarts at page 1 and the top of the list but keeps
                    // selectedDate, so the current date filter stays in force.
                    pageNum = 1;
                    lastIndex = 0;
                    getClassDiaryList();
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is bound on every onViewCreated, even when the view was reused; it wraps
        // the same list field, so rows loaded earlier show again at once.
        adapter = new RvClassDiaryAdapter(list, this, ctx, "yes");
        lm = new LinearLayoutManager(ctx);
        rvClassDiary.setLayoutManager(lm);
        rvClassDiary.setAdapter(adapter);
        if (Constants.isOnline(ctx)) {
            // Loading restarts from page 1 only when online; offline the rows already in list stay
            // as they are.
            pageNum = 1;
            getClassDiaryList();
        }
        // Because the view may be reused, earlier scroll listeners are removed first, otherwise
        // one idle scroll would start several page loads.
        rvClassDiary.clearOnScrollListeners();
        rvClassDiary.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Since pageNum is the next page to fetch, this holds until the page after
                // lastPage has been asked for; with last = 3, once page 3 has loaded pageNum
                // becomes 4 and reaching the bottom loads nothing more.
                if (pageNum <= lastPage) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int lastItem = lm.findLastCompletelyVisibleItemPosition();
                        // A page is fetched only when scrolling has stopped and the last row is
                        // fully visible; lastIndex keeps that row so the list can be put back
                        // there after the redraw.
                        if (lastItem == list.size() - 1) {
                            lastIndex = lastItem;
                            getClassDiaryList();
                        }
                    }
                }
            }
        });
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvClassDiary = view.findViewById(R.id.rvClassDiary);
        noDataLayout = view.findViewById(R.id.noDataLayout);
        noDataDateTv = view.findViewById(R.id.dateTv);
        filterBtn = view.findViewById(R.id.filterBtn);
        // The label starts as the Today string while no date has been picked and selectedDate is
        // still empty.
        noDataDateTv.setText(ctx.getString(R.string.today));
    }

    private void initClicks() {
        // The fragment itself listens for the filter button, and onClick dispatches by view id.
        filterBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filterBtn) {
            openFilterDialog();
        }
    }

    /**
     * Opens a date picker limited to the range from the session start date to now, starting on the
     * current filter date or today; picking a date relabels the header and reloads from page 1.
     */
    private void openFilterDialog() {
        try {
            // The session dates are stored as dd-MM-yyyy; one that does not parse ends up in the
            // ParseException handler below, and no picker is shown.
            Date minSessionDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(Constants.appData.getSessionStartDate());
            Calendar calendar = Calendar.getInstance();
            // With no filter chosen yet, the calendar keeps the current time, so the picker opens
            // on today.
            if (!selectedDate.isEmpty()) {
                Date selectedDate = sdf.parse(this.selectedDate);
                calendar.setTime(selectedDate);
            }
            DatePickerDialog summaryDatePicker = new DatePickerDialog(ctx, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months are 0-based like Calendar.MONTH, so month is set as it
                    // arrives; the time of day stays at now, which does not matter because only
                    // the date part is formatted.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // selectedDate keeps the request form yyyy-MM-dd, used again when the picker
                    // reopens, while filterDate is the label in dd MMM yyyy form.
                    selectedDate = sdf.format(calendar.getTime());
                    String filterDate = toSdf.format(calendar.getTime());
                    Calendar c = Calendar.getInstance();
                    String today = sdf.format(c.getTime());
                    String selectedDateStr = sdf.format(calendar.getTime());
                    // Comparing the formatted strings compares calendar days only, so the time of
                    // day cannot break the match with today.
                    if (selectedDateStr.equals(today))
                        filterDate = ctx.getString(R.string.today);


                    // c is moved back one day only after today was formatted from it, so the same
                    // Calendar gives yesterday; any earlier day keeps the dd MMM yyyy label.
                    c.add(Calendar.DATE, -1);
                    Date yesterday = new Date(c.getTime().getTime());
                    String yesterdayDate = sdf.format(yesterday);
                    if (selectedDateStr.equals(yesterdayDate))
                        filterDate = ctx.getString(R.string.yesterday);
                    noDataDateTv.setText(filterDate);
                    // A new date restarts paging at page 1 and the top, so page 1 of the reply
                    // replaces the old rows.
                    pageNum = 1;
                    lastIndex = 0;
                    getClassDiaryList();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Days before the session start and days after now cannot be chosen in the picker.
            summaryDatePicker.getDatePicker().setMinDate(minSessionDate.getTime());
            Calendar cal = Calendar.getInstance();
            summaryDatePicker.getDatePicker().setMaxDate(cal.getTimeInMillis());
            // The picker is shown only while the fragment has an activity that is not finishing.
            if (getActivity() != null && !getActivity().isFinishing())
                summaryDatePicker.show();
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("School eDiary", "openFilterDialog: ", e);
            // Reached when the session start date or the stored selectedDate fails to parse; the
            // user sees a generic message and no picker.
            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests page pageNum for the active session and selectedDate and merges the reply into
     * list, where page 1 replaces the rows and later pages are added after them; offline it only
     * stops the refresh spinner and shows a toast.
     */
    private void getClassDiaryList() {
        if (Constants.isOnline(ctx)) {
            try {
                if (pageNum == 1) {
                    // The skeleton placeholder covers first-page loads only; later pages are added
                    // below rows already visible.
                    skeletonScreen = Skeleton.bind(rvClassDiary)
                            .adapter(adapter)
                            .duration(800)
                            .shimmer(true)
                            .angle(30)
                            .color(R.color.white)
                            .show();
                }
                JSONObject object = new JSONObject();
                object.put("scode", Constants.appData.getActiveSessionCode());
                object.put("filterDate", selectedDate);
                // A list request still in flight is cancelled before the new one is built.
                if (getClassDiaryListCall != null && !getClassDiaryListCall.isCancelled()) {
                    getClassDiaryListCall.cancel(true);
                }
                // The progress dialog is created once; if it is still showing from an earlier load
                // it is dismissed first, so it is not shown twice.
                if (dialog == null) {
                    dialog = Constants.getProgressDialog(ctx, "");
                } else {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                // During a swipe refresh the refresh spinner already shows progress, so the dialog
                // is shown only for other loads.
                if (!refreshLayout.isRefreshing() && !getActivity().isFinishing())
                    dialog.show();

                // The URL is built from pageNum when execute runs below, so the page requested is
                // the value pageNum has at this call.
                getClassDiaryListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                        "POST", object.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                // Every reply first hides the skeleton, stops the refresh spinner
                                // and dismisses the dialog, so the loading indicators end however
                                // the request turns out.
                                if (skeletonScreen != null)
                                    skeletonScreen.hide();
                                refreshLayout.setRefreshing(false);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (response != null) {
                                    try {
                                        JSONObject classDairyListJsonObject = new JSONObject(response.getResponseBody());
                                        if (classDairyListJsonObject.getInt("error") == 0) {
                                            // pageNum takes the server's current page and is
                                            // raised by one after the items are added, so it ends
                                            // as the next page to request; a reply with current 2
                                            // and last 5 leaves pageNum 3 and lastPage 5.
                                            pageNum = classDairyListJsonObject.getJSONObject("paginationData").getInt("current");
                                            lastPage = classDairyListJsonObject.getJSONObject("paginationData").getInt("last");
                                            JSONArray classDiaryArray = classDairyListJsonObject.getJSONObject("response").getJSONArray("classdiary_list");
                                            rvClassDiary.setVisibility(View.VISIBLE);
                                            noDataLayout.setVisibility(View.GONE);
                                            // pageNum was just set to the server's current page,
                                            // so this clears only for a first-page reply, which
                                            // makes a refresh or new date replace the rows instead
                                            // of adding to them.
                                            if (pageNum == 1) {
                                                list.clear();
                                            }

                                            // Each JSON object becomes one ClassDiaryModel; a
                                            // missing key or a non-numeric int makes getString or
                                            // getInt throw JSONException, which ends the loop,
                                            // skips the view updates below and leaves any items
                                            // already added in list.
                                            for (int i = 0; i < classDiaryArray.length(); i++) {
                                                JSONObject classDairy = classDiaryArray.getJSONObject(i);
                                                ClassDiaryModel classDairyModel = new ClassDiaryModel();
                                                classDairyModel.setId(classDairy.getString("id"));
                                                classDairyModel.setIsPined(classDairy.getInt("pin_enabled"));
                                                classDairyModel.setAssignmentDate(classDairy.getString("assignment_date"));
                                                classDairyModel.setClassCode(classDairy.getString("class_code"));
                                                classDairyModel.setSubject(classDairy.getString("subject"));
                                                classDairyModel.setGivenBy(classDairy.getString("given_by"));
                                                classDairyModel.setCreatedByImage(classDairy.getString("created_by_image"));
                                                classDairyModel.setTopic(classDairy.getString("topic"));
                                                classDairyModel.setIsDraft(classDairy.getInt("is_draft"));
                                                classDairyModel.setCommentEnable(classDairy.getInt("comment_enable"));
                                                classDairyModel.setCanComment(classDairy.getInt("can_comment"));
                                                classDairyModel.setTotalLike(classDairy.getInt("total_like"));
                                                classDairyModel.setIsUserLiked(classDairy.getInt("is_user_liked"));
                                                classDairyModel.setIsUserComment(classDairy.getInt("is_user_comment"));
                                                classDairyModel.setDocumentCount(classDairy.getString("documents_count"));
                                                classDairyModel.setCommentCount(classDairy.getString("comment_count"));
                                                list.add(classDairyModel);
                                            }
                                            pageNum++;
                                        } else {
                                            // A non-zero error on page 1 empties the list so the
                                            // no-data view appears for that date; on later pages
                                            // the loaded rows stay.
                                            if (pageNum == 1) {
                                                list.clear();
                                            }
                                        }
                                        // The no-data layout and the list swap visibility by row
                                        // count, so an empty first page shows the dated no-data
                                        // message.
                                        if (list.size() == 0) {
                                            rvClassDiary.setVisibility(View.GONE);
                                            noDataLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            rvClassDiary.setVisibility(View.VISIBLE);
                                            noDataLayout.setVisibility(View.GONE);
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Scrolls to lastIndex, which is 0 after a refresh or date
                                        // change and the row that triggered the load when a later
                                        // page was added, so the full redraw keeps the user's
                                        // place.
                                        rvClassDiary.scrollToPosition(lastIndex);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("School eDiary", "onSuccess: JE" + e.getLocalizedMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                if (skeletonScreen != null)
                                    skeletonScreen.hide();
                                refreshLayout.setRefreshing(false);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // On failure the rows already loaded stay visible if there are
                                // any; pageNum is left as it was, so the next scroll to the end
                                // asks for the same page again.
                                if (list.size() == 0) {
                                    rvClassDiary.setVisibility(View.GONE);
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    rvClassDiary.setVisibility(View.VISIBLE);
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                // The failure toast and log appear only when a Response object was
                                // passed in.
                                if (response != null) {
                                    Log.e("School eDiary", "onFailure: " + response.toString());
                                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                // The list call runs on AsyncTask's shared thread pool through executeOnExecutor,
                // while the other requests here are started with execute().
                getClassDiaryListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.CT_CLASS_DIARY_APPROVAL_URL(pageNum));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getClassDiaryListJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            // Offline, the refresh spinner is stopped here because no reply will arrive to stop
            // it.
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    //Redirect To Class Dairy details
    @Override
    public void onOpenClicked(int position) {
        // Positions below 0, such as -1, are ignored; otherwise the entry is passed to
        // ClassDiaryDetails as a Serializable with FROM_APPROVAL set to "yes" and opened through
        // the host's Communicator.
        if (position > -1) {
            ClassDiaryDetails classDiaryDetails = new ClassDiaryDetails();
            Bundle bundle = new Bundle();
            bundle.putSerializable("ClassDiaryModel", list.get(position));
            bundle.putString("FROM_APPROVAL", "yes");
            classDiaryDetails.setArguments(bundle);
            communicator.openFragment(classDiaryDetails, "ClassDiaryDetails");
        }
    }

    @Override
    public void onAttachmentClicked(int position) {

    }

    //Like Class Dairy
    @Override
    public void onLikeClicked(int position) {
        if (position > -1) {
            ClassDiaryModel classDiaryModel = list.get(position);
            // isUserLiked 0 means this user has not liked the entry yet, so it is liked; any other
            // value removes the like.
            if (classDiaryModel.getIsUserLiked() == 0) {
                addClassDiaryLike(classDiaryModel);
            } else {
                removeClassDiaryLike(classDiaryModel);
            }
        }
    }

    @Override
    public void onReminderClicked(int position) {

    }

    //Comment Class Dairy
    @Override
    public void onCommentClicked(int position) {
        if (position > -1) {
            // Comments need commentEnable 1; then canComment 1 opens the inline comment box here,
            // and any other value opens CTComments with the entry and PAGE_FROM set to
            // DRAWER_CLASS_DIARY.
            if (list.get(position).getCommentEnable() == 1) {
                if (list.get(position).getCanComment() == 1) {
                    showCommentDialog(list.get(position));
                } else {
                    CTComments classDiaryComment = new CTComments();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("model", list.get(position));
                    bundle.putString("PAGE_FROM", "DRAWER_CLASS_DIARY");
                    classDiaryComment.setArguments(bundle);
                    communicator.openFragment(classDiaryComment, "CTComments");
                }
            } else {
                Toast.makeText(ctx, "Comments are disabled by publisher", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Pin Class Dairy
    @Override
    public void onPinnedClicked(int position) {
        // Both pin helpers take the position rather than the model and read list.get(position)
        // again when the reply arrives, so the position must still point to the same entry by
        // then.
        if (position > -1) {
            //Check class diary is draft or not
            if (list.get(position).getIsDraft() == 0) {
                //check class diary is pinned or not
                if (list.get(position).getIsPined() == 0) {
                    // Only entries whose isDraft is 0 get this far; isPined 0 pins the entry and
                    // any other value unpins it.
                    addToPin(position);
                } else {
                    removeFromPin(position);
                }
            } else {
                Toast.makeText(ctx, getString(R.string.canNotPinDraftCD), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCardClicked(int position) {
    }


    //Like Class Dairy
    private void addClassDiaryLike(final ClassDiaryModel classDiaryModel) {
        // Offline nothing is sent and no message is shown.
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject object = new JSONObject();
                // The entry's id goes to the server under the key nid.
                object.put("nid", classDiaryModel.getId());
                Log.e("School eDiary", "addClassDiaryLike: " + object.toString() + " URl: " + BackEnd.ADD_CLASS_DIARY_LIKE_URL());
                // A like request still pending is cancelled so only the newest one runs to
                // completion.
                if (addClassDiaryLikeCall != null && !addClassDiaryLikeCall.isCancelled()) {
                    addClassDiaryLikeCall.cancel(true);
                }

                addClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                        "POST", object.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (response != null) {
                                    String resp = response.getResponseBody();
                                    try {
                                        JSONObject addClassDiaryLikeJsonObject = new JSONObject(resp);
                                        // Error 0 alone is not enough: the like is counted only
                                        // when response is the string success; a total of 4 then
                                        // becomes 5 and isUserLiked becomes 1.
                                        if (addClassDiaryLikeJsonObject.getInt("error") == 0) {
                                            if (addClassDiaryLikeJsonObject.getString("response").equals("success")) {
                                                classDiaryModel.setTotalLike(classDiaryModel.getTotalLike() + 1);
                                                classDiaryModel.setIsUserLiked(1);
                                            }
                                        } else {
                                            // The server's errmsg is shown when present, otherwise
                                            // the generic error text.
                                            Toast.makeText(ctx, addClassDiaryLikeJsonObject.has("errmsg")
                                                    ? addClassDiaryLikeJsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                            }
                        });
                addClassDiaryLikeCall.execute(BackEnd.ADD_CLASS_DIARY_LIKE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Undoes a like with the same nid body sent to the remove-like URL, cancelling any remove
     * request still pending.
     */
    private void removeClassDiaryLike(final ClassDiaryModel classDairyModel) {
        try {
            JSONObject object = new JSONObject();
            object.put("nid", classDairyModel.getId());
            Log.e("School eDiary", "removeClassDiaryLikeCall: " + object.toString() + "\n Url: " + BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());
            if (removeClassDiaryLikeCall != null && !removeClassDiaryLikeCall.isCancelled()) {
                removeClassDiaryLikeCall.cancel(true);
            }
            removeClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", object.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (response != null) {
                                String resp = response.getResponseBody();
                                try {
                                    JSONObject removeClassDiaryLikeJsonObject = new JSONObject(resp);
                                    if (removeClassDiaryLikeJsonObject.getInt("error") == 0) {
                                        if (removeClassDiaryLikeJsonObject.getString("response").equals("success")) {
                                            // Only a success reply changes the model; a total of 5
                                            // becomes 4 and isUserLiked goes back to 0.
                                            classDairyModel.setTotalLike(classDairyModel.getTotalLike() - 1);
                                            classDairyModel.setIsUserLiked(0);

                                        }
                                    } else {
                                        Toast.makeText(ctx, removeClassDiaryLikeJsonObject.has("errmsg")
                                                ? removeClassDiaryLikeJsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            // The failure toast appears only when a Response object was passed in.
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                            }
                        }
                    });
            removeClassDiaryLikeCall.execute(BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "removeClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Shows a comment box that only its own buttons can close; Save with text posts the comment,
     * Cancel closes without sending.
     */
    private void showCommentDialog(final ClassDiaryModel classDiaryModel) {
        AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(ctx);
        // Inflated with a null root because the AlertDialog supplies the parent once setView is
        // called.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        dailogBuilder.setView(dialogView);
        // Neither the back key nor a touch outside closes the box, so the user must choose Save or
        // Cancel.
        dailogBuilder.setCancelable(false);
        final Dialog dialog = dailogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etComment;
        TextView btCancel;
        TextView btSave;
        etComment = (EditText) dialogView.findViewById(R.id.etComment);
        btCancel = (TextView) dialogView.findViewById(R.id.btCancel);
        btSave = (TextView) dialogView.findViewById(R.id.btOk);

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty field Save does nothing and the box stays open.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    // Posting and closing wait 240 ms through a Handler bound to the thread
                    // handling the click.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Surrounding spaces are trimmed before the text is sent.
                            postComment(classDiaryModel, etComment.getText().toString().trim());
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    }, 240);
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel waits the same 240 ms before closing, and nothing is sent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                }, 240);
            }
        });
    }

    //Post Comment
    private void postComment(final ClassDiaryModel classDiaryModel, String commentText) {
        // Sends the entry id as hid and the text as description; offline nothing is sent.
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject object = new JSONObject();
                object.put("hid", classDiaryModel.getId());
                object.put("description", commentText);

                if (addCommentCall != null && !addCommentCall.isCancelled()) {
                    addCommentCall.cancel(true);
                }
                Log.e("School eDiary", "postCommentJsonClassDairy" + object.toString()
                        + "classDiaryPostCommentUrl:" + BackEnd.ADD_COMMENT_CLASS_DIARY_URL()
                );
                // Each post uses its own progress dialog, not the shared dialog field, so it
                // cannot clash with a list load.
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing())
                    dialog.show();

                addCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                        "POST", object.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (response != null) {
                                    String resp = response.getResponseBody();
                                    try {
                                        JSONObject addClassDiaryPostCommentJsonObject = new JSONObject(resp);
                                        if (addClassDiaryPostCommentJsonObject.getInt("error") == 0) {
                                            Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                            // On error 0 the entry's canComment is set to 1 in the
                                            // model held by list.
                                            classDiaryModel.setCanComment(1);
                                        } else {
                                            Toast.makeText(ctx, addClassDiaryPostCommentJsonObject.has("errmsg")
                                                    ? addClassDiaryPostCommentJsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (response != null) {
                                    Log.e("School eDiary", "onFailure: " + response.toString());
                                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                addCommentCall.execute(BackEnd.ADD_COMMENT_CLASS_DIARY_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
            }
        }
    }


    //Add to Pin Class Dairy
    private void addToPin(final int position) {
        try {
            JSONObject object = new JSONObject();
            object.put("section", "class_diary");
            object.put("section_id", list.get(position).getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            // status "1" pins; removeFromPin sends "0" to the same ADD_TO_PIN_URL.
            object.put("status", "1");
            if (postPinCall != null && !postPinCall.isCancelled())
                postPinCall.cancel(true);
            Log.e("School eDiary", "addToPinJson: " + object.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String resp = response.getResponseBody();
                        try {
                            JSONObject addToPinJsonObject = new JSONObject(resp);
                            if (addToPinJsonObject.getInt("error") == 0) {
                                // The entry is marked pinned in place only after the server
                                // replies with error 0.
                                list.get(position).setIsPined(1);
                                Toast.makeText(ctx, "ClassDiary pined successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ctx, addToPinJsonObject.has("errmsg") ? addToPinJsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postPinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "addToPinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unpins one entry with the same body as addToPin but status "0", posted to the same
     * ADD_TO_PIN_URL.
     */
    private void removeFromPin(final int position) {
        try {
            JSONObject object = new JSONObject();
            object.put("section", "class_diary");
            object.put("section_id", list.get(position).getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("status", "0");
            if (removePinCall != null && !removePinCall.isCancelled())
                removePinCall.cancel(true);
            Log.e("School eDiary", "removePinJson: " + object.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String resp = response.getResponseBody();
                        try {
                            JSONObject addToPinJsonObject = new JSONObject(resp);
                            if (addToPinJsonObject.getInt("error") == 0) {
                                // The entry is marked unpinned in place only after error 0.
                                list.get(position).setIsPined(0);
                                Toast.makeText(ctx, "Class diary unpin successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ctx, addToPinJsonObject.has("errmsg") ? addToPinJsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Unpinning goes to the same URL as pinning; the status field alone tells the two
            // apart.
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
