/*
 * Lets a fragment get a picture from the camera or the gallery and hands it back, as a Base64 JPEG
 * string plus the bitmap, through the CamHelper callback. selectImage shows a three-option dialog
 * and stores the choice in userChoosenTask. If Utility.checkPermission passes, it starts an intent
 * through the fragment, so the result arrives in that fragment's onActivityResult. The fragment
 * must forward that result to getOnActivityResult, which routes it by request code to the gallery
 * or capture handler. If the check fails, onRequestPermissionsResult replays the stored choice
 * once the storage request is granted.
 */
package com.obnomex.schoolediary.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Cam extends Activity {
    public static Uri photoUri;
    /**
     * Request codes passed to startActivityForResult; getOnActivityResult compares the returned
     * code against them to pick the handler.
     */
    int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    ImageView view;
    Context ctx;
    private CamHelper helper;
    /**
     * Last option picked in the dialog; while it is empty, a permission grant launches nothing.
     */
    String userChoosenTask = "";
    /**
     * Base64 text of the most recent image; stays "NA" until a gallery or camera result has been
     * processed.
     */
    String encodedImage = "NA";
    /**
     * Every intent starts from this fragment, so results come back to its onActivityResult rather
     * than to this object.
     */
    private Fragment frag;

    /**
     * Dialogs, content-resolver reads and the FileProvider call all go through ctx, and intents
     * start from frag.
     */
    public Cam(Context ctx, CamHelper helper, Fragment frag) {
        this.ctx = ctx;
        this.helper = helper;
        this.frag = frag;
    }


    ///start clicking picture and saving it
    public void selectImage() {
        // The click handler compares the chosen label against these exact strings, so renaming an
        // item here means changing those comparisons too.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The check runs on every click, Cancel included; when it returns false the choice
                // is only stored, and onRequestPermissionsResult launches it later.
                boolean result = Utility.checkPermission(ctx);
                if (items[which].equals("Take Photo")) {
                    userChoosenTask = "Take Photo";
                    if (result)
                        cameraIntent();
                }
                else if (items[which].equals("Choose from Library")) {
                    userChoosenTask = "Choose from Library";
                    if (result)
                        galleryIntent();
                }
                else if (items[which].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void cameraIntent() {
        // No output URI is attached, so the camera app returns only a small bitmap in the result's
        // "data" extra, which onCaptureImageResult reads.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        frag.startActivityForResult(takePictureIntent, REQUEST_CAMERA);

    }

    private File createPhotoFile() throws IOException {
        // The timestamp has one-second resolution; createTempFile adds its own generated digits,
        // so two photos taken in the same second still get distinct names.
        String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File storageDir = new File(root, "schoolEDiary");
        Log.e("TAG", "storageDir = " + storageDir);
        // mkdir creates only the last directory level; a failure is only logged, and
        // createTempFile then throws IOException for the missing directory.
        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                Log.e("TAG", "Could not make directory.");
            }
        }
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        frag.startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the storage request resumes the stored choice; other codes and denials are
            // ignored.
            case Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
        }
    }

    public void getOnActivityResult(int requestCode, int resultCode, Intent data, ImageView viewID) {
        // Results that are not RESULT_OK are dropped without calling the helper, so the caller
        // gets no callback for a cancelled pick or capture.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data, viewID);
            else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data, viewID);
            }
        }
    }

    /**
     * Re-encodes the image at uri as a JPEG at quality 60, at most 480 pixels wide, into a new
     * file under schoolEDiary. Returns a FileProvider content URI for that file, or null if the
     * bitmap is null or any IO step throws.
     */
    private Uri getUriForImage(Uri uri) {
        Bitmap bm = null;
        Uri uri2 = null;
        try {
            bm = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bm != null) {
                if (bm.getWidth() > 480) {
                    int newWidth = 480;
                    // Height keeps the aspect ratio: a 1920x1080 image becomes 480x270
                    // (1080*480/1920). Multiplying before dividing keeps integer division from
                    // rounding the ratio to zero.
                    int newHeight = (bm.getHeight() * newWidth) / bm.getWidth();
                    bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
                }
                bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                byte[] byteArray = baos.toByteArray();
                File imageFile = createPhotoFile();
                if (imageFile != null) {
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    fos.write(byteArray);
                    fos.flush();
                    fos.close();
                    Log.e("packageName", "" + ctx.getPackageName());
                    // The package name is used as the FileProvider authority.
                    uri2 = FileProvider.getUriForFile(ctx, ctx.getPackageName(), imageFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ioex", e.getLocalizedMessage());
        }
        return uri2;
    }

    /**
     * Opens the crop screen for uri with guidelines, a fixed 1:1 frame and a requested 240x240
     * output; the cropped result returns to frag's onActivityResult.
     */
    private void openCropper(Uri uri) {
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setMultiTouchEnabled(false)
                .setAutoZoomEnabled(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setShowCropOverlay(true)
                .setRequestedSize(240, 240)
                .setAspectRatio(1, 1)
                .start(ctx, frag);
    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data, ImageView viewID) {
        // A null data intent is ignored, and no callback is made.
        if (data != null) {
            Bitmap bm = null;
            try {
                bm = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), data.getData());
                if (bm != null) {
                    // Same 480-pixel width cap as getUriForImage; images that are 480 or narrower
                    // keep their size.
                    if (bm.getWidth() > 480) {
                        int newWidth = 480;
                        int newHeight = (bm.getHeight() * newWidth) / bm.getWidth();
                        bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
                    }
                }
                if (bm == null)
                    return;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality is 90 here, against 60 in getUriForImage. The log shows the compressed
                // length in whole kilobytes, e.g. 153600 bytes logs "150Kb".
                bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                Log.e("TAG", "new size = " + bytes.size() / 1024 + "Kb");

                byte[] byteArray = bytes.toByteArray();
                // NO_WRAP yields a single line without inserted newlines, so the string can go
                // into a JSON field as is.
                encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                Log.e("TAG", "encodedImage: " + encodedImage);
                helper.getImage(encodedImage, bm, viewID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void onCaptureImageResult(Intent data, ImageView viewID) {
        // The thumbnail is read from the "data" extra with no null check on data or its extras.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Rotation happens before compression, so the Base64 string, the bitmap passed to the
        // helper and the saved file all hold the rotated image.
        thumbnail = fixOrientation(thumbnail);

        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // Named by the current millisecond time in the external storage root; the file is written
        // only after the helper has been called, and write failures are only printed.
        File destination = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        byte[] byteArray = bytes.toByteArray();
        encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        Log.e("TAG", "encodedImage: " + encodedImage);
        helper.getImage(encodedImage, thumbnail, viewID);
        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the Base64 JPEG, the bitmap it was made from and the ImageView passed to
     * getOnActivityResult, so the caller can show or upload the image.
     */
    public interface CamHelper {
        void getImage(String encodedImage, Bitmap bitmap, ImageView viewID);
    }

    /**
     * Treats any bitmap wider than it is tall as landscape and turns it 90 degrees clockwise;
     * square and portrait bitmaps come back unchanged. For example, a 160x120 thumbnail becomes
     * 120x160.
     */
    public Bitmap fixOrientation(Bitmap mBitmap) {
        if (mBitmap.getWidth() > mBitmap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            Log.e("ori", "landscape");
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            return mBitmap;
        }
        return mBitmap;
    }

}
