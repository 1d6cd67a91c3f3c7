/*
 * Shows a homework entry's attached images in a swipeable pager and lets the user download or
 * share the page on screen. onCreate reads the serialized homework model from the intent, builds
 * one viewer fragment per document and opens at the "pos" extra. Download and share both check the
 * storage permission first; if it is missing they request it, and onRequestPermissionsResult
 * starts the action again. Sharing loads the image with Picasso into a Target kept in a field,
 * writes it as a JPEG under the app's external files "shared" folder, and passes its FileProvider
 * URI to a send chooser.
 */
package com.obnomex.schoolediary.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Fragments.HomeworkImageViewerFrag;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomeworkImages extends AppCompatActivity {
    private final static String TAG="HomeworkImages";
    /**
     * Starts at 1001 but is overwritten with the page index each time sharing asks for permission,
     * so onRequestPermissionsResult can match the request and knows which page to share.
     */
    private int RC_WRITE_EXTERNAL_STORAGE_PERMISSION = 1001;
    private final int RC_DOWNLOAD = 110;
    private HomeWorkWithImageModel model;
    private final int RC_SHARE = 2002;
    private ViewPager vp;
    /**
     * Kept in a field because Picasso holds a Target only weakly; a local Target could be
     * collected before the bitmap arrives and no callback would run.
     */
    private Target shareTarget;

    /**
     * Documents in pager order: page i shows list item i, so share and download index this list
     * with the pager position.
     */
    private final List<HomeWorkWithImageModel.Document> list = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_images);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The caller must put a HomeWorkWithImageModel under "model"; its documents become the
        // pages.
        model = (HomeWorkWithImageModel) getIntent().getSerializableExtra("model");
        vp = findViewById(R.id.vp);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), 1);
        list.clear();
        list.addAll(model.getDocuments());
        // One fragment per document, each receiving its Document under "model", added in list
        // order to keep pages aligned with the list.
        for (int i = 0; i < list.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", list.get(i));
            Fragment fragment = new HomeworkImageViewerFrag();
            fragment.setArguments(bundle);
            adapter.addFragments(fragment, "");
        }

        vp.setAdapter(adapter);
        // "pos" picks the starting page and defaults to the first.
        vp.setCurrentItem(getIntent().getIntExtra("pos", 0));
        // Keeps up to five pages on each side alive, so swiping back does not rebuild their
        // fragments.
        vp.setOffscreenPageLimit(5);
        ImageView imageViewDown = findViewById(R.id.ivDownload);
        ImageView imageViewShare = findViewById(R.id.ivShare);
        imageViewDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadCurrentFile(getCurrentAttachmentModel());
            }
        });
        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSingleImageFeed(vp.getCurrentItem());
            }
        });
    }

    /**
     * Builds a new AttachmentModel from the current page's document, filling both the encoded
     * string and the file URL with the document's file URL.
     */
    private AttachmentModel getCurrentAttachmentModel() {
        int position = vp.getCurrentItem();
        AttachmentModel attachmentModel = new AttachmentModel();
        attachmentModel.setEncodedString(list.get(position).getFile_url());
        attachmentModel.setName(list.get(position).getOname());
        attachmentModel.setFileUrl(list.get(position).getFile_url());
        attachmentModel.setExtension(list.get(position).getExt());
        return attachmentModel;
    }

    private void downloadCurrentFile(AttachmentModel attachmentModel) {
        // Without storage permission this only requests it under RC_DOWNLOAD; the download is
        // retried on grant, for whichever page is current at that moment.
        if (ContextCompat.checkSelfPermission(HomeworkImages.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_DOWNLOAD);
        else
            Constants.downloadFile(HomeworkImages.this, attachmentModel);
    }

    private void shareSingleImageFeed(int position) {
        if (ContextCompat.checkSelfPermission(HomeworkImages.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // the page position doubles as the permission request code
            RC_WRITE_EXTERNAL_STORAGE_PERMISSION = position;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, position);
        } else {
            // The returned list is ignored here: it is still empty and is filled later in the
            // Picasso callback, which starts the share itself.
            getSingleImageUriArray(position);
        }
    }

    /**
     * Sends every URI in one ACTION_SEND_MULTIPLE chooser, using the same title as both subject
     * and text.
     */
    private void shareImageUris(ArrayList<Uri> imageList) {
        {
            String title = "Sharing From " + getString(R.string.app_name) + " Android App!";
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList);
            
            // A null result means no installed app accepts image sends, so only a toast is shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // FileProvider URIs are not readable by other apps, so read access is granted per
                // URI to each matching app; one image and three apps give three grants.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (int j = 0; j < imageList.size(); j++) {
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, imageList.get(j), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                startActivityForResult(Intent.createChooser(intent, null), RC_SHARE);
            } else
                Toast.makeText(HomeworkImages.this, "Unable to share.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns at once with an empty list; the list is filled only when Picasso delivers the
     * bitmap. The progress dialog is shown unless the activity is finishing and is dismissed in
     * both the success and failure callbacks.
     */
    private ArrayList<Uri> getSingleImageUriArray(int position) {
        final Dialog progressDialog = Constants.getProgressDialog(HomeworkImages.this, "");
        if (!isFinishing()) progressDialog.show();
        final ArrayList<Uri> imagesUris = new ArrayList<>();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // FileProvider is looked up with the package name as its authority, so
                        // this folder must be one that provider can serve.
                        File myDir = new File(getExternalFilesDir(null) + File.separator + "shared");
                        // The document's original name becomes the file name, so sharing the same
                        // image again reuses the same file.
                        String fname = list.get(position).getOname();
                        if (!myDir.exists()) {
                            if (myDir.mkdirs()) {
                                Log.e(TAG, "onBitmapLoaded: Directory created successfully.");
                            }
                        }
                        try {
                            File file = new File(myDir, fname);
                            // Rejects names that resolve outside the folder: "../x.jpg"
                            // canonicalizes to the parent directory, fails the prefix test, and
                            // the caught IOException leaves no URI, so the user sees "Unable to
                            // share.". The trailing separator stops a sibling such as "shared2"
                            // from passing.
                            if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
                                throw new IOException("Invalid file name: " + fname);
                            }
                            Log.e(TAG, "onBitmapLoaded: created created file uri = " + FileProvider.getUriForFile(HomeworkImages.this, getPackageName(), file));
                            // createNewFile returns false when the file already exists. That file
                            // is then overwritten with this image, and its URI is still added.
                            if (file.createNewFile() || file.exists()) {
                                FileOutputStream os = new FileOutputStream(file);
                                try {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // Always re-encodes as JPEG at quality 100, whatever the
                                    // original extension was.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    byte[] byteArray = stream.toByteArray();
                                    os.write(byteArray);
                                    os.flush();
                                } finally {
                                    os.close();
                                }
                            }
                            imagesUris.add(FileProvider.getUriForFile(HomeworkImages.this, getPackageName(), file));
                            // Only one URI is ever added, so index 0 is the file just written.
                            Log.e(TAG, "onBitmapLoaded:  file uri after = " + imagesUris.get(0));

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onBitmapLoaded: ", e);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onBitmapLoaded: ", e);
                        }
                        // Any caught I/O error leaves the list empty, which ends in the "Unable to
                        // share." toast instead of the chooser.
                        progressDialog.dismiss();
                        if (!imagesUris.isEmpty()) shareImageUris(imagesUris);
                        else Toast.makeText(HomeworkImages.this, "Unable to share.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        progressDialog.dismiss();
                        Toast.makeText(HomeworkImages.this, "Unable to share.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // Picasso delivers onBitmapLoaded or onBitmapFailed on the main thread, where the
                // dialog and toasts are handled.
                Picasso.get().load(list.get(position).getFile_url()).into(shareTarget);
            }
        });
        return imagesUris;
    }

    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The share request code is the page index, so a grant for that code shares that page; for
        // example, a request from page 3 returns code 3.
        if (requestCode == RC_WRITE_EXTERNAL_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareSingleImageFeed(RC_WRITE_EXTERNAL_STORAGE_PERMISSION);
        }
        // Checked separately from the share branch, so a grant under RC_DOWNLOAD reruns the
        // download for the current page.
        if (requestCode == RC_DOWNLOAD && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadCurrentFile(getCurrentAttachmentModel());
        }
    }
}
