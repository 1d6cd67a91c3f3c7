/*
 * Lets a user edit an existing link-type feed post that arrives as a FeedsModel under the "model"
 * extra, and sends the changes to the server. onCreate fills the form from that model and starts a
 * background load of the teacher's classes for the class picker. It also watches the link field so
 * that a URL that looks valid gets a rich preview card. The selected classes start from the model,
 * are replaced by the SelectClasses result and are read when the form is posted. On a success
 * reply the edited text is written back into the model, which is returned to the caller.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class EditFeedLink extends AppCompatActivity {

    private static final String TAG = "EditFeedLink";
    /**
     * The instance created here is replaced in onCreate by the intent extra, so every later read
     * and the returned result use the passed-in feed.
     */
    private FeedsModel model = new FeedsModel();
    /**
     * classListCall is kept so a new class-list request can cancel one that is still pending;
     * submitCall holds the post request.
     */
    private AsyncCall submitCall, classListCall;

    private CheckBox allowCommentsCb;
    private Button addClassesBtn, submitBtn;
    private TextView classesTv;
    private LinearLayout linkLayout;
    private EditText linkEt, titleEt, descEt;
    private TextView siteUrlTv, siteTitleTv, siteDescTv;
    private ImageView iv;

    /**
     * Filled only by the class-list response and sent to SelectClasses as "list"; it stays empty
     * if the picker is opened before that response arrives.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();
    /**
     * Seeded from the model's class codes, replaced wholesale by the picker result, and turned
     * into the "selectedClass" array on submit.
     */
    private final List<FeedsModel.ClassCode> selectedClassList = new ArrayList<>();
    /**
     * Matched in onActivityResult to recognise the SelectClasses result.
     */
    private final int RC_ADD_CLASS = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feed_link);

        // The caller must put a FeedsModel under "model"; every following step reads from it.
        model = (FeedsModel) getIntent().getSerializableExtra("model");

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        allowCommentsCb = (CheckBox) findViewById(R.id.cbAllowComments);
        // comment_allowed is a string flag, and only "1" checks the box; any other value,
        // including null, leaves it unchecked.
        allowCommentsCb.setChecked("1".equals(model.getComment_allowed()));
        classesTv = (TextView) findViewById(R.id.classesTv);
        addClassesBtn = (Button) findViewById(R.id.addClassesBtn);
        linkEt = findViewById(R.id.etLink);
        titleEt = findViewById(R.id.titleEt);
        descEt = findViewById(R.id.etDesc);
        linkLayout = findViewById(R.id.richLinkLayout);
        siteTitleTv = findViewById(R.id.siteTitle);
        siteUrlTv = findViewById(R.id.siteUrl);
        siteDescTv = findViewById(R.id.siteDesc);
        iv = findViewById(R.id.siteLogo);
        submitBtn = findViewById(R.id.submitBtn);

        siteTitleTv.setSelected(true);

        // The request runs asynchronously, so seeding the selection below does not wait for it.
        getClassDiaryClassList();

        // Copying into this activity's own list means a picker result can replace the contents
        // without changing the model's list.
        selectedClassList.clear();
        selectedClassList.addAll(model.getClass_code());

        linkEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Spaces become %20 only for the preview check and fetch; the link that is
                // submitted is the field text, trimmed.
                String site = s.toString().replace(" ", "%20");
                // The length gate skips very short input: "a.com" (5 chars) gets no preview, while
                // "ab.com" (6) is checked against the URL pattern, which also accepts text without
                // a scheme.
                if (site.length() > 5 && Patterns.WEB_URL.matcher(site).matches()) {
                    if (!site.toLowerCase().startsWith("http"))
                        site = "http://" + site;
                    // Every keystroke that passes the check starts a new preview fetch.
                    getSiteMetaData(site);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate())
                    submit();
            }
        });

        addClassesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both lists are ArrayLists, so the Serializable casts hold; the picker returns
                // its choice under "selectedList".
                startActivityForResult(
                        new Intent(EditFeedLink.this, SelectClasses.class)
                                .putExtra("list", (Serializable) classList)
                                .putExtra("selectedList", (Serializable) selectedClassList),
                        RC_ADD_CLASS
                );
            }
        });

        // Setting the stored link after the watcher is attached makes the existing link trigger a
        // preview as soon as the screen opens.
        linkEt.setText(model.getLink());
        titleEt.setText(model.getName());
        descEt.setText(model.getDescription());
    }

    /**
     * Refuses a link that is blank after trimming, then a title field with no characters at all;
     * the link's format is not checked here. The title is tested without trimming, so a title of
     * spaces passes this step.
     */
    private boolean validate() {
        if (linkEt.getText().toString().trim().equals("") || linkEt.getText().toString().trim().length() == 0) {
            Toast.makeText(EditFeedLink.this, R.string.invalid_web_link, Toast.LENGTH_SHORT).show();
            return false;
        } else if (titleEt.getText().toString().isEmpty()) {
            Toast.makeText(EditFeedLink.this, R.string.please_add_title, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void submit() {
        // Offline, nothing is built or sent and only a toast is shown.
        if (Constants.isOnline(EditFeedLink.this)) {
            try {
                JSONObject object = new JSONObject();

                // Each selected class is sent as an object holding just its name under "class".
                JSONArray selectedClass = new JSONArray();
                for (int i = 0; i < selectedClassList.size(); i++) {
                    JSONObject classObj = new JSONObject();
                    classObj.put("class", selectedClassList.get(i).getClassName());
                    selectedClass.put(classObj);
                }
                object.put("selectedClass", selectedClass);
                // The staff fields are sent with no staff chosen.
                object.put("allSelectedStaff", 0);

                JSONArray selectedStaff = new JSONArray();
                object.put("selectedStaff", selectedStaff);

                object.put("session_code", Constants.appData.getActiveSessionCode());
                // feed_id names the post being edited; the request goes to the add-feed endpoint.
                object.put("feed_id", model.getId());
                object.put("link", linkEt.getText().toString().trim());
                object.put("type", "link");
                // One-argument URLEncoder.encode turns spaces into '+', so "Hi there" is sent as
                // "Hi+there"; the link itself is sent unencoded.
                object.put("name", URLEncoder.encode(titleEt.getText().toString().trim()));
                object.put("description", URLEncoder.encode(descEt.getText().toString().trim()));
                object.put("allow_comment", allowCommentsCb.isChecked() ? 1 : 0);
                // The trimmed, encoded title is also sent as link_subject.
                object.put("link_subject", URLEncoder.encode(titleEt.getText().toString().trim()));
                object.put("is_draft", 0);
                // A link post has no end date or poll, so these are sent empty.
                object.put("to_date", "");
                object.put("poll_time", "");
                object.put("poll_list", new JSONArray());
                object.put("is_draft", 0);

                JSONArray fileList = new JSONArray();
                object.put("file_list", fileList);

                // The dialog is created only after the body is built, so a JSONException above
                // never leaves a dialog on screen.
                final Dialog dialog = Constants.getProgressDialog(EditFeedLink.this, "");
                if (!isFinishing())
                    dialog.show();
                // Both callbacks dismiss the progress dialog first, whatever the outcome.
                submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        dialog.dismiss();

                        try {
                            JSONObject object = new JSONObject(response.getResponseBody());

                            // An "error" value of 0 means success; any other value shows the
                            // server's "errmsg" and keeps the screen open for another try.
                            if (object.getInt("error") == 0) {
                                Toast.makeText(EditFeedLink.this, "Feed Successfully Posted.", Toast.LENGTH_SHORT).show();

                                // The model takes the trimmed, unencoded text, not the encoded
                                // form that was sent.
                                model.setDescription(descEt.getText().toString().trim());

                                model.setName(titleEt.getText().toString().trim());
                                model.setLink(linkEt.getText().toString());
                                model.setComment_allowed(allowCommentsCb.isChecked() ? "1" : "0");

                                // The updated model goes back under the same "model" key with
                                // RESULT_OK so the caller can refresh its copy.
                                Intent intent = new Intent();
                                intent.putExtra("model", model);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else
                                Toast.makeText(EditFeedLink.this, object.getString("errmsg"), Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();

                            Log.e(TAG, "onSuccess: JSONException: ", e);
                            Toast.makeText(EditFeedLink.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        dialog.dismiss();

                        Toast.makeText(EditFeedLink.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });

                submitCall.execute(BackEnd.GET_ADD_FEED_URL());
            } catch (JSONException e) {
                Log.e(TAG, "submit: JSONException: ", e);
            }
        } else {
            Toast.makeText(EditFeedLink.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches page metadata for url and fills the preview card. A result lacking a title or an
     * image URL leaves the card as it was, and an error or runtime exception hides it.
     */
    private void getSiteMetaData(final String url) {
        try {
            RichPreview richPreview = new RichPreview(new ResponseListener() {
                @Override
                public void onData(final MetaData metaData) {
                    Log.e(TAG, "getSiteMetaData: site name = " + metaData.getSitename());
                    Log.e(TAG, "site title = " + metaData.getTitle());
                    Log.e(TAG, "site url = " + metaData.getUrl());
                    Log.e(TAG, "site image url = " + metaData.getImageurl());
                    Log.e(TAG, "site desc = " + metaData.getDescription());
                    Log.e(TAG, "site favicon = " + metaData.getFavicon());
                    Log.e(TAG, "site media type = " + metaData.getMediatype());

                    if (!metaData.getTitle().isEmpty() && !metaData.getImageurl().isEmpty()) {
                        // Clears the previous preview and shows the layout before the new values
                        // are written.
                        resetRichLinkView(View.VISIBLE);
                        siteTitleTv.setText(metaData.getTitle());
                        siteUrlTv.setText(metaData.getUrl());
                        // API 24 and above use the explicit legacy mode flag; older versions use
                        // the one-argument form and keep only the plain text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            siteDescTv.setText(Html.fromHtml(metaData.getDescription(), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            siteDescTv.setText(Html.fromHtml(metaData.getDescription()).toString());
                        }

                        if (!metaData.getImageurl().equals("")) {
                            // Posting to the view's queue runs the Picasso load on the UI thread.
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
                    // A failed fetch hides the card and clears old values, so a stale preview does
                    // not stay beside a new link.
                    Log.e(TAG, "onError: ", e);
                    resetRichLinkView(View.GONE);
                }
            });

            // The fetch runs only if the URL contains one of these case-sensitive substrings;
            // otherwise the card is left untouched.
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
     * Runs on the UI thread so preview callbacks can call it from any thread; resource 0 removes
     * the shown image.
     */
    public void resetRichLinkView(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iv.setImageResource(0);
                siteTitleTv.setText(null);
                siteUrlTv.setText(null);
                siteDescTv.setText(null);
                linkLayout.setVisibility(visibility);
            }
        });
    }

    /**
     * Loads the class names the logged-in staff member teaches in the active session, so the
     * picker has a list to offer.
     */
    private void getClassDiaryClassList() {
        try {
            JSONObject object = new JSONObject();
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("tid", Constants.appData.getStaffId());

            Log.e(TAG, "cdClassList: " + object.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

            // Cancels a request that is still pending so two responses cannot both fill classList.
            if (classListCall != null && !classListCall.isCancelled()) {
                classListCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing()) {
                dialog.show();
            }
            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    dialog.dismiss();
                    // A null response only dismisses the dialog and leaves classList unchanged.
                    if (response != null) {
                        try {
                            // The role picks which array is used: "ct" reads as_class_teacher, any
                            // other value reads as_subject_teacher. Both keys must exist, or the
                            // JSONException skips the clear and classList keeps its old contents.
                            JSONObject jsonObject = new JSONObject(response.getResponseBody()).getJSONObject("response");

                            String role = jsonObject.getString("role");
                            JSONArray ctarray = jsonObject.getJSONArray("as_class_teacher");
                            JSONArray stArray = jsonObject.getJSONArray("as_subject_teacher");

                            int len = 0;
                            if (role.equals("ct")) {
                                len = ctarray.length();
                            } else {
                                len = stArray.length();
                            }
                            // Clearing before the fill keeps a repeated load from duplicating
                            // entries. For example, role "ct" with ["5-A","6-B"] gives two items
                            // named "5-A" and "6-B".
                            classList.clear();
                            for (int i = 0; i < len; i++) {
                                SelectItemsModel model = new SelectItemsModel();
                                model.setName(role.equals("ct") ? ctarray.getString(i) : stArray.getString(i));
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
                    // The toast appears only when a response object is present; a null failure
                    // just closes the dialog.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(EditFeedLink.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            classListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "cdClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data leaves the current selection and label unchanged.
        if (requestCode == RC_ADD_CLASS && resultCode == RESULT_OK && data != null) {
            selectedClassList.clear();
            // The picker's list replaces the selection completely, so classes removed there are
            // dropped here too.
            selectedClassList.addAll((List<FeedsModel.ClassCode>) data.getSerializableExtra("selectedList"));
            StringBuilder builder = new StringBuilder();
            for (FeedsModel.ClassCode code : selectedClassList) {
                builder.append(code.getClassName());
                builder.append(", ");
            }
            // Each name is followed by ", ", so the last comma marks the trailing separator to cut
            // off: ["5-A","6-B"] builds "5-A, 6-B, " and is shown as "5-A, 6-B".
            int end = builder.toString().lastIndexOf(",");
            // no separator means no class was selected
            classesTv.setText(end < 0 ? "" : builder.substring(0, end));
        }
    }
}
