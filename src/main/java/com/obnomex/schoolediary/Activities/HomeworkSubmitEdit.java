/*
 * Lets a student submit a homework answer or edit an earlier submission, made of a text
 * description and attached files shown in a three-column grid. The homework passed in the
 * launching intent picks the mode. When it carries a student homework id, the earlier submission
 * is fetched from the server and its fields and documents fill the screen. Picked files are copied
 * into the cache directory, checked against a 5 MB limit and Base64-encoded; PNG and JPEG images
 * are first rotated, scaled down and recompressed. Submission skips the grid list's trailing add
 * entry when it builds the POST body, and a success reply finishes the activity with RESULT_OK.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.AddHomeworkImagesRvAdaper;
import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.Models.HomeworkModel;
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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the grid adapter's plus and delete callbacks, which start the camera or gallery
 * flow or remove an entry from the shared list.
 */
public class HomeworkSubmitEdit extends AppCompatActivity implements AddHomeworkImagesRvAdaper.OnItemClickedHelper {


    private static final String TAG = "HomeworkSubmitEdit";
    /**
     * Backing list for the grid adapter, shared by reference, so every change here must be
     * followed by an adapter notify call. Its last entry is the add placeholder, and both loops in
     * submit stop one short of it.
     */
    private final List<HomeWorkWithImageModel.Document> list = new ArrayList<>();
    private EditText titleEt, descEt;
    private Button submitBtn;
    private RecyclerView rv;
    private AddHomeworkImagesRvAdaper adapter;
    /**
     * Despite its name this is not a fixed request code. It holds the grid position where the next
     * picked image is inserted. The gallery and permission flows also use that position as their
     * request code, so results are matched by comparing against this field.
     */
    private int RC_READ_EXTERNAL_STORAGE = 0;
    private final int RC_CAMERA = 100;
    private final int RC_CAMERA_PERMISSION = 201;
    /**
     * Set just before the camera is launched and read back in onActivityResult, because the camera
     * writes to this uri and returns no data of its own.
     */
    private Uri photoUri;
    private String currentPhotoPath;
    /**
     * Replaced in onCreate by the intent extra. An empty student homework id means the homework
     * has not been submitted yet.
     */
    private HomeworkModel homeworkModel = new HomeworkModel();
    /**
     * Starts blank and is replaced by the server's copy in getSingleHomeWork. In submit mode it
     * stays blank and only supplies the grid's documents.
     */
    private HomeWorkWithImageModel model = new HomeWorkWithImageModel();
    private TextView subject, teacherName, dateOfAssignment, dateOfSubmission, chapter, page, topic, description, teacherComment, studentDescription;
    private LinearLayout teacherCommentLayout;


