/*
 * Lets a staff member post a web link to a feed for chosen classes. When the view is created it
 * loads the teacher's classes from the backend into classList, and it fetches a rich preview as
 * the link field is edited. The Add Classes button passes classList and the current selection to
 * SelectClasses, and the result refills selectedClassList and the classes label. Submit checks the
 * title, the classes label and the link, then posts a JSON request built from the fields and
 * classes; a zero error code clears the form and asks the host, through AddFeedEventHelper, to go
 * back. Network calls and their progress dialogs are held in fields so onDestroyView can cancel
 * and dismiss them.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Activities.SelectClasses;
import com.obnomex.schoolediary.Interfaces.AddFeedEventHelper;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import io.github.ponnamkarthik.richlinkpreview.MetaData;
import io.github.ponnamkarthik.richlinkpreview.ResponseListener;
import io.github.ponnamkarthik.richlinkpreview.RichPreview;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} to
 * show add link ui to the user.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class AddFeedLink extends Fragment {
    private final String TAG = AddFeedLink.class.getSimpleName();
    private CheckBox allowCommentsCb;
    /**
     * Its text both shows the chosen classes and is what validate checks to decide whether any
     * class was chosen; onActivityResult keeps it in step with selectedClassList.
     */
    private TextView classesTv;
    private LinearLayout linkLayout;
    private Button addClassesBtn;
    private EditText linkEt;
    private EditText titleEt;
    private EditText descEt;
    private TextView siteTitleTv;
    private TextView siteUrlTv;
    private TextView siteDescTv;
    private ImageView iv;
    private Button submitBtn;
    private Context ctx;
    /**
     * Filled by getClassDiaryClassList and handed to SelectClasses under the "list" extra.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();
    /**
     * Replaced as a whole in onActivityResult; each entry becomes one {"class": name} object in
     * the submit request.
     */
    private final List<FeedsModel.ClassCode> selectedClassList = new ArrayList<>();
    /**
     * Request code for SelectClasses, matched again in onActivityResult.
     */
    private final int RC_ADD_CLASS = 111;
    private AddFeedEventHelper helper;
    /**
     * Kept so a repeat class-list request and onDestroyView can cancel the call in flight.
     */
    private AsyncCall classListCall;
    private AsyncCall submitCall;
    /**
     * Dialogs are also stored here, apart from the locals the callbacks use, so onDestroyView can
     * dismiss any still showing.
     */
    private Dialog classListDialog;
    private Dialog submitDialog;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AddFeedLink() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The host activity must implement AddFeedEventHelper, or this cast throws
        // ClassCastException at attach time.
        helper = (AddFeedEventHelper) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_feed_link, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        allowCommentsCb = view.findViewById(R.id.cbAllowComments);
        classesTv = view.findViewById(R.id.classesTv);
        addClassesBtn = view.findViewById(R.id.addClassesBtn);
        linkEt = view.findViewById(R.id.etLink);
        titleEt = view.findViewById(R.id.titleEt);
        descEt = view.findViewById(R.id.etDesc);
        linkLayout = view.findViewById(R.id.richLinkLayout);
        siteTitleTv = view.findViewById(R.id.siteTitle);
        siteUrlTv = view.findViewById(R.id.siteUrl);
        siteDescTv = view.findViewById(R.id.siteDesc);
        iv = view.findViewById(R.id.siteLogo);
        submitBtn = view.findViewById(R.id.submitBtn);
        siteTitleTv.setSelected(true);
        // Classes are requested once per view creation, behind a progress dialog, before the user
        // can open the selection screen.
        getClassDiaryClassList();
        linkEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Spaces are encoded so a pasted address with spaces can still match, e.g. "my
                // site.com" becomes "my%20site.com".
                String text = s.toString().replace(" ", "%20");
                // Text of five characters or fewer never starts a preview, e.g. "a.io" is skipped;
                // past that, each edit that forms a valid address starts a new fetch.
                if (text.length() > 5) {
                    if (URLUtil.isValidUrl(text) || Patterns.WEB_URL.matcher(text).matches()) {
                        // Although the outer test accepts either check, only text that
                        // Patterns.WEB_URL matches reaches the fetch.
                        boolean isValid = Patterns.WEB_URL.matcher(text).matches();
                        if (isValid) {
                            if (!text.toLowerCase().startsWith("http")) {
                                text = "http://" + text;
                            }
                            getSiteMetaData(text);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        submitBtn.setOnClickListener(v -> {
            if (validate()) {
                submit();
            }
        });
        // Both lists travel as Serializable extras, and the result returns to onActivityResult
        // under RC_ADD_CLASS.
        addClassesBtn.setOnClickListener(v -> startActivityForResult(new Intent(ctx, SelectClasses.class)
                .putExtra("list", (Serializable) classList)
                .putExtra("selectedList", (Serializable) selectedClassList), RC_ADD_CLASS));
    }

    /**
     * Checks run in order and stop at the first failure, which shows a toast; the link's format is
     * not checked here, only its presence.
     */
    private boolean validate() {
        if (titleEt.getText().toString().isEmpty()) {
            Toast.makeText(ctx, R.string.please_add_title, Toast.LENGTH_SHORT).show();
            titleEt.requestFocus();
            return false;
        }
        if (classesTv.getText().toString().length() == 0) {
            Toast.makeText(ctx, R.string.selectClass, Toast.LENGTH_SHORT).show();
            return false;
        }
        // A link of only spaces counts as empty.
        if (linkEt.getText().toString().trim().equals("") || linkEt.getText().toString().trim().length() == 0) {
            Toast.makeText(ctx, "Please enter a valid web link.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void submit() {
        // When offline nothing is built or sent; only a toast is shown.
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject request = new JSONObject();
                JSONArray classArray = new JSONArray();
                for (int i = 0; i < selectedClassList.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("class", selectedClassList.get(i).getClassName());
                    classArray.put(object);
                }
                request.put("selectedClass", classArray);
                // Fixed fields send the post as a non-draft link with no staff recipients, no
                // poll, no dates and no files.
                request.put("allSelectedStaff", 0);
                request.put("selectedStaff", new JSONArray());
                request.put("session_code", Constants.appData.getActiveSessionCode());
                // The link is sent trimmed as typed, not in the %20-encoded, http-prefixed form
                // the preview uses.
                request.put("link", linkEt.getText().toString().trim());
                request.put("type", "link");
                // Title and description are form-encoded with the platform default charset, e.g.
                // "Field trip" becomes "Field+trip"; the title is sent again as link_subject.
                request.put("name", URLEncoder.encode(titleEt.getText().toString().trim()));
                request.put("description", URLEncoder.encode(descEt.getText().toString().trim()));
                request.put("allow_comment", allowCommentsCb.isChecked() ? 1 : 0);
                request.put("feed_id", "");
                request.put("link_subject", URLEncoder.encode(titleEt.getText().toString().trim()));
                request.put("is_draft", 0);
                request.put("to_date", "");
                request.put("poll_time", "");
                request.put("poll_list", new JSONArray());
                request.put("is_draft", 0);
                request.put("file_list", new JSONArray());
                Dialog dialog = submitDialog = Constants.getProgressDialog(ctx, "");
                // The dialog is shown only while an activity is attached and not finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                submitCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST",
                        request.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            JSONObject object = new JSONObject(response.getResponseBody());
                            // An error code of 0 means success; any other value shows the server's
                            // errmsg, and a missing key falls through to the generic toast.
                            if (object.getInt("error") == 0) {
                                Toast.makeText(ctx, "Feed Successfully Posted.", Toast.LENGTH_SHORT).show();
                                // Only the description, link, checkbox and preview are cleared;
                                // the title and chosen classes stay.
                                resetUi();
                                // goBack runs 300 ms later, posted to the looper of the thread
                                // running this callback.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        helper.goBack();
                                    }
                                }, 300);

                            } else {
                                Toast.makeText(ctx, object.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: JSONException: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                submitCall.execute(BackEnd.GET_ADD_FEED_URL());
            } catch (JSONException e) {
                Log.e(TAG, "submit: JSONException: ", e);
            }
        } else {
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing linkEt fires the text watcher with empty text, which is under the length limit, so
     * no new preview starts.
     */
    private void resetUi() {
        descEt.setText(null);
        linkEt.setText(null);
        allowCommentsCb.setChecked(false);
        resetRichLinkView(View.GONE);
    }

    /**
     * Builds a RichPreview whose listener fills or hides the preview card, then starts the fetch
     * only when the address contains one of the listed substrings.
     */
    private void getSiteMetaData(String url) {
        try {
            RichPreview richPreview = new RichPreview(new ResponseListener() {
                @Override
                public void onData(MetaData metaData) {
                    Log.e(TAG, "getSiteMetaData: site name = " + metaData.getSitename());
                    Log.e(TAG, "site title = " + metaData.getTitle());
                    Log.e(TAG, "site url = " + metaData.getUrl());
                    Log.e(TAG, "site image url = " + metaData.getImageurl());
                    Log.e(TAG, "site desc = " + metaData.getDescription());
                    Log.e(TAG, "site favicon = " + metaData.getFavicon());
                    Log.e(TAG, "site media type = " + metaData.getMediatype());
                    // A result with an empty title leaves the card as it was.
                    if (!metaData.getTitle().isEmpty()) {
                        resetRichLinkView(View.VISIBLE);
                        siteTitleTv.setText(metaData.getTitle());
                        siteUrlTv.setText(metaData.getUrl());
                        // API 24 and up uses the flags overload and keeps the styled text; older
                        // versions use the one-argument form and keep only plain text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            siteDescTv.setText(Html.fromHtml(metaData.getDescription(), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            siteDescTv.setText(Html.fromHtml(metaData.getDescription()).toString());
                        }
                        if (!metaData.getImageurl().equals("")) {
                            // The Picasso load is posted to the image view's queue; an empty image
                            // URL skips it.
                            iv.post(new Runnable() {
                                @Override
                                public void run() {
                                    Picasso.get().load(metaData.getImageurl()).into(iv);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "onError: ", e);
                    // Any fetch error clears and hides the card.
                    resetRichLinkView(View.GONE);
                }

            });
            if (url.contains("http") || url.contains("www") || url.contains("youtube") || url.contains("youtu.be")) {
                richPreview.getPreview(url);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "getSiteMetaData: ", e);
            resetRichLinkView(View.GONE);
        }
    }

    /**
     * Clears every preview field and sets the card to the given visibility, View.VISIBLE or
     * View.GONE. It runs through runOnUiThread so preview callbacks can call it from other
     * threads, and it does nothing while the fragment has no activity.
     */
    public void resetRichLinkView(int viewState) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resource id 0 clears the image.
                    iv.setImageResource(0);
                    siteTitleTv.setText(null);
                    siteUrlTv.setText(null);
                    siteDescTv.setText(null);
                    linkLayout.setVisibility(viewState);
                }
            });
        }
    }

    /**
     * Asks the backend for the classes of the active session's staff member and turns the reply
     * into SelectItemsModel names in classList.
     */
    private void getClassDiaryClassList() {
        try {
            JSONObject classSecRequest = new JSONObject();
            classSecRequest.put("session_code", Constants.appData.getActiveSessionCode());
            classSecRequest.put("tid", Constants.appData.getStaffId());
            Log.e(TAG, "cdClassList: " + classSecRequest.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
            // A previous class-list call still running is cancelled before a new one starts.
            if (classListCall != null && !classListCall.isCancelled()) {
                classListCall.cancel(true);
            }
            Dialog dialog = classListDialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", classSecRequest.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                try {
                                    // The body must hold a "response" object with "role" and both
                                    // teacher arrays, even though only one array is used.
                                    JSONObject object = new JSONObject(response.getResponseBody()).getJSONObject("response");
                                    String role = object.getString("role");
                                    JSONArray classTeacherArray = object.getJSONArray("as_class_teacher");
                                    JSONArray subjectTeacherArray = object.getJSONArray("as_subject_teacher");
                                    // Role "ct" takes the class-teacher array and any other role
                                    // takes the subject-teacher array; e.g. "ct" with three
                                    // class-teacher entries yields three items.
                                    int count = role.equals("ct") ? classTeacherArray.length() : subjectTeacherArray.length();
                                    // The list is cleared only after role and both arrays parse,
                                    // so a malformed reply there keeps the old list; a failure
                                    // inside the loop leaves it partly filled.
                                    classList.clear();
                                    for (int i = 0; i < count; i++) {
                                        SelectItemsModel model = new SelectItemsModel();
                                        model.setName(role.equals("ct") ? classTeacherArray.getString(i): subjectTeacherArray.getString(i));
                                        classList.add(model);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // A null response dismisses the dialog without a toast.
                            if (response != null) {
                                Log.e(TAG, "onFailure: " + response.toString());
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            classListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "cdClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Cancels both calls and dismisses their dialogs so neither outlives the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (classListCall != null) {
            classListCall.cancel(true);
        }
        if (submitCall != null) {
            submitCall.cancel(true);
        }
        if (classListDialog != null && classListDialog.isShowing()) {
            classListDialog.dismiss();
        }
        if (submitDialog != null && submitDialog.isShowing()) {
            submitDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data for RC_ADD_CLASS counts; a cancelled selection leaves the
        // current classes as they were.
        if (requestCode == RC_ADD_CLASS && resultCode == Activity.RESULT_OK && data != null) {
            selectedClassList.clear();
            // The extra is cast without a check and must be a List of FeedsModel.ClassCode.
            selectedClassList.addAll((List<FeedsModel.ClassCode>) data.getSerializableExtra("selectedList"));
            StringBuilder classTxt = new StringBuilder();
            for (FeedsModel.ClassCode classCode : selectedClassList) {
                classTxt.append(classCode.getClassName()).append(", ");
            }
            // drop the trailing separator; an empty selection leaves no text
            int end = classTxt.toString().lastIndexOf(",");
            // With classes "6A" and "7B" the builder holds "6A, 7B, ", the last comma is at index
            // 6, and the label becomes "6A, 7B".
            classesTv.setText(end >= 0 ? classTxt.substring(0, end) : "");
        }
    }
}
