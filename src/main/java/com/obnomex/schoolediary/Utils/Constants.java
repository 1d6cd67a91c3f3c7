package com.obnomex.schoolediary.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.obnomex.schoolediary.Models.AttachmentModel;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Constants {
    /**
     * Set once by ApplicationClass before any activity starts.
     */
    public static AppData appData;

    /**
     * The request code of the last storage or camera request; the forms set it before asking.
     */
    public static int RC_READ_EXTERNAL_STORAGE = 101;

    // Longest side, in pixels, that a picked image keeps before it is sent.
    public static int resolutionThresholdPortrait = 1080;
    public static int resolutionThresholdLandscape = 1920;

    /**
     * A progress dialog that the caller shows and dismisses.
     */
    public static Dialog getProgressDialog(Context ctx, String message) {
        Dialog dialog = new Dialog(ctx);
        LinearLayout layout = new LinearLayout(ctx);
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(ctx));
        if (message != null && !message.isEmpty()) {
            TextView tv = new TextView(ctx);
            tv.setText(message);
            tv.setPadding(pad, 0, 0, 0);
            layout.addView(tv);
        }
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        return dialog;
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void showKeyBoard(Context ctx, EditText et) {
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyBoard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideTopbar(Activity activity) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }
    }

    public static void setLocale(String language, Resources res) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public static void showAlertDialog(Context ctx, String message) {
        new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Parses a "dd-MM-yyyy" date as the pickers write it; null when it does not parse.
     */
    public static Date getDateFromString(String date) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The last day of the current month, "yyyy-MM-dd".
     */
    public static String getLastMonthDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
    }

    /**
     * Today's full English day name, such as "Monday".
     */
    public static String getCurrentDayName() {
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
    }

    /**
     * Time left as "mm:ss"; every caller passes a difference in milliseconds.
     */
    public static String convertSecondsToMmSs(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String convertSecondsToHMmSs(long seconds) {
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Queues the attachment with the system download manager into the public Download folder.
     */
    public static void downloadFile(Context ctx, AttachmentModel model) {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return;
        }
        Uri uri = Uri.parse(model.getFileUrl());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        dm.enqueue(request);
        Toast.makeText(ctx, "Downloading...", Toast.LENGTH_SHORT).show();
    }

    /**
     * The downloaded copy of the file at this URL, or null when it has not been downloaded.
     */
    public static File isPdfFileDownloaded(String fileUrl) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Uri.parse(fileUrl).getLastPathSegment());
        return file.exists() ? file : null;
    }

    public static void openFile(File file, Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName(), file), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "No app found to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the image at this URL and waits for it, then gives it compressed in this format at
     * quality 100, as Base64 on one line (NO_WRAP), so that a form can send an attachment it sent
     * before with its data. Picasso's blocking get() may not run on the main thread, so it runs on
     * a thread of its own. Null when the image can't be loaded.
     */
    public static String loadBase64(final String url, Bitmap.CompressFormat format) {
        final Bitmap[] bitmap = new Bitmap[1];
        Thread load = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bitmap[0] = Picasso.get().load(url).get();
                } catch (IOException e) {
                    Log.e("School eDiary", "loadBase64: " + e.getLocalizedMessage());
                }
            }
        });
        load.start();
        try {
            load.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (bitmap[0] == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap[0].compress(format, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
