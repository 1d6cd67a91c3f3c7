/*
 * Lets the user edit an existing image feed post. It loads the post passed in the launching
 * intent, shows its attachments in a three-column grid that ends with an empty "add" slot, and
 * fills in the title, description, comment flag and class labels. New images come from the camera
 * or a multi-select gallery picker. Each is copied into the cache, rotated by its EXIF
 * orientation, scaled, Base64-encoded and inserted into the shared attachment list at the grid
 * position held in RC_READ_EXTERNAL_STORAGE. On submit, the classes, text fields and every
 * attachment except the trailing slot are posted as JSON, and on success the updated model goes
 * back to the caller.
 */
package com.obnomex.schoolediary.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.AddFeedImagesRvAdaper;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the grid adapter's plus and delete callbacks, which carry adapter positions into the
 * shared attachment list.
 */
public class EditFeedImage extends AppCompatActivity implements AddFeedImagesRvAdaper.OnItemClickedHelper {

    private final String TAG = "AddFeedPhoto";
    /**
     * Same list instance the adapter renders. Its last element is always the empty AttachmentModel
     * added in onCreate, which is why validate and submit count or loop only up to size() - 1.
     */
    private final List<AttachmentModel> list = new ArrayList<>();
    private AsyncCall submitCall;
    private FeedsModel model;
    private EditText titleEt;
    private EditText descEt;
    private RecyclerView rv;
    private TextView classesTv;
    private Button submitBtn;
    private CheckBox allowCommentsCb;
    private AddFeedImagesRvAdaper adapter;
    /**
     * Despite its name, this holds the grid position from onPlusClicked. It serves as the gallery
     * and read-permission request code and as the index where addImageToList inserts new
     * attachments, so it must be set before any picker or camera result arrives.
     */
    private int RC_READ_EXTERNAL_STORAGE = 0;
    /**
     * Filled asynchronously by getClassDiaryClassList and handed to SelectClasses as the full set
     * of choices.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();   //class diary's class list
    /**
     * Seeded from the post's own class codes, replaced by each SelectClasses result and serialised
     * by submit.
     */
    private final List<FeedsModel.ClassCode> selectedClassList = new ArrayList<>();   //selected classes
    private Button addClassesBtn;
    private AsyncCall classListCall;
    private final int RC_ADD_CLASS = 111;
    private final int RC_CAMERA = 100;
    private final int RC_CAMERA_PERMISSION= 201;
    /**
     * FileProvider URI of the temp file the camera writes to, read back when an RC_CAMERA result
     * returns RESULT_OK.
     */
    private Uri photoUri;
    /**
     * Absolute path of the most recent camera temp file, set by createImageFile.
     */
    private String currentPhotoPath;

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and keeps its own
     * unmodified model.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feed_image);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The "model" extra is required, because the next lines dereference it straight away and a
        // missing extra would throw NullPointerException.
        model = (FeedsModel) getIntent().getSerializableExtra("model");


        // Copies each existing document into an AttachmentModel, keeping its file URL so submit
        // can fetch and re-encode it later.
        int size = model.getDocuments().size();
        for(int i = 0; i < size; i++){
            AttachmentModel currentModel = new AttachmentModel();
            currentModel.setName(model.getDocuments().get(i).getFileName());
            currentModel.setExtension(model.getDocuments().get(i).getExt());
            currentModel.setFileUrl(model.getDocuments().get(i).getFile_url());
            currentModel.setEncodedString(model.getDocuments().get(i).getEncodedString());

            list.add(currentModel);
        }

        // Trailing placeholder that the adapter shows as the add slot. It is never sent to the
        // server.
        list.add(new AttachmentModel());



        //init
        rv = findViewById(R.id.rv);
        allowCommentsCb = findViewById(R.id.cbAllowComments);
        submitBtn = findViewById(R.id.submitBtn);
        titleEt = findViewById(R.id.etImageTitle);
        classesTv = findViewById(R.id.classesTv);
        descEt = findViewById(R.id.etDesc);
        addClassesBtn = findViewById(R.id.addClassesBtn);

        //adapter
        adapter = new AddFeedImagesRvAdaper(list, this);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new GridLayoutManager(this, 3));

        // Starts an asynchronous request. classList stays empty until the response arrives, so
        // SelectClasses opened before then gets no choices.
        getClassDiaryClassList();



        selectedClassList.clear();
        selectedClassList.addAll(model.getClass_code());

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    submit();
                }
            }
        });


        // Joins names as "A, B, " and cuts at the last comma, giving "A, B". At least one class is
        // needed: with none, lastIndexOf returns -1 and substring throws.
        StringBuilder className = new StringBuilder();
        for(FeedsModel.ClassCode classes: selectedClassList) {
            className.append(classes.getClassName());
            className.append(", ");
        }
        classesTv.setText(className.substring(0, className.toString().lastIndexOf(",")));

        addClassesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SelectClasses receives both lists and returns the new choice as "selectedList",
                // which onActivityResult reads under RC_ADD_CLASS.
                startActivityForResult(new Intent(EditFeedImage.this, SelectClasses.class)
                        .putExtra("list", (Serializable) classList)
                        .putExtra("selectedList", (Serializable) selectedClassList), RC_ADD_CLASS);
            }
        });


        titleEt.setText(model.getName());
        descEt.setText(model.getDescription());
        // Only the string "1" checks the box. A null comment flag would throw here.
        allowCommentsCb.setChecked(model.getComment_allowed().equals("1"));

    }

    /**
     * Returns true only when the list holds at least one real attachment beyond the placeholder
     * and the trimmed title is non-empty. Each failure shows its own toast, and the image check
     * runs first.
     */
    private boolean validate() {
        boolean validate = list.size() > 1;


        if (validate) {
            validate = !titleEt.getText().toString().trim().equals("");
        } else {
            Toast.makeText(EditFeedImage.this, R.string.please_add_image, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!validate) {
            Toast.makeText(EditFeedImage.this, R.string.enter_a_title, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Opens a multi-select content picker limited to PNG and JPEG. The position is stored and
     * reused as the request code so onActivityResult can recognise the result. A single pick
     * arrives as getData, several as ClipData.
     */
    private void openExplorer(int resultCode) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");

        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpg", "image/jpeg"});
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        RC_READ_EXTERNAL_STORAGE = resultCode;
        startActivityForResult(photoPickerIntent, RC_READ_EXTERNAL_STORAGE);
    }

    /**
     * Builds the edit request from the current screen state and posts it. It does nothing beyond a
     * toast when Constants.isOnline reports no connection.
     */
    private void submit() {
        if (Constants.isOnline(EditFeedImage.this)) {

            // Only one submit request runs at a time, so an unfinished earlier one is cancelled
            // before a new one starts.
            if (submitCall != null && !submitCall.isCancelled()) {
                submitCall.cancel(true);
            }

            JSONObject jsonObject = new JSONObject();
            try {

                JSONArray classArray = new JSONArray();

                // Each selected class is sent as an object of the form {"class": name}.
                for (int i = 0; i < selectedClassList.size(); i++) {
                    JSONObject current = new JSONObject();
                    current.put("class", selectedClassList.get(i).getClassName());
                    classArray.put(current);
                }

                jsonObject.put("selectedClass", classArray);
                jsonObject.put("allSelectedStaff", 0);
                jsonObject.put("selectedStaff", new JSONArray());
                jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
                jsonObject.put("feed_id", model.getId());
                jsonObject.put("type", "image");
                // Name and description are URL-encoded inside the JSON, while the model later
                // stores the plain trimmed text.
                jsonObject.put("name", URLEncoder.encode(titleEt.getText().toString().trim()));
                jsonObject.put("description", URLEncoder.encode(descEt.getText().toString().trim()));
                jsonObject.put("allow_comment", allowCommentsCb.isChecked() ? 1 : 0);
                jsonObject.put("link_subject", "");
                jsonObject.put("link", "");
                jsonObject.put("is_draft", 0);
                jsonObject.put("to_date", "");
                jsonObject.put("poll_time", "");
                jsonObject.put("poll_list", new JSONArray());
                // JSONObject.put replaces the earlier is_draft entry, so the key is sent once with
                // value 0.
                jsonObject.put("is_draft", 0);


                // Existing attachments that have a URL are downloaded again and re-encoded as JPEG
                // at quality 100 before the request is built.
                for (int i = 0; i < list.size() - 1; i++){
                    // A null result from loadBase64 keeps whatever encoded string the attachment
                    // already held.
                    if (!list.get(i).getFileUrl().isEmpty()) {
                        String encodedString = Constants.loadBase64(list.get(i).getFileUrl(), Bitmap.CompressFormat.JPEG);
                        if (encodedString != null) {
                            list.get(i).setEncodedString(encodedString);
                        }
                    }

                }



                JSONArray fileList = new JSONArray();
                // Stops before the placeholder. Array index i follows list order, so the server
                // receives files in grid order.
                for (int i = 0; i < list.size() - 1; i++) {
                    JSONObject fileObject = new JSONObject();
                    fileObject.put("ext", list.get(i).getExtension());
                    fileObject.put("file_name", list.get(i).getName());
                    fileObject.put("file", list.get(i).getEncodedString());
                    fileList.put(i, fileObject);
                }
                jsonObject.put("file_list", fileList);

                // Shown only while the activity is alive, and dismissed in both the success and
                // failure callbacks.
                final Dialog dialog = Constants.getProgressDialog(EditFeedImage.this, "Please wait...");
                if (!EditFeedImage.this.isFinishing()) {
                    dialog.show();
                }

                submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        dialog.dismiss();
                        try {
                            //response message
                            JSONObject responseJson = new JSONObject(response.getResponseBody());
                            // An error value of 0 means success. Any other value shows the
                            // server's errmsg and keeps the screen open.
                            if (responseJson.getInt("error") == 0) {
                                Toast.makeText(EditFeedImage.this, R.string.feed_successfully_posted, Toast.LENGTH_LONG).show();
                                // Only name and description are copied back into the returned
                                // model. Comment flag, classes and attachments stay as they
                                // arrived.
                                model.setName(titleEt.getText().toString().trim());
                                model.setDescription(descEt.getText().toString().trim());
                                Intent intent = new Intent();
                                intent.putExtra("model", model);
                                setResult(RESULT_OK, intent);
                                finish();

                            } else {
                                Toast.makeText(EditFeedImage.this, responseJson.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(EditFeedImage.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        dialog.dismiss();
                        Toast.makeText(EditFeedImage.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                submitCall.execute(BackEnd.GET_ADD_FEED_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "submit: ", e);
                Toast.makeText(EditFeedImage.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(EditFeedImage.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Posts the session code and staff id, then reads response.role. A role of "ct" takes names
     * from as_class_teacher, and any other role from as_subject_teacher. Each string becomes one
     * SelectItemsModel name in classList.
     */
    private void getClassDiaryClassList() {

        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("tid", Constants.appData.getStaffId());

            Log.e(TAG, "cdClassList: " + jsonObject.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

            if (classListCall != null && !classListCall.isCancelled()) {
                classListCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(EditFeedImage.this, "");
            if (!this.isFinishing()) {
                dialog.show();
            }
            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    dialog.dismiss();
                    JSONObject responseObject;
                    // A null response dismisses the dialog but leaves classList unchanged.
                    if (response != null) {
                        try {
                            responseObject = new JSONObject(response.getResponseBody()).getJSONObject("response");
                            String role = responseObject.getString("role");
                            JSONArray as_class_teacher = responseObject.getJSONArray("as_class_teacher");
                            JSONArray as_subject_teacher = responseObject.getJSONArray("as_subject_teacher");
                            int size;
                            if (role.equals("ct")){
                                size = as_class_teacher.length();
                            }else {
                                size = as_subject_teacher.length();
                            }
                            // Cleared only after both arrays parse, so a malformed response that
                            // fails earlier keeps the previous list. A failure inside the loop
                            // leaves a partial list.
                            classList.clear();
                            for (int i = 0; i < size; i++){
                                SelectItemsModel model = new SelectItemsModel();
                                if (role.equals("ct")){
                                    model.setName(as_class_teacher.getString(i));
                                }else {
                                    model.setName(as_subject_teacher.getString(i));
                                }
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
                    // The toast appears only when a response object exists. A null response just
                    // closes the dialog.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(EditFeedImage.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
     * Needs WRITE_EXTERNAL_STORAGE. Without it, the method saves the position and requests the
     * permission under RC_CAMERA_PERMISSION, and onRequestPermissionsResult calls it again once
     * granted. With it, the camera writes into a new temp file exposed through FileProvider.
     */
    private void openCamera(int resultCode) {

        if (ContextCompat.checkSelfPermission(EditFeedImage.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RC_READ_EXTERNAL_STORAGE = resultCode;
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, RC_CAMERA_PERMISSION);
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                } catch (IOException ex) {
                }

                if (imageFile != null) {
                    // The authority passed is the package name, so the manifest's FileProvider
                    // must declare that same authority or this call throws
                    // IllegalArgumentException.
                    photoUri = FileProvider.getUriForFile(this,
                            getPackageName(),
                            imageFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    grantUriPermission(getPackageName(), photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The position is recorded only once the camera is actually about to start, so
                    // addImageToList inserts the photo where the plus was tapped.
                    RC_READ_EXTERNAL_STORAGE = resultCode;
                    startActivityForResult(cameraIntent, RC_CAMERA);
                }
            }

        }
    }

    /**
     * Creates a uniquely named empty file such as JPEG_<timestamp>_<random>.jpg in the app's
     * external pictures folder. If that folder is unavailable and getExternalFilesDir returns
     * null, File.createTempFile falls back to the default temp directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * The gallery permission was requested with the grid position as its code, which matches
     * RC_READ_EXTERNAL_STORAGE. After it is granted, the gallery opens directly without the
     * camera-or-gallery dialog. A camera grant reopens the camera at the saved position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            openExplorer(RC_READ_EXTERNAL_STORAGE);

        }

        if (requestCode == RC_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera(RC_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Handles three result kinds: class selection, camera capture and gallery pick. The progress
     * dialog is shown for every result, including cancelled ones, and dismissed at the end or on
     * the early return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_ADD_CLASS && resultCode == RESULT_OK && data != null) {
            selectedClassList.clear();
            // Unchecked cast. SelectClasses must return a serialised List of FeedsModel.ClassCode
            // under "selectedList".
            selectedClassList.addAll((List<FeedsModel.ClassCode>) data.getSerializableExtra("selectedList"));
            StringBuilder className = new StringBuilder();
            for(FeedsModel.ClassCode classes: selectedClassList) {
                className.append(classes.getClassName());
                className.append(", ");
            }
            // Same join and trim as in onCreate, with the same need for at least one selected
            // class.
            classesTv.setText(className.substring(0, className.toString().lastIndexOf(",")));
        }

        final Dialog dialog3 = Constants.getProgressDialog(EditFeedImage.this, "");
        if (!this.isFinishing()) {
            dialog3.show();
        }

        // photoUri is the file created in openCamera, so the camera result carries no data intent
        // to read.
        if (requestCode == RC_CAMERA && resultCode == RESULT_OK) {
            addImageToList(photoUri);
        }


        // Matched against the grid position stored when the picker opened, which is also the
        // request code the picker was started with.
        if (requestCode == RC_READ_EXTERNAL_STORAGE && resultCode == RESULT_OK && null != data) {
            if (data.getData() != null) {
                addImageToList(data.getData());
            } else if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();
                int count = mClipData.getItemCount();
                //if up to 10 images are allowed and additional is selected
                if (list.size() - 1 + count > 10) {
                    Toast.makeText(EditFeedImage.this, R.string.max_10_images_allowed, Toast.LENGTH_SHORT).show();
                    dialog3.dismiss();
                    return;
                }

                // Goes in reverse because every item is inserted at the same index. Picks A, B, C
                // at position 2 insert C, then B, then A, leaving A, B, C in order.
                for (int i = count - 1; i > -1; i--) {
                    addImageToList(mClipData.getItemAt(i).getUri());
                }
                // addImageToList already notifies per item. This refreshes once more after the
                // batch.
                adapter.notifyDataSetChanged();
            }


        }
        dialog3.dismiss();
    }

    /**
     * Without read permission, the method requests it using the position as the request code and
     * stops there. Otherwise the camera-or-gallery dialog opens only while the list has fewer than
     * 11 entries including the placeholder. With 9 images (size 10) it opens, and with 10 images
     * (size 11) it does not.
     */
    @Override
    public void onPlusClicked(final int pos) {
        if (pos > -1) {

            if (ContextCompat.checkSelfPermission(EditFeedImage.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                RC_READ_EXTERNAL_STORAGE = pos;
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, pos);


            } else {


                if (list.size() < 11) {
                    final Dialog dialog = new Dialog(EditFeedImage.this);
                    dialog.setContentView(R.layout.dialog_camera_gallery_picker);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
                    }

                    TextView cameraTv = dialog.findViewById(R.id.cameraTv);
                    TextView galleryTv = dialog.findViewById(R.id.galleryTv);

                    cameraTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            openCamera(pos);
                        }
                    });

                    galleryTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            openExplorer(pos);
                        }
                    });

                    if (!EditFeedImage.this.isFinishing()) {
                        dialog.show();
                    }
                }
            }
        }
    }

    /**
     * Removes the attachment at the given adapter position. With more than 10 entries the whole
     * grid is redrawn after removal. Otherwise the removal is announced first and the list changed
     * straight after, on the same call.
     */
    @Override
    public void onDeleteClicked(int position) {
        if (position > -1) {
            if (list.size() > 10) {
                list.remove(position);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRemoved(position);
                list.remove(position);
            }
        }
    }

    /**
     * Copies the content at the URI into a cache file named after its display name and reads it
     * back as bytes. Files over 5 MB are rejected with a toast. PNG and JPEG files are rotated,
     * scaled, recompressed at quality 60 and encoded without line wrapping. Any other extension
     * keeps the raw bytes encoded with DEFAULT flags. The result is inserted at
     * RC_READ_EXTERNAL_STORAGE, which must lie between 0 and list.size().
     */
    public void addImageToList(Uri selectedImageUri) {
        try {

            Cursor returnCursor =
                    getContentResolver().query(selectedImageUri, null, null, null, null);
            Objects.requireNonNull(returnCursor).moveToFirst();
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // SIZE is read with getInt, so the reported size is limited to int range. A missing or
            // zero size falls back to an 8192-byte buffer below.
            long size = returnCursor.getInt(sizeIndex);
            String fileName = returnCursor.getString(nameIndex);
            // The extension keeps its dot and original case, for example "photo.JPG" gives ".JPG".
            // A name with no dot gives an empty extension.
            String ext = fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".")) : "";

            File cacheDir = getCacheDir();
            // getName keeps only the last path segment, so "a/b.png" becomes "b.png". The
            // canonical-path check then requires the file to sit directly inside the cache
            // directory. A display name of ".." resolves to the cache's parent and is rejected
            // with an IOException after the cursor is closed.
            File file = new File(cacheDir, new File(fileName).getName());
            if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                returnCursor.close();
                throw new IOException("Invalid file name: " + fileName);
            }

            InputStream inputStream = getContentResolver().openInputStream(selectedImageUri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read;

            final byte[] buffers = new byte[size > 0 ? (int) size : 8192];
            // Copies in chunks until read returns 0 or -1.
            while ((read = inputStream.read(buffers)) > 0) {
                outputStream.write(buffers, 0, read);
            }
            inputStream.close();
            outputStream.close();

            String path = file.getAbsolutePath();



            File file2 = new File(path);
            FileInputStream fi = new FileInputStream(file2);

            // Reads the whole copy with a single read call, and read2, the number of bytes
            // actually read, bounds the Base64 encoding.
            byte[] buffer = new byte[(int) file2.length()];
            int read2 = fi.read(buffer);
            String encodedString = Base64.encodeToString(buffer, 0, read2, Base64.DEFAULT);

            Log.e(TAG, "fileName = " + fileName);
            Log.e(TAG, "ext = " + ext);
            // 5242880 is 5 × 1024 × 1024. The limit is checked on the copied file, and an
            // oversized file is not added but is still deleted below.
            if (file2.length() > 5242880) {//file size greater than 5 MB
                Toast.makeText(EditFeedImage.this, "File size should be below 5 mb!", Toast.LENGTH_SHORT).show();

            } else {//file size less than 5 MB

                if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {

                    // Rotation runs before the size check, so a 90 or 270 degree EXIF turn swaps
                    // width and height and changes which scaling branch applies.
                    Bitmap rotatedBitmap = getRotationFixed(path);
                    if (rotatedBitmap == null)
                        throw new IOException("Cannot decode image: " + path);

                    final int width = rotatedBitmap.getWidth();
                    final int height = rotatedBitmap.getHeight();
                    int finalWidth = width;
                    int finalHeight = height;

                    // Portrait images wider than the portrait threshold T get width T and height
                    // h·T/w in integer division. For example, 3000×4000 becomes T × (4000·T/3000).
                    // Square images are always set to T×T, even when smaller. Landscape images are
                    // capped in the same way by the landscape threshold.
                    if (width < height) {
                        if (width > Constants.resolutionThresholdPortrait) {
                            finalWidth = Constants.resolutionThresholdPortrait;
                            finalHeight = (rotatedBitmap.getHeight() * Constants.resolutionThresholdPortrait) / rotatedBitmap.getWidth();
                        }
                    } else if (width == height) {
                        finalWidth = Constants.resolutionThresholdPortrait;
                        finalHeight = Constants.resolutionThresholdPortrait;
                    } else {
                        if (width > Constants.resolutionThresholdLandscape) {
                            finalWidth = Constants.resolutionThresholdLandscape;
                            finalHeight = (rotatedBitmap.getHeight() * Constants.resolutionThresholdLandscape) / rotatedBitmap.getWidth();
                        }
                    }
                    // Runs even when the size is unchanged. Filtering is off, so scaling picks
                    // nearest pixels.
                    rotatedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, finalWidth, finalHeight, false);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG output is lossless, so Android ignores the quality value 60 for it. Only
                    // the JPEG branch is actually affected by it.
                    if (ext.equalsIgnoreCase(".png"))
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
                    if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg"))
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

                    byte[] b = baos.toByteArray();
                    encodedString = Base64.encodeToString(b, Base64.NO_WRAP);
                    AttachmentModel model = new AttachmentModel();
                    // Safe to cut at the last dot here, because the extension matched one of the
                    // dotted image types.
                    model.setName(fileName.substring(0, fileName.lastIndexOf(".")));
                    model.setExtension(ext);
                    model.setEncodedString(encodedString);
                    list.add(RC_READ_EXTERNAL_STORAGE, model);
                    adapter.notifyDataSetChanged();
                } else {
                    AttachmentModel model = new AttachmentModel();
                    // Strips the extension by length, which also works when the extension is empty
                    // and the whole name is kept.
                    model.setName(fileName.substring(0, fileName.length() - ext.length()));
                    model.setExtension(ext);
                    model.setEncodedString(encodedString);
                    list.add(RC_READ_EXTERNAL_STORAGE, model);
                    adapter.notifyDataSetChanged();
                }
            }

            fi.close();
            returnCursor.close();

            // The cache copy is removed once it has been encoded or rejected for size.
            if (file2.delete()) {
                Log.e(TAG, "File deleted successfully.");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
        }
    }


    /**
     * Decodes the full file and applies the EXIF orientation as a 90, 180 or 270 degree rotation.
     * Any other orientation value, including mirrored ones, goes through a 0 degree copy. If EXIF
     * cannot be read, the decoded bitmap is returned unrotated, and an undecodable file returns
     * null.
     */
    private Bitmap getRotationFixed(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
            return null;
        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    bitmap = rotateImage(bitmap, 0);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getRotationFixed: ", e);
        }
        return bitmap;
    }

    /**
     * Rotates the whole bitmap about its origin through a matrix with filtering on. For 90 and 270
     * degrees the result has width and height swapped.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
