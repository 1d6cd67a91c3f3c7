/*
 * Lets a staff user compose an image feed post: pick target classes, attach up to ten images from
 * the camera or the gallery, enter a title, description and comment flag, then send it all to the
 * backend. On view creation the fragment seeds the attachment grid with one empty placeholder and
 * fetches the classes the teacher may post to. A plus tap opens a camera/gallery chooser, goes
 * through a permission request if needed, and the picked content is copied to the cache, rotated,
 * scaled, compressed and Base64-encoded into an AttachmentModel inserted at the tapped position.
 * The field RC_READ_EXTERNAL_STORAGE carries that tapped position across the permission and
 * activity callbacks. Submit validates the form, serializes the classes and every attachment but
 * the trailing placeholder into one JSON POST, and on success clears the form and asks the host
 * activity to go back.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;
import com.obnomex.schoolediary.Activities.SelectClasses;
import com.obnomex.schoolediary.Adapters.AddFeedImagesRvAdaper;
import com.obnomex.schoolediary.Interfaces.AddFeedEventHelper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFeedImages extends Fragment implements AddFeedImagesRvAdaper.OnItemClickedHelper {
    private final String TAG = "AddFeedPhoto";
    private RecyclerView rv;
    private AddFeedImagesRvAdaper adapter;
    /**
     * Attachments shown in the grid; the last entry is always an empty AttachmentModel acting as
     * the add tile, so the real image count is size() - 1.
     */
    private final List<AttachmentModel> list = new ArrayList<>();
    private AddFeedEventHelper helper;
    private Uri photoUri;
    private TextView classesTv;
    private Button addClassesBtn;
    private CheckBox allowCommentsCb;
    private Button submitBtn;
    /**
     * Holds the grid position of the tapped plus tile; it is also passed as the gallery request
     * code and permission request code, and addImageToList inserts new attachments at this index.
     */
    private int RC_READ_EXTERNAL_STORAGE = 0;
    private EditText titleEt, descEt;
    /**
     * Gson maps the JSON key "class" to className when this model is deserialized.
     */
    public static class ClassModel implements Serializable{
        @SerializedName("class")
        private String className = "";

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }
    }

    private String currentPhotoPath;
    private final List<SelectItemsModel> classList = new ArrayList<>();
    private AsyncCall classListCall, submitCall;
    private Dialog classListDialog;
    private Dialog submitDialog;
    private Context ctx;
    /**
     * Classes chosen in SelectClasses; replaced wholesale on each result and sent as
     * "selectedClass" on submit.
     */
    private final List<FeedsModel.ClassCode> selectedClassList = new ArrayList<>();
    private final int RC_ADD_CLASS = 111;

    public AddFeedImages() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reseeds the single placeholder each time the view is created, so a recreated view starts
        // with an empty grid.
        list.clear();
        for (int i = 0; i < 1; i++) {
            list.add(new AttachmentModel());
        }

        rv = view.findViewById(R.id.rv);
        classesTv = view.findViewById(R.id.classesTv);
        addClassesBtn = view.findViewById(R.id.addClassesBtn);
        allowCommentsCb = view.findViewById(R.id.cbAllowComments);
        submitBtn = view.findViewById(R.id.submitBtn);
        titleEt = view.findViewById(R.id.etImageTitle);
        descEt = view.findViewById(R.id.etDesc);

        rv.setAdapter(adapter = new AddFeedImagesRvAdaper(list, this));
        // ctx is already set here because onAttach runs before onViewCreated.
        rv.setLayoutManager(new GridLayoutManager(ctx, 3));

        // The class list is fetched on every view creation so that the picker in SelectClasses has
        // entries to offer.
        getClassDiaryClassList();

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
                // Passes both the available classes and the current selection, so the picker can
                // show what is already ticked; the chosen list comes back in onActivityResult
                // under "selectedList".
                startActivityForResult(new Intent(ctx, SelectClasses.class).putExtra("list", (Serializable) classList).putExtra("selectedList", (Serializable) selectedClassList), RC_ADD_CLASS);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The host activity must implement AddFeedEventHelper; the cast throws ClassCastException
        // otherwise, and helper is used later to navigate back after a successful post.
        helper = (AddFeedEventHelper) context;
    }


    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_feed_images, container, false);
    }

    /**
     * Builds the whole post as one JSON body and sends it with the auth and db tokens; a
     * still-running earlier submit is cancelled first so only the latest request reports back.
     */
    private void submit() {
        if (Constants.isOnline(ctx)) {
            if (submitCall != null && !submitCall.isCancelled())
                submitCall.cancel(true);


            JSONObject object = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < selectedClassList.size(); i++) {
                    JSONObject object1 = new JSONObject();
                    object1.put("class", selectedClassList.get(i).getClassName());
                    array.put(object1);
                }
                object.put("selectedClass", array);
                object.put("allSelectedStaff", 0);
                object.put("selectedStaff", new JSONArray());
                object.put("session_code", Constants.appData.getActiveSessionCode());
                object.put("type", "image");
                // Title and description are URL-encoded before going into the JSON, so spaces and
                // special characters reach the server in encoded form.
                object.put("name", URLEncoder.encode(titleEt.getText().toString().trim()));
                object.put("description", URLEncoder.encode(descEt.getText().toString().trim()));
                object.put("allow_comment", allowCommentsCb.isChecked() ? 1 : 0);
                object.put("feed_id", "");
                object.put("link_subject", "");
                object.put("link", "");
                object.put("is_draft", 0);
                object.put("feed_id", "");
                object.put("to_date", "");
                object.put("poll_time", "");
                object.put("poll_list", new JSONArray());

                // The last list item is the empty placeholder, not an image
                JSONArray array1 = new JSONArray();
                for (int i = 0; i < list.size() - 1; i++) {
                    JSONObject object1 = new JSONObject();
                    object1.put("ext", list.get(i).getExtension());
                    object1.put("file_name", list.get(i).getName());
                    object1.put("file", list.get(i).getEncodedString());
                    // Uses put(index, value), which for this loop yields the same order as
                    // appending since i starts at 0 and grows by one.
                    array1.put(i, object1);
                }
                object.put("file_list", array1);
                Log.e(TAG, "submit: image list size => "+array1.length() );

                Dialog dialog = submitDialog = Constants.getProgressDialog(ctx, "Please wait...");
                // The dialog is shown only while the activity is alive, since showing a dialog on
                // a finishing activity fails.
                if (getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
                submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        try {
                            JSONObject object1 = new JSONObject(response.getResponseBody());

                            // The server signals success with "error" equal to 0; any other value
                            // carries a message in "errmsg" that is shown to the user as is.
                            if (object1.getInt("error") == 0) {
                                Toast.makeText(ctx, R.string.feed_successfully_posted, Toast.LENGTH_LONG).show();
                                resetUi();
                                // Going back is delayed by 300 ms, giving the success toast and
                                // the reset form a moment on screen before the host navigates
                                // away.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        helper.goBack();
                                    }
                                }, 300);
                            } else {
                                String errMsg = object1.getString("errmsg");
                                Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                submitCall.execute(BackEnd.GET_ADD_FEED_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "submit: ", e);
                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks in order the class label, at least one real image (size 1 means only the placeholder)
     * and a non-blank title, stopping at the first failure with its own toast.
     */
    private boolean validate() {
        if (classesTv.getText().toString().isEmpty()) {
            Toast.makeText(ctx, R.string.selectClass, Toast.LENGTH_SHORT).show();
            return false;
        } else if (list.size() <= 1) {
            Toast.makeText(ctx, R.string.please_add_image, Toast.LENGTH_SHORT).show();
            return false;
        } else if (titleEt.getText().toString().trim().equals("")) {
            Toast.makeText(ctx, R.string.enter_a_title, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @SuppressLint("Range")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Replaces the selection with the returned list and joins names with ", "; cutting at the
        // last comma drops the trailing separator, so ["5A", "6B"] becomes "5A, 6B".
        if (requestCode == RC_ADD_CLASS && resultCode == Activity.RESULT_OK && data != null) {
            selectedClassList.clear();
            selectedClassList.addAll((List<FeedsModel.ClassCode>) data.getSerializableExtra("selectedList"));
            StringBuilder builder = new StringBuilder();
            for (FeedsModel.ClassCode classModel :
                    selectedClassList) {
                builder.append(classModel.getClassName()).append(", ");
            }
            classesTv.setText(builder.substring(0, builder.toString().lastIndexOf(",")));
        }

        // A short progress dialog covers the image decoding and compression below, which runs on
        // the main thread and can take a moment for large files.
        Dialog dialog = Constants.getProgressDialog(ctx, "");
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();


        // The photo is read back from photoUri because the result intent carries no image when
        // EXTRA_OUTPUT was set.
        if (requestCode == RC_CAMERA && resultCode == Activity.RESULT_OK) {
            addImageToList(photoUri);
        }
        // The gallery request code equals the tapped position stored in RC_READ_EXTERNAL_STORAGE,
        // so this branch matches whatever position openExplorer used.
        if (requestCode == RC_READ_EXTERNAL_STORAGE && resultCode == Activity.RESULT_OK && data != null) {
            // A single pick arrives in getData, while multi-selection with EXTRA_ALLOW_MULTIPLE
            // arrives in getClipData instead.
            if (data.getData() != null) {
                addImageToList(data.getData());
            } else if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                int count = clipData.getItemCount();

                // Counts existing images without the placeholder plus the new picks; with 7 images
                // (size 8) and 4 picks, 7 + 4 = 11 exceeds the cap of ten and the whole selection
                // is rejected.
                if ((list.size() - 1) + count > 10) {
                    Toast.makeText(ctx, R.string.max_10_images_allowed, Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) dialog.dismiss();
                    return;
                }

                // Each item is inserted at the same index, so going backwards keeps selection
                // order: picks A, B, C at position 0 insert C, then B before it, then A, giving A,
                // B, C.
                for (int i = count - 1; i > -1; i--) {
                    addImageToList(clipData.getItemAt(i).getUri());
                }
                adapter.notifyDataSetChanged();
            }
        }

        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Without read permission it records the position and asks for it, using the position as
     * request code so onRequestPermissionsResult can reopen the picker; otherwise it launches the
     * content picker for the listed image types.
     */
    private void openExplorer(int rc) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RC_READ_EXTERNAL_STORAGE = rc;
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, rc);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            // Add common parameters
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpg", "image/jpeg"});
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            RC_READ_EXTERNAL_STORAGE = rc;
            startActivityForResult(intent, rc);
        }
    }

    @Override
    public void onPlusClicked(int pos) {
        if (pos > -1) {
            if (list.size() < 11) {
                Dialog dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.dialog_camera_gallery_picker);
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
                TextView cameraTv = dialog.findViewById(R.id.cameraTv);
                TextView galleryTv = dialog.findViewById(R.id.galleryTv);

                cameraTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing()) dialog.dismiss();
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
                if (getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
            }
        }
    }

    /**
     * Needs write permission first, asked with RC_CAMERA_PERMISSION; the position is kept in
     * RC_READ_EXTERNAL_STORAGE so openCamera can be resumed with it after the grant.
     */
    private void openCamera(int pos) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RC_READ_EXTERNAL_STORAGE = pos;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Proceeds only if some app can handle the capture intent; otherwise the tap does
            // nothing.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photo = null;
                try {
                    photo = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photo != null) {
                    // The FileProvider authority here is the app's package name, so the provider
                    // declared in the manifest must use that authority for this call to succeed.
                    photoUri = FileProvider.getUriForFile(ctx, getActivity().getPackageName(), photo);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    ctx.grantUriPermission(ctx.getPackageName(), photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    RC_READ_EXTERNAL_STORAGE = pos;
                    // The camera writes the full image into photoUri, which onActivityResult reads
                    // back under RC_CAMERA.
                    startActivityForResult(intent, RC_CAMERA);
                }
            }
        }
    }

    /**
     * Creates a uniquely named temporary JPEG in the app's external Pictures directory;
     * createTempFile appends random digits, so two shots in the same second still get distinct
     * files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each branch resumes the action that asked for the permission, reusing the stored
        // position; a denial leaves the user where they were.
        if (requestCode == RC_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openExplorer(RC_READ_EXTERNAL_STORAGE);
        }
        if (requestCode == RC_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera(RC_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Fixed request codes for the camera capture and its permission; gallery requests instead use
     * the tapped position as their code.
     */
    private final int RC_CAMERA = 100, RC_CAMERA_PERMISSION = 201;



    @Override
    public void onDeleteClicked(int pos) {
        if (pos > -1) {
            if (list.size() > 10) {
                list.remove(pos);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRemoved(pos);
                list.remove(pos);
            }
        }
    }

    /**
     * Asks the backend for the classes linked to the current staff member and session, filling
     * classList for the SelectClasses picker.
     */
    private void getClassDiaryClassList() {
        try {
            JSONObject object = new JSONObject();
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("tid", Constants.appData.getStaffId());
            Log.e(TAG, "cdClassList: " + object.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
            if (classListCall != null && !classListCall.isCancelled())
                classListCall.cancel(true);

            Dialog dialog = classListDialog = Constants.getProgressDialog(ctx, "");
            // Unlike other dialogs here, this check assumes getActivity() is non-null, which holds
            // while the view is being created.
            if (!getActivity().isFinishing()) dialog.show();
            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) dialog.dismiss();
                    if (response != null) {
                        try {
                            JSONObject object = new JSONObject(response.getResponseBody()).getJSONObject("response");
                            String role = object.getString("role");
                            JSONArray array_as_class_teacher = object.getJSONArray("as_class_teacher");
                            JSONArray array_as_subject_teacher = object.getJSONArray("as_subject_teacher");

                            // Role "ct" selects the class-teacher array; any other role uses the
                            // subject-teacher array, and only the chosen array's length drives the
                            // loop.
                            int count = role.equals("ct") ? array_as_class_teacher.length() : array_as_subject_teacher.length();
                            // Cleared only after both arrays parsed, so a malformed response
                            // leaves the previous list in place.
                            classList.clear();
                            for (int i = 0; i < count; i++) {
                                SelectItemsModel model = new SelectItemsModel();
                                model.setName(role.equals("ct") ? array_as_class_teacher.getString(i) : array_as_subject_teacher.getString(i));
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
                    if (dialog != null) {
                        if (dialog.isShowing() && dialog != null) {
                            dialog.dismiss();
                        }
                    }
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

    /**
     * Restores the empty form after a post: one placeholder in the grid, comments off and blank
     * text fields; the class selection and label are kept.
     */
    private void resetUi() {
        list.clear();
        for (int i = 0; i < 1; i++) {
            list.add(new AttachmentModel());
        }
        adapter.notifyDataSetChanged();
        allowCommentsCb.setChecked(false);
        titleEt.setText(null);
        descEt.setText(null);
    }

    /**
     * Copies the content at uri into the cache under its display name, reads it back, and turns it
     * into an AttachmentModel inserted at RC_READ_EXTERNAL_STORAGE; images are rotated, scaled and
     * recompressed, other files are Base64-encoded as they are.
     */
    public void addImageToList(Uri uri) {
        Cursor returnCursor = ctx.getContentResolver().query(uri, null, null, null, null);

        if (returnCursor != null) {
            returnCursor.moveToFirst();
            int sizeIndex = returnCursor.getInt(returnCursor.getColumnIndex(OpenableColumns.SIZE));
            String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            // The extension keeps its dot and case, so "photo.JPG" gives ".JPG", and a name
            // without a dot gives "".
            String s = fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".")) : "";

            String fileNm = "";
            try {
                File cacheDir = ctx.getCacheDir();
                File file = new File(cacheDir, fileName);
                // Rejects display names that would resolve outside the cache directory, such as
                // one starting with "../"; the IOException lands in the catch below and nothing is
                // added.
                if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
                FileOutputStream outputStream = new FileOutputStream(file);
                int read = 0;
                // The buffer is sized from the provider's reported SIZE column, or a fixed chunk
                // when that is unknown. The copy loop stops on the first read that returns zero or less.
                int maxBufferSize = sizeIndex > 0 ? sizeIndex : 8192;
                byte[] buffers = new byte[maxBufferSize];
                while ((read = inputStream.read(buffers)) > 0) {
                    outputStream.write(buffers, 0, read);
                }
                inputStream.close();
                outputStream.close();


                fileNm = file.getAbsolutePath();
                File fl = new File(fileNm);
                FileInputStream fin = new FileInputStream(fl);
                // Reads the cache copy back in one buffer sized to the file length, giving the
                // Base64 text used for non-image files.
                byte[] buffer = new byte[(int) fl.length()];

                int bytesRead = fin.read(buffer);
                String encodedString = Base64.encodeToString(buffer, 0, bytesRead, Base64.DEFAULT);

                Log.e(TAG, "fileName = " + fileName);
                Log.e(TAG, "ext = " + s);

                // The limit is 5 MiB (5 x 1024 x 1024 bytes), checked on the copied file, so
                // oversized picks are dropped and their cache copy deleted.
                if (fl.length() > 5242880L) {
                    Toast.makeText(ctx, "File size should be below 5 mb!", Toast.LENGTH_SHORT).show();
                    fin.close();
                    returnCursor.close();
                    file.delete();
                    return;
                } else {
                    // Only these three extensions, in any case, go through decoding and resizing;
                    // any other extension keeps the raw encoding from above.
                    if (s.equalsIgnoreCase(".png") || s.equalsIgnoreCase(".jpg") || s.equalsIgnoreCase(".jpeg")) {
                        Bitmap bmp = getRotationFixed(fileNm);
                        if (bmp == null)
                            throw new IOException("Cannot decode image: " + fileNm);
                        int imgWidth = bmp.getWidth();
                        int imgHeight = bmp.getHeight();
                        // Width is capped and height scaled by the same ratio with integer
                        // division; with a threshold of 1000, a 3000 x 4000 portrait image becomes
                        // 1000 x 1333.
                        if (imgWidth < imgHeight) { //portrait
                            if (imgWidth > Constants.resolutionThresholdPortrait) {
                                imgWidth = Constants.resolutionThresholdPortrait;
                                imgHeight = (Constants.resolutionThresholdPortrait * bmp.getHeight()) / bmp.getWidth();
                            }
                        } else if (imgWidth == imgHeight) { //both same
                            imgWidth = Constants.resolutionThresholdPortrait;
                            imgHeight = Constants.resolutionThresholdPortrait;
                        } else { //landscape
                            if (imgWidth > Constants.resolutionThresholdLandscape) {
                                imgWidth = Constants.resolutionThresholdLandscape;
                                imgHeight = (Constants.resolutionThresholdLandscape * bmp.getHeight()) / bmp.getWidth();
                            }
                        }
                        // Filtering is off, so scaling uses nearest-neighbour sampling, which is
                        // quicker but rougher than filtered scaling.
                        bmp = Bitmap.createScaledBitmap(bmp, imgWidth, imgHeight, false);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        if (s.equalsIgnoreCase(".png")) {
                            // PNG is lossless, so the quality value has no effect for this format.
                            bmp.compress(Bitmap.CompressFormat.PNG, 60, baos); //60 is Quality of compression
                        }
                        if (s.equalsIgnoreCase(".jpg") || s.equalsIgnoreCase(".jpeg")) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos); //60 is Quality of compression
                        }
                        byte[] b = baos.toByteArray();
                        // The recompressed bytes replace the earlier encoding, and NO_WRAP keeps
                        // the Base64 on one line, unlike the DEFAULT encoding used for other
                        // files.
                        encodedString = Base64.encodeToString(b, Base64.NO_WRAP);

                        AttachmentModel attachmentModel = new AttachmentModel();
                        // The extension here is non-empty, so a dot exists and the name is
                        // everything before the last one.
                        attachmentModel.setName(fileName.substring(0, fileName.lastIndexOf(".")));
                        attachmentModel.setExtension(s);
                        attachmentModel.setEncodedString(encodedString);
                        list.add(RC_READ_EXTERNAL_STORAGE, attachmentModel);
                        adapter.notifyDataSetChanged();
                    } else {
                        AttachmentModel attachmentModel = new AttachmentModel();
                        // Strips the extension by length, which also works when s is empty and the
                        // whole name is kept.
                        attachmentModel.setName(fileName.substring(0, fileName.length() - s.length()));
                        attachmentModel.setExtension(s);
                        attachmentModel.setEncodedString(encodedString);
                        list.add(RC_READ_EXTERNAL_STORAGE, attachmentModel);
                        adapter.notifyDataSetChanged();
                    }
                    fin.close();
                }
                returnCursor.close();
                // The cache copy is removed once the image was added or attached. The
                // size-limit return does this cleanup itself.
                if (file.delete()) {
                    Log.e(TAG, "File deleted successfully.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
            }

        }
    }

    private Bitmap getRotationFixed(String imagePath) {
        // Returns null when the file cannot be decoded, which addImageToList turns into an
        // IOException so nothing is added.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null)
            return null;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            // Only the three pure rotation values are handled; flips, transposes and a missing tag
            // fall to the default case.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;
                default:
                    bitmap = rotateImage(bitmap, 0);
            }
        } catch (IOException e) {
            // If EXIF cannot be read, the decoded but unrotated bitmap is still returned.
            e.printStackTrace();
            Log.e(TAG, "getRotationFixed: ", e);
        }
        return bitmap;
    }

    /**
     * Builds a new bitmap rotated about its origin; for 90 and 270 degrees the width and height
     * swap, and filtering smooths the resampled pixels.
     */
    private Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        return rotatedImg;
    }
}
