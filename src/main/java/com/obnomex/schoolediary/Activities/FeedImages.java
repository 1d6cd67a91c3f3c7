/*
 * Pages through a feed item's documents full screen, one viewer fragment per document, and offers
 * download and share for the page in view. The "model" extra supplies the documents and "pos" the
 * starting page. Sharing first checks the storage permission, using the page index as the request
 * code so the result handler can resume with that page. It then loads the image with Picasso,
 * writes it as a JPEG under the app's external files directory and hands a FileProvider URI to a
 * chooser. The shareTarget field links these steps across the asynchronous load.
 */
package com.obnomex.schoolediary.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Fragments.FeedsImageViewerFrag;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.FeedsModel;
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

public class FeedImages extends AppCompatActivity {

    private static final String TAG = "FeedImages";
    /**
     * Starts at 1001 but is overwritten with the page index on each permission request, and
     * onRequestPermissionsResult compares against that stored index.
     */
    private int RC_WRITE_EXTERNAL_STORAGE_PERMISSION = 1001;
    private final int RC_SHARE = 2002;
    private FeedsModel model;
    private final List<FeedsModel.FeedDocument> list = new ArrayList<>();
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the target until the
     * load finishes.
     */
    private Target shareTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_images);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        model = (FeedsModel) getIntent().getSerializableExtra("model");
        final ViewPager vp = findViewById(R.id.vp);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), 1);
        // Cleared first so the pages match the model's documents exactly.
        list.clear();
        list.addAll(model.getDocuments());
        // Each document goes to its own fragment as the "model" argument, in list order, so a page
        // index equals a list index.
        for (int i = 0, listSize = list.size(); i < listSize; i++) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", list.get(i));

            Fragment fragment = new FeedsImageViewerFrag();
            fragment.setArguments(bundle);

            adapter.addFragments(fragment, "");
        }
        vp.setAdapter(adapter);
        // Opens on the "pos" extra, or on page 0 when it is absent.
        vp.setCurrentItem(getIntent().getIntExtra("pos", 0));
        // Keeps up to five pages on each side of the current one alive, so nearby pages are not
        // rebuilt while swiping.
        vp.setOffscreenPageLimit(5);

        final ImageView ivDownload = findViewById(R.id.ivDownload);
        final ImageView ivShare = findViewById(R.id.ivShare);
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the current page's document fields into an AttachmentModel for
                // Constants.downloadFile; the file URL fills both the encoded string and the URL.
                int pos = vp.getCurrentItem();
                AttachmentModel attachment = new AttachmentModel();

                attachment.setEncodedString(list.get(pos).getFile_url());
                attachment.setName(list.get(pos).getFileName());
                attachment.setFileUrl(list.get(pos).getFile_url());
                attachment.setExtension(list.get(pos).getExt());
                Constants.downloadFile(FeedImages.this, attachment);
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSingleImageFeed(vp.getCurrentItem());
            }
        });
    }

    private void shareSingleImageFeed(int pos) {
        // Without the write permission it requests it and returns; after a grant, the permission
        // callback calls this method again with the same index.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RC_WRITE_EXTERNAL_STORAGE_PERMISSION = pos;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pos);
            return;
        }
        // The image loads asynchronously; sharing continues in shareUris once the file is written.
        getSingleImageUriArray(pos);
    }

    /**
     * Sends the URIs with ACTION_SEND_MULTIPLE, using the same text as body and subject; read
     * access to every URI is granted to every activity matching the intent, because a receiving
     * app needs that grant to open content URIs from this app's FileProvider.
     */
    private void shareUris(ArrayList<Uri> uris) {
        String text = "Sharing From " + getString(R.string.app_name) + " Android App!";

        final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // When no activity matches, a toast is shown instead of a chooser.
        ComponentName resolveActivity = shareIntent.resolveActivity(getPackageManager());
        if (resolveActivity != null) {
            List<ResolveInfo> resolvedInfoActivities = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (int i = 0; i < uris.size(); i++) {
                for (ResolveInfo ri : resolvedInfoActivities) {
                    grantUriPermission(ri.activityInfo.packageName, uris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            startActivityForResult(Intent.createChooser(shareIntent, null), RC_SHARE);
        } else {
            Toast.makeText(this, "Unable to share.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog, then loads the page's image into shareTarget; the returned list is
     * filled inside the load callback, which may run after this method returns, so sharing goes
     * through the shareUris call made from that callback.
     */
    private ArrayList<Uri> getSingleImageUriArray(final int x) {
        final Dialog dialog = Constants.getProgressDialog(this, "");
        if (!isFinishing()) dialog.show();

        final ArrayList<Uri> uris = new ArrayList<>();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Files go in a "shared" folder inside the app's external files directory,
                        // created on first use.
                        File dirFile = new File(getExternalFilesDir(null) + File.separator + "shared");
                        String fileName = list.get(x).getFileName();

                        if (!dirFile.exists())
                            if (dirFile.mkdirs())
                                Log.e(TAG, "saveFile: Directory created => " + dirFile.getAbsolutePath());

                        try {
                            File imageFile = new File(dirFile, fileName);
                            // Compares canonical paths, so a name such as "../x.jpg" that resolves
                            // outside the folder is rejected before anything is written.
                            if (!imageFile.getCanonicalPath().startsWith(dirFile.getCanonicalPath() + File.separator))
                                throw new IOException("Invalid file name: " + fileName);
                            // The FileProvider authority used here and below is the package name.
                            Log.e(TAG, "onBitmapLoaded: created created file uri = " + FileProvider.getUriForFile(FeedImages.this, getPackageName(), imageFile));
                            // createNewFile() returns false when the file already exists. An
                            // existing file with the same name is then overwritten with this image.
                            if (imageFile.createNewFile() || imageFile.exists()) {
                                FileOutputStream s = new FileOutputStream(imageFile);
                                try {
                                    // The bitmap is compressed to JPEG at quality 100 in memory
                                    // and then written in one call; the finally block closes the
                                    // file even if the write throws.
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    s.write(stream.toByteArray());
                                    s.flush();
                                } finally {
                                    s.close();
                                }
                            }
                            // Added only after the write; an IOException above skips it, leaving
                            // the list empty so no share is started.
                            uris.add(FileProvider.getUriForFile(FeedImages.this, getPackageName(), imageFile));
                            Log.e(TAG, "onBitmapLoaded:  file uri after = " + uris.get(0));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onBitmapLoaded: ", e);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onBitmapLoaded: ", e);
                        }
                        // The progress dialog is closed whether or not the file was written.
                        dialog.dismiss();
                        if (!uris.isEmpty()) shareUris(uris);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // A failed load only closes the dialog; nothing is shared and no message
                        // is shown.
                        dialog.dismiss();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // Loads from the page's file URL into the target held by the field.
                Picasso.get().load(list.get(x).getFile_url()).into(shareTarget);
            }
        });
        return uris;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches only the last page index requested; a grant restarts sharing for that page, and
        // a denial does nothing.
        if (requestCode == RC_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareSingleImageFeed(RC_WRITE_EXTERNAL_STORAGE_PERMISSION);
            }
        }
    }
}