    /**
     * Kept so a repeated request cancels the earlier one still running.
     */
    private AsyncCall singleHwCall, submitCall;

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED, unlike the
     * RESULT_OK sent after a successful submit.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_edit_homework);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The intent must carry a HomeworkModel under "model". A missing extra leaves null here,
        // and the student homework id check below would then throw.
        homeworkModel = (HomeworkModel) getIntent().getSerializableExtra("model");
        // These two lines fill the list before the adapter exists. The updateUI call further down
        // clears the list and fills it again from the model.
        list.addAll(model.getDocuments());
        list.add(new HomeWorkWithImageModel.Document());


        rv = findViewById(R.id.rv);
        submitBtn = findViewById(R.id.submitBtn);
        subject = findViewById(R.id.tvTitle);
        teacherName = findViewById(R.id.tvTeacher);
        dateOfAssignment = findViewById(R.id.tvDateOfAssignment);
        dateOfSubmission = findViewById(R.id.tvDateOfSubmission);
        chapter = findViewById(R.id.tvChapter);
        page = findViewById(R.id.tvPage);
        topic = findViewById(R.id.tvTopic);
        description = findViewById(R.id.tvDescription);
        teacherComment = findViewById(R.id.tvTeacherComment);
        teacherCommentLayout = findViewById(R.id.teacherCommentLL);
        descEt = findViewById(R.id.etDesc);


        // The adapter receives this activity as its click helper, which routes taps to
        // onPlusClicked and onDeleteClicked.
        rv.setAdapter(adapter = new AddHomeworkImagesRvAdaper(list, this));
        rv.setLayoutManager(new GridLayoutManager(this, 3));


        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The description is trimmed before the empty check, so a text of only spaces is
                // rejected.
                final String desc = descEt.getText().toString().trim();
                if (desc.isEmpty()) {
                    Toast.makeText(HomeworkSubmitEdit.this, R.string.description_cannot_be_empty, Toast.LENGTH_SHORT).show();
                    descEt.requestFocus();
                    return;
                }

                submit(desc);

            }
        });

        // Runs before the fetch so that submit mode shows the intent's data at once. In edit mode
        // it first shows the blank model, and the fetch callback calls it again with the real
        // data.
        updateUI();

        if (!homeworkModel.getStudent_homework_id().equals(""))
            getSingleHomeWork(homeworkModel.getStudent_homework_id());

    }

    /**
     * Fetches one earlier submission by its id and, on a reply whose "error" field is 0, replaces
     * model and redraws. A nonzero error or a failure only closes the progress dialog.
     */
    private void getSingleHomeWork(String student_homework_id) {
        if (!Constants.isOnline(this)) {
            Toast.makeText(this, R.string.no, Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancels a still running fetch so that two replies cannot race to overwrite model.
        if (null != singleHwCall && !singleHwCall.isCancelled())
            singleHwCall.cancel(true);

        try {
            JSONObject js = new JSONObject();
            js.put("stu_sub_hid", student_homework_id);


            // The dialog is shown only while the activity is alive, and both callbacks dismiss it
            // before anything else.
            final Dialog dialog = Constants.getProgressDialog(HomeworkSubmitEdit.this, "");
            if (!isFinishing()) {
                dialog.show();
            }
            singleHwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", js.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());
                        // getInt throws JSONException when "error" is missing; that case is logged
                        // below and leaves the screen unchanged.
                        int error = jsonObject.getInt("error");
                        if (error == 0) {
                            // The nested "response" object is mapped by Gson onto
                            // HomeWorkWithImageModel, so its keys must match that model's fields.
                            model = new Gson().fromJson(jsonObject.getJSONObject("response").toString(), HomeWorkWithImageModel.class);
                            updateUI();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess: ", e);
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            // Runs on the shared thread pool, so this fetch does not queue behind other
            // AsyncTasks.
            singleHwCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_STUDENT_HOMEWORK_WITH_IMAGE_URL());


        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getSingleHomeWork: ", e);
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Fills the text views from whichever model fits the mode, then rebuilds the grid list. That
     * list is the model's documents followed by model.getDocument() as the trailing add entry.
     */
    private void updateUI() {
        if (homeworkModel.getStudent_homework_id().equals("")) {  // Submit this home work
            subject.setText(homeworkModel.getSubject());
            teacherName.setText(homeworkModel.getGivenBy());
            dateOfAssignment.setText(homeworkModel.getAssignmentDate());
            dateOfSubmission.setText(homeworkModel.getSubmissionDate());
            description.setText(homeworkModel.getDescription());
            topic.setText(homeworkModel.getTopic());

            // A homework that has not been submitted has no teacher comment, so the block is
            // hidden.
            teacherCommentLayout.setVisibility(View.GONE);

        } else { // Edit submitted hw

            subject.setText(model.getHomework_subject());
            teacherName.setText(model.getTeacher_name());
            dateOfAssignment.setText(model.getSubmitted_date());
            dateOfSubmission.setText(model.getSubmitted_date());
            description.setText(model.getHomework_description());
            topic.setText(model.getHomework_topic());
            teacherComment.setText(model.getTeacher_comment());
            descEt.setText(model.getStudent_description());

            // A blank teacher comment hides the whole block rather than showing an empty label.
            if (model.getTeacher_comment().equalsIgnoreCase(""))
                teacherCommentLayout.setVisibility(View.GONE);
            else
                teacherCommentLayout.setVisibility(View.VISIBLE);

        }

        // Clearing first keeps a second call, such as the one after the fetch, from appending the
        // documents twice.
        list.clear();
        list.addAll(model.getDocuments());
        list.add(model.getDocument());

        adapter.notifyDataSetChanged();


    }

    /**
     * Opens the system content picker for images when read permission is held; otherwise it asks
     * for the permission. Either way pos is remembered as the insert position.
     */
    private void openExplorer(int pos) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RC_READ_EXTERNAL_STORAGE = pos;
            // pos is also the permission request code, so onRequestPermissionsResult can match it
            // against RC_READ_EXTERNAL_STORAGE and reopen the picker.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, pos);
        } else {
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            // Allowing several picks means the result can come back as ClipData instead of a
            // single uri; onActivityResult handles both forms.
            getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            String[] extraMimes = {"image/png", "image/jpg", "image/jpeg"};
            getIntent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimes);

            getIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            // Start the Intent
            RC_READ_EXTERNAL_STORAGE = pos;
            // The request code is the grid position, and onActivityResult recognises the result by
            // comparing it with RC_READ_EXTERNAL_STORAGE.
            startActivityForResult(getIntent, pos);

        }
    }

    /**
     * Launches the camera to write into a fresh file under the app's external pictures directory.
     * Without write permission it asks first, storing pos so the permission callback can call this
     * again.
     */
    private void openCamera(int pos) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RC_READ_EXTERNAL_STORAGE = pos;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CAMERA_PERMISSION);
        } else {


            // If no activity resolves the capture intent, nothing happens and the user gets no
            // message.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {

                    // The FileProvider authority is the package name, so the provider declared in
                    // the manifest must use that same authority.
                    photoUri = FileProvider.getUriForFile(this,
                            getPackageName(),
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    grantUriPermission(getPackageName(), photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Stores the insert position for addImageToList; the camera itself uses the
                    // fixed RC_CAMERA code.
                    RC_READ_EXTERNAL_STORAGE = pos;
                    startActivityForResult(takePictureIntent, RC_CAMERA);


                }
            }

        }
    }

    /**
     * Makes a uniquely named empty .jpg in the app's external pictures directory. The timestamp
     * prefix plus createTempFile's random part keeps two shots in the same second from clashing.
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

        // Stores the path of the newest file; the camera result itself is read through photoUri.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Gallery permission requests use the grid position as their code, so the check compares
        // with the stored position instead of a constant.
        if (requestCode == RC_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openExplorer(RC_READ_EXTERNAL_STORAGE);
        // Camera permission uses the fixed code 201, and the remembered position is passed back to
        // openCamera.
        if (requestCode == RC_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openCamera(RC_READ_EXTERNAL_STORAGE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result carries no data, so the image is read from the uri created before
        // launch.
        if (requestCode == RC_CAMERA && resultCode == RESULT_OK) {
            addImageToList(photoUri);
        }


        // A gallery result is recognised by the request code, which equals the stored grid
        // position.
        if (requestCode == RC_READ_EXTERNAL_STORAGE &&
                resultCode == RESULT_OK && data != null) {

            // For single image
            if (data.getData() != null) {
                Uri uri = data.getData();

                addImageToList(uri);
            }else if (data.getClipData()!=null){ // multiple image selected

                ClipData clipData = data.getClipData();

                // Get the count of images
                int count = clipData.getItemCount();

                // Example: two images plus the add entry give a size of 3, so picking 4 gives 3 -
                // 1 + 4 = 6 > 5 and the whole pick is rejected.
                if (list.size() - 1 + count > 5) { // -1 because we always have one addEmpty item in list
                    Toast.makeText(this, R.string.maximum_5_images_allowed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each uri is inserted at the same position, so walking backwards keeps the pick
                // order. Picks A, B, C are inserted as C, then B before it, then A before both,
                // giving A, B, C.
                for (int i = count - 1; i > -1; i--) {

                    Uri tempUri = clipData.getItemAt(i).getUri();

                    addImageToList(tempUri);


                }

                // addImageToList already notifies after each insert, so this last call only
                // refreshes the grid once more.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens a small chooser between camera and gallery for the tapped position. It does nothing
     * for a negative position or once the list holds more than five entries, that is five
     * documents plus the add entry.
     */
    @Override
    public void onPlusClicked(final int pos) {
        if (pos < 0)
            return;

        if (list.size() > 5) {
            return;
        }

        // The chooser is a plain Dialog with a transparent window background, so only the layout's
        // own shape shows.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_camera_gallery_picker);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

        TextView cameraTv = dialog.findViewById(R.id.cameraTv);
        TextView galleryTv = dialog.findViewById(R.id.galleryTv);

        cameraTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openCamera(pos);

            }
        });

        galleryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openExplorer(pos);
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Removes the entry at pos. With more than five entries the whole grid is redrawn; otherwise
     * the adapter gets a removal event for that one position.
     */
    @Override
    public void onDeleteClicked(final int pos) {
        if (pos < 0)
            return;

        if (list.size() > 5) {
            list.remove(pos);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRemoved(pos);
            list.remove(pos);
        }

    }

    /**
     * Copies a content uri into the cache directory, Base64-encodes it and inserts a Document at
     * the stored grid position. Files over 5 MB are refused with a toast. PNG and JPEG files are
     * rotated, scaled and recompressed, and other types are encoded byte for byte. Failures are
     * only logged.
     */
    public void addImageToList(Uri tempUri){

        try {

            // A null cursor, for example from a uri the resolver cannot query, makes moveToFirst
            // throw NullPointerException, which the last catch block logs.
            Cursor returnCursor = getContentResolver().query(tempUri, null, null, null, null);
            returnCursor.moveToFirst();
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            int size = returnCursor.getInt(sizeIndex);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String oriName = returnCursor.getString(nameIndex);
            // ext keeps the dot, so "page.jpg" gives ".jpg". A name without a dot gives "".
            String ext = oriName.lastIndexOf(".") > -1 ? oriName.substring(oriName.lastIndexOf(".")) : ""; // oriName is original name of file with extension

            InputStream inputStream = getContentResolver().openInputStream(tempUri);


            File cacheDir = getCacheDir();
            // getName drops any directory part of the display name. The canonical path check below
            // then refuses a name that would still resolve outside the cache directory.
            File outputFile = new File(cacheDir, new File(oriName).getName());
            // The separator is appended so that a sibling directory whose name starts with the
            // cache directory's name does not pass the prefix test.
            if (!outputFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                inputStream.close();
                throw new FileNotFoundException("Invalid file name: " + oriName);
            }

            FileOutputStream outputStream = new FileOutputStream(outputFile);




            int read;
            // The copy buffer is sized from the provider's reported SIZE column, or a fixed chunk
            // when that is unknown.
            byte[] buffers = new byte[size > 0 ? size : 8192];
            // The loop ends on -1 at end of stream. A read of 0 bytes would also end it, which a
            // blocking stream returns only for an empty buffer.
            while ((read = inputStream.read(buffers)) > 0) {
                outputStream.write(buffers, 0, read);
            }

            inputStream.close();
            outputStream.close();

            String path = outputFile.getAbsolutePath();
            File file = new File(path);
            FileInputStream imageInFile = new FileInputStream(file);
            // The copied file is read back whole so it can be encoded. For images this first
            // encoding is replaced later by the recompressed bytes.
            byte imageBytes[] = new byte[(int) file.length()];
            int len = imageInFile.read(imageBytes);
            // DEFAULT inserts line breaks into the Base64 text, while the image branch below uses
            // NO_WRAP. Files of other types are therefore sent with line breaks.
            String encodedImage = Base64.encodeToString(imageBytes, 0, len, Base64.DEFAULT);


            Log.e(TAG, "fileName = " + oriName);
            Log.e(TAG, "ext = " + ext);


            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, checked on the copied file, so the
            // copy is deleted before returning.
            if(file.length() > (5*1024*1024)){ // grater than 5 mb then

                Toast.makeText(this, "File size should be below 5 mb!", Toast.LENGTH_SHORT).show();
                imageInFile.close();
                returnCursor.close();
                file.delete();
                return;

            }else {

                // The format is chosen by the name's extension, case-insensitively, and not by the
                // file's content.
                if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")){

                    // Rotation comes before the orientation test, because a 90 or 270 degree turn
                    // swaps width and height.
                    Bitmap bitmap = getRotationFixed(path);
                    if (bitmap == null)
                        throw new IOException("Cannot decode image: " + path);





                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    // Portrait images are capped by width at the portrait threshold, with height
                    // scaled by integer division. Example: 2000 x 3000 becomes T x (T * 3000 /
                    // 2000) = T x 1.5T for threshold T. Images already narrow enough keep their
                    // size.
                    if(width<height){  // portrait
                        if (bitmap.getWidth() > Constants.resolutionThresholdPortrait) {
                            width = Constants.resolutionThresholdPortrait;
                            height = (Constants.resolutionThresholdPortrait * bitmap.getHeight()) / bitmap.getWidth();
                        }
                    }else if(width==height){ // Square
                        // Square images are always set to the portrait threshold on both sides, so
                        // a smaller square image is scaled up.
                        width = Constants.resolutionThresholdPortrait;
                        height = Constants.resolutionThresholdPortrait;
                    }else{ // Landscape
                        if (bitmap.getWidth() > Constants.resolutionThresholdLandscape) {
                            width = Constants.resolutionThresholdLandscape;
                            height = (Constants.resolutionThresholdLandscape * bitmap.getHeight()) / bitmap.getWidth();
                        }
                    }


                    // filter is false, so scaling uses nearest neighbour sampling.
                    bitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            width,
                            height,
                            false);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Only one of these two compress calls runs, because the extension check above
                    // lets only these three extensions in.
                    if (ext.equalsIgnoreCase(".png"))
                        bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
                    if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg"))
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

                    // NO_WRAP keeps the payload on one line for the JSON body.
                    encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                    HomeWorkWithImageModel.Document document = new HomeWorkWithImageModel.Document();
                    // This branch always has a dot in the name, since its extension matched, so
                    // the substring drops the extension: "page.JPG" gives oname "page" and ext
                    // ".JPG".
                    document.setOname(oriName.substring(0, oriName.lastIndexOf(".")));
                    document.setExt(ext);
                    document.setEncodedString(encodedImage);

                    // Inserting at the stored position, usually the add entry's index, places the
                    // new document just before that entry.
                    list.add(RC_READ_EXTERNAL_STORAGE, document);
                    adapter.notifyDataSetChanged();



                } else { // other file types, sent without scaling

                    HomeWorkWithImageModel.Document document = new HomeWorkWithImageModel.Document();
                    // Strips exactly the extension length, so a name without a dot keeps its full
                    // name with an empty ext.
                    document.setOname(oriName.substring(0, oriName.length() - ext.length()));
                    document.setExt(ext);
                    document.setEncodedString(encodedImage);

                    list.add(RC_READ_EXTERNAL_STORAGE, document);
                    adapter.notifyDataSetChanged();

                }

            }

            imageInFile.close();

            returnCursor.close();

            // Only the copied cache file is removed; the source behind the uri is left alone.
            boolean delete = file.delete();
            if (delete)
                Log.e(TAG, "File deleted successfully.");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
        }

    }

    /**
     * Builds the POST body from the active session, the homework id, the description and every
     * document except the trailing add entry, then sends it. Documents that came from the server
     * are encoded again first, so the body holds the full set of images.
     */
    private void submit(String desc) {

        if (!Constants.isOnline(this)) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        if (null != submitCall && !submitCall.isCancelled())
            submitCall.cancel(true);

        try {
            JSONObject js = new JSONObject();
            js.put("session_code", Constants.appData.getActiveSessionCode());
            js.put("hid", homeworkModel.getId());
            // The single-argument encode uses the platform default charset and turns spaces into
            // "+", so "my work" is sent as "my+work".
            js.put("description", URLEncoder.encode(desc));

            /*Before sending request prepare list*/
            for (int i = 0; i < list.size() - 1; i++) {

                // An image already on the server is downloaded and encoded again before the
                // request is built, so it goes out with its data.
                if (!list.get(i).getFile_url().isEmpty()) {

                    // JPEG compression is chosen for .jpg and .jpeg, and PNG for any other
                    // extension. If encoding fails the document keeps whatever encoded string it
                    // already had.
                    final String encodedString = Constants.loadBase64(list.get(i).getFile_url(), (list.get(i).getExt().equalsIgnoreCase(".jpeg") || list.get(i).getExt().equalsIgnoreCase(".jpg")) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
                    if (encodedString != null) {
                        list.get(i).setEncodedString(encodedString);
                    }
                }
            }


            // Indices match list positions 0 to size - 2, so the array order is the grid order.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size() - 1; i++) {
                JSONObject imageObject = new JSONObject();

                // Every dot is removed, so ".jpg" is sent as "jpg".
                imageObject.put("extension", list.get(i).getExt().replace(".", ""));
                imageObject.put("file", list.get(i).getEncodedString());
                jsonArray.put(i, imageObject);


            }

            js.put("image_files", jsonArray);


            final Dialog dialog = Constants.getProgressDialog(HomeworkSubmitEdit.this, "");
            if (!isFinishing()) {
                dialog.show();
            }
            // Success only counts when the body's "error" is 0; any other value just closes the
            // dialog and leaves the screen open.
            submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", js.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());
                        int error = jsonObject.getInt("error");
                        // An empty result intent tells the caller to refresh; nothing else is sent
                        // back.
                        if (error == 0) {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess: JSONException => ", e);
                        Toast.makeText(HomeworkSubmitEdit.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            submitCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SUBMIT_HOMEWORK_URL());


        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "submit: ", e);
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Decodes the file and turns it upright according to its EXIF orientation tag. It returns null
     * only when decoding fails. If the EXIF data cannot be read, the bitmap is returned as
     * decoded.
     */
    private Bitmap getRotationFixed(String path) {

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
            return null;


        ExifInterface ei = null;
        try {
            ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Only the three pure rotations are handled. Mirrored and undefined orientations fall
            // to the default branch.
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
                // A turn of 0 degrees still goes through createBitmap, so every path passes the
                // bitmap through the same call.
                default:
                    bitmap = rotateImage(bitmap, 0);
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getRotationFixed: ", e);
        }

        return bitmap;
    }

    /**
     * Rotates about the origin by angle degrees.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // filter is true, so turned pixels are smoothed; createBitmap shifts the result so it
        // starts at 0, 0.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
