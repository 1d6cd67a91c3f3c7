/*
 * Lets a logged-in user apply for leave by picking a from and a to date, entering a subject and
 * details, attaching image or PDF files and submitting the lot to one of two backend endpoints
 * chosen by login role. onCreateView builds the view once and routes clicks to onClick, which
 * opens the date pickers or the document picker, or validates and submits. Picked documents come
 * back through onActivityResult, which copies them into the cache directory, Base64-encodes them
 * (recompressing images first) and appends them to the attachment list shown by the adapter.
 * deleteHelper removes attachments. On submit the list is serialized into the request JSON, and a
 * successful response clears the form.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvAddedAttachmentsAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AttachmentModel;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own date, attach and submit views and as the adapter's
 * delete callback, so every user action on this screen lands in a method of this class.
 */
public class ApplyForLeave extends Fragment implements View.OnClickListener, RvAddedAttachmentsAdapter.OnClickHelper {
    private View view, viewTop;
    private TextView tvFromDate, tvTodate, btAddAttachments, btnSubmit;
    private RecyclerView rvAttachments;
    private EditText etSubject, etDetails;
    private RvAddedAttachmentsAdapter adapter;
    /**
     * Each role keeps its own call handle so that a new submission can cancel the previous call of
     * the same role before starting.
     */
    private AsyncCall spLeaveCall;
    private AsyncCall teacherLeaveCall;
    private Context ctx;
    /**
     * Host activity callback, used to set drawer and action bar state each time the view is
     * created or reused.
     */
    private Communicator comm;


    /**
     * From date as text. updateUi sets it zero-padded in dd-MM-yyyy, and the from picker
     * overwrites it with an unpadded form. showToDatePicker parses it to set the earliest
     * selectable to date.
     */
    private String fromDate = "";
    /**
     * Written by the to picker only; submission reads the to date from its text view, not from
     * this field.
     */
    private String toDate = "";
    /**
     * Attachments in the order they were added; passed to the adapter for display and serialized
     * into leave_docs on submit.
     */
    private final List<AttachmentModel> list = new ArrayList<>();
    private final List<File> fileList = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException unless the host activity implements Communicator.
        comm = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        comm.setDrawerEnabled(true);
        comm.setActionBarType(0);
        comm.setActionBarText(getString(R.string.apply_for_leave));
        // The view is inflated and wired only once. When the fragment returns from the back stack,
        // the same view is reused, so chosen dates, typed text and attachments carry over, while
        // the action bar calls above run every time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_apply_for_leave, container, false);
            initViews();
            initClicks();
            updateUi();
            // The adapter is built after updateUi and gets this fragment as its delete callback,
            // which leads row deletions to deleteHelper.
            adapter = new RvAddedAttachmentsAdapter(list, this);
            rvAttachments.setLayoutManager(new LinearLayoutManager(ctx));
            rvAttachments.setAdapter(adapter);
        }
        return view;
    }

    private void initViews() {
        viewTop = view.findViewById(R.id.viewTop);
        tvFromDate = view.findViewById(R.id.tvFromDate);
        tvTodate = view.findViewById(R.id.tvToDate);
        btAddAttachments = view.findViewById(R.id.btAddAttachments);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        etSubject = view.findViewById(R.id.etSubject);
        etDetails = view.findViewById(R.id.etDetails);
        rvAttachments = view.findViewById(R.id.rvAttachments);
    }

    /**
     * All four interactive views share this fragment as their listener, so onClick tells them
     * apart by view id.
     */
    private void initClicks() {
        tvFromDate.setOnClickListener(this);
        tvTodate.setOnClickListener(this);
        btAddAttachments.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private void updateUi() {
        // Both date views start at today in dd-MM-yyyy. fromDate is set to match, so the to
        // picker's minimum is today until a from date is picked.
        fromDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        tvFromDate.setText(fromDate);
        tvTodate.setText(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
    }

    @Override
    public void onClick(View view) {
        // Date views open pickers, the attach button opens the document picker under a permission
        // and count check, and submit validates the form before calling the role's endpoint.
        switch (view.getId()) {
            case R.id.tvFromDate:
                showFromDatePicker(tvFromDate);
                break;
            case R.id.tvToDate:
                showToDatePicker(tvTodate);
                break;
            case R.id.btAddAttachments:
                // Without storage read permission the tap only requests it; the user has to tap
                // again after granting it for the picker to open.
                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.RC_READ_EXTERNAL_STORAGE);
                } else if (list.size() < 2) {
                    openExplorer();
                } else {
                    Toast.makeText(ctx, getString(R.string.add_file_validation_text), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnSubmit:
                // Subject and details are trimmed, so input made only of spaces counts as blank
                // and fails the length checks below.
                String subject = etSubject.getText().toString().trim();
                String desc = etDetails.getText().toString().trim();
                String from = tvFromDate.getText().toString().trim();
                String to = tvTodate.getText().toString().trim();
                // After a successful submission both date views are reset to the selectDate
                // prompt, so these checks make the user pick new dates before submitting again.
                if (from.equalsIgnoreCase(getString(R.string.selectDate))) {
                    Toast.makeText(ctx, getString(R.string.pleaseSelectLeaveDate), Toast.LENGTH_SHORT).show();
                } else if (to.equalsIgnoreCase(getString(R.string.selectDate))) {
                    Toast.makeText(ctx, getString(R.string.pleaseSelectLeaveDate), Toast.LENGTH_SHORT).show();
                } else if (subject.length() < 1) {
                    Toast.makeText(ctx, R.string.subject_can_not_be_left_blank, Toast.LENGTH_SHORT).show();
                } else if (desc.length() < 1) {
                    Toast.makeText(ctx, R.string.details_can_not_be_left_blank, Toast.LENGTH_SHORT).show();
                } else {
                    // Any login role other than STUDENT_PARENT (compared case-insensitively) goes
                    // to the staff endpoint. The trailing "1" is sent as comment_enable.
                    if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                        applyLeaveForStudent(from, to, subject, desc, "1");
                    } else {
                        applyLeaveForTeacher(from, to, subject, desc, "1");
                    }
                }
                break;
        }
    }

    private void showFromDatePicker(TextView tvDate) {
        // The local variable month holds the year, day holds the month and year holds the day of
        // month. Passed by position, they reach the dialog in year, month, day-of-month order, so
        // it opens on today.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.YEAR);
        int day = c.get(Calendar.MONTH);
        int year = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(ctx, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // DatePicker months are zero-based, so the index is incremented first: index 2
                // becomes 3. A single-digit month is padded only in the displayed text, so day 5
                // shows as "5-03-yyyy" but is stored as "5-3-yyyy". Days are never padded.
                i1++;
                if (String.valueOf(i1).length() == 1) {
                    String date = i2 + "-0" + i1 + "-" + i;
                    tvDate.setText(date);
                    fromDate = i2 + "-" + i1 + "-" + i;
                } else {
                    String date = i2 + "-" + i1 + "-" + i;
                    tvDate.setText(date);
                    fromDate = i2 + "-" + i1 + "-" + i;
                }
            }

        }, month, day, year);
        // The minimum is set one second before now so that today is still selectable. The maximum
        // is the session end date from app data.
        dpd.getDatePicker().setMinDate((System.currentTimeMillis()) - 1000);
        Date sessionEnd = Constants.getDateFromString(Constants.appData.getSessionEndDate());
        dpd.getDatePicker().setMaxDate(sessionEnd.getTime());
        dpd.show();
    }

    /**
     * Same picker and formatting as the from date, but writes toDate and limits the range to
     * between fromDate and the session end.
     */
    private void showToDatePicker(TextView tvDate) {
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.YEAR);
        int day = c.get(Calendar.MONTH);
        int year = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(ctx, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                i1++;
                if (String.valueOf(i1).length() == 1) {
                    String date = i2 + "-0" + i1 + "-" + i;
                    tvDate.setText(date);
                    toDate = i2 + "-" + i1 + "-" + i;
                } else {
                    String date = i2 + "-" + i1 + "-" + i;
                    tvDate.setText(date);
                    toDate = i2 + "-" + i1 + "-" + i;
                }
            }

        }, month, day, year);
        // The earliest offered to date is whatever fromDate holds, so the picker offers no to date
        // before the chosen from date.
        Date fromDate = Constants.getDateFromString(this.fromDate);
        dpd.getDatePicker().setMinDate(fromDate.getTime());
        Date sessionEnd = Constants.getDateFromString(Constants.appData.getSessionEndDate());
        dpd.getDatePicker().setMaxDate(sessionEnd.getTime());
        dpd.show();
    }


    private void openExplorer() {
        // ACTION_OPEN_DOCUMENT with a wildcard type plus EXTRA_MIME_TYPES limits the chooser to
        // images and PDFs. The result returns to onActivityResult under the same request code the
        // permission request uses.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = {"image/*", "application/pdf"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, Constants.RC_READ_EXTERNAL_STORAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick delivers null data and is skipped.
        if (requestCode == Constants.RC_READ_EXTERNAL_STORAGE && data != null) {
            Uri uri = data.getData();
            // The provider's first row supplies the byte size and the display name. The extension
            // is the text from the last dot onward: "scan.v2.pdf" gives ".pdf", and a name with no
            // dot gives an empty extension.
            Cursor returnCursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            returnCursor.moveToFirst();
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            int size = returnCursor.getInt(sizeIndex);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String fileName = returnCursor.getString(nameIndex);
            int dotIndex = fileName.lastIndexOf(".");
            String ext = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
            try {
                InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                // The content is copied into the cache directory under the display name; taking
                // getName of a File built from it keeps only the last path segment.
                File file = new File(getActivity().getCacheDir(), new File(fileName).getName());
                FileOutputStream outputStream = new FileOutputStream(file);
                // The buffer is the reported size, or 8192 bytes when the provider reports zero or
                // less. The loop copies chunk by chunk until read returns no more bytes.
                byte[] buffers = new byte[size > 0 ? size : 8192];
                int read;
                while ((read = inputStream.read(buffers)) > 0) {
                    outputStream.write(buffers, 0, read);
                }
                inputStream.close();
                outputStream.close();
                String filePath = file.getAbsolutePath();
                File file2 = new File(filePath);
                // The cached copy is read back with a single read call and Base64-encoded with
                // default flags. That encoding is attached as-is for files that are not images.
                FileInputStream fis = new FileInputStream(file2);
                byte[] bt = new byte[(int) file2.length()];
                int read2 = fis.read(bt);
                String base64Data = Base64.encodeToString(bt, 0, read2, 0);
                Log.e("School eDiary", "Base64 = " + base64Data);
                Log.e("School eDiary", "fileName = " + fileName);
                Log.e("School eDiary", "ext = " + ext);
                Log.e("School eDiary", "size = " + size);
                // The limit applies to the provider-reported size in bytes: 5000000 is accepted,
                // while 5000001 shows a toast and adds nothing.
                if (size > 5000000) {
                    Toast.makeText(ctx, "File size should be below 5 mb!", Toast.LENGTH_SHORT).show();
                } else {
                    // Images are picked out by extension only (.png, .jpg, .jpeg, any case). They
                    // are decoded and recompressed at quality 50, which shrinks JPEGs, while PNG
                    // is lossless and ignores the quality value. A file that fails to decode
                    // throws IOException and is not attached.
                    if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        if (bitmap == null)
                            throw new IOException("Cannot decode image: " + filePath);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        if (ext.equalsIgnoreCase(".png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, bos);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                        }
                        byte[] bArray = bos.toByteArray();
                        String encodedString = Base64.encodeToString(bArray, Base64.DEFAULT);
                        Log.e("TAG", "" + encodedString);
                        AttachmentModel model = new AttachmentModel();
                        model.setName(fileName);
                        model.setExtension(ext);
                        model.setEncodedString(encodedString);
                        list.add(model);
                        adapter.notifyDataSetChanged();
                    } else {
                        AttachmentModel model = new AttachmentModel();
                        model.setName(fileName);
                        model.setExtension(ext);
                        model.setEncodedString(base64Data);
                        list.add(model);
                        adapter.notifyDataSetChanged();
                    }
                }
                // This cleanup runs only if nothing above threw. The cached copy is deleted
                // whether the size check accepted or rejected the file.
                fis.close();
                returnCursor.close();
                if (file2.delete()) {
                    Log.e("School eDiary", "File deleted successfully.");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("School eDiary", "onActivityResult: " + e.getLocalizedMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("School eDiary", "onActivityResult: " + e.getLocalizedMessage());
            }
        }
    }


    @Override
    public void deleteHelper(int pos) {
        // The adapter passes the row position; negative positions are ignored. Removing from the
        // shared list and notifying keeps the display and the later submission in step.
        if (pos > -1) {
            Log.e("pos", "" + pos);
            list.remove(pos);
            adapter.notifyDataSetChanged();
        }
    }

    private void applyLeaveForStudent(String fromDate, String toDate, String subject, String desc, String comment) {
        try {
            JSONObject jsonObject = new JSONObject();
            // An earlier student call that is not yet cancelled gets cancelled before the new
            // request is built.
            if (spLeaveCall != null) {
                if (!spLeaveCall.isCancelled()) {
                    spLeaveCall.cancel(true);
                }
            }
            // The dates sent are the texts shown on screen, not the fromDate and toDate fields.
            // Subject and description are URL-encoded, so spaces become '+'. leave_id is sent
            // empty.
            jsonObject.put("leave_id", "");
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("date_from", fromDate);
            jsonObject.put("date_to", toDate);
            jsonObject.put("subject", URLEncoder.encode(subject, "UTF-8"));
            jsonObject.put("description", URLEncoder.encode(desc, "UTF-8"));
            jsonObject.put("comment_enable", comment);

            JSONArray leaveArray = new JSONArray();
            // Each attachment becomes an object holding file_name, ext and its Base64 text under
            // file. With no attachments, leave_docs is sent as an empty array.
            for (int i = 0; i < list.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("file_name", list.get(i).getName());
                object.put("ext", list.get(i).getExtension());
                object.put("file", list.get(i).getEncodedString());
                leaveArray.put(object);
            }
            jsonObject.put("leave_docs", leaveArray);
            Log.e("School eDiary", "applyLeaveJson: " + jsonObject.toString() + " Url: " + BackEnd.APPLY_LEAVE_URL_FOR_STUDENT());
            Dialog dp = Constants.getProgressDialog(ctx, "");
            // The progress dialog is shown only if the host activity is not finishing; both
            // callbacks dismiss it if it is showing.
            if (!getActivity().isFinishing()) {
                dp.show();
            }
            spLeaveCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), false, fileList, "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response result) {
                    if (dp.isShowing()) {
                        dp.dismiss();
                    }
                    if (result != null) {
                        String response = result.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // An error value of 0 means success: the form is cleared, the dates
                            // return to the prompt text and the attachments are emptied. Any other
                            // value shows errmsg if present, else a generic message. A missing
                            // error key or a body that is not JSON throws JSONException, which is
                            // only logged.
                            if (jsonObject.getInt("error") == 0) {
                                Toast.makeText(ctx, "Leave successfully applied!", Toast.LENGTH_SHORT).show();
                                etSubject.setText("");
                                etDetails.setText("");
                                tvFromDate.setText(ctx.getString(R.string.selectDate));
                                tvTodate.setText(ctx.getString(R.string.selectDate));
                                list.clear();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dp.isShowing()) {
                        dp.dismiss();
                    }
                    // A null failure response dismisses the dialog without showing any message.
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            spLeaveCall.execute(BackEnd.APPLY_LEAVE_URL_FOR_STUDENT());
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("School eDiary", "applyLeaveJsonEx: " + ex.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape, response handling and form reset as the student path, but with its own
     * call handle and the staff endpoint.
     */
    private void applyLeaveForTeacher(String fromDate, String toDate, String subject, String desc, String comment) {
        try {
            JSONObject jsonObject = new JSONObject();
            // An earlier staff call that is not yet cancelled gets cancelled before the new
            // request is built.
            if (teacherLeaveCall != null) {
                if (!teacherLeaveCall.isCancelled()) {
                    teacherLeaveCall.cancel(true);
                }
            }
            jsonObject.put("leave_id", "");
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("date_from", fromDate);
            jsonObject.put("date_to", toDate);
            jsonObject.put("subject", URLEncoder.encode(subject, "UTF-8"));
            jsonObject.put("description", URLEncoder.encode(desc, "UTF-8"));
            jsonObject.put("comment_enable", comment);

            JSONArray leaveArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("file_name", list.get(i).getName());
                object.put("ext", list.get(i).getExtension());
                object.put("file", list.get(i).getEncodedString());
                leaveArray.put(object);
            }
            jsonObject.put("leave_docs", leaveArray);
            Log.e("School eDiary", "applyLeaveJson: " + jsonObject.toString() + " Url: " + BackEnd.APPLY_LEAVE_URL_FOR_STAFF());
            Dialog dp = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dp.show();
            }
            teacherLeaveCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), false, fileList, "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response result) {
                    if (dp.isShowing()) {
                        dp.dismiss();
                    }
                    if (result != null) {
                        String response = result.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("error") == 0) {
                                Toast.makeText(ctx, "Leave successfully applied!", Toast.LENGTH_SHORT).show();
                                etSubject.setText("");
                                etDetails.setText("");
                                tvFromDate.setText(ctx.getString(R.string.selectDate));
                                tvTodate.setText(ctx.getString(R.string.selectDate));
                                list.clear();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dp.isShowing()) {
                        dp.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The staff endpoint URL is passed at execute time, while the JSON body was fixed when
            // the call was constructed.
            teacherLeaveCall.execute(BackEnd.APPLY_LEAVE_URL_FOR_STAFF());
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("School eDiary", "applyLeaveJsonEx: " + ex.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
