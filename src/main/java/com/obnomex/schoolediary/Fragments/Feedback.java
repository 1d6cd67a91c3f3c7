/*
 * Lets the user send feedback made of a subject, details and an optional picture. Tapping
 * add-image starts the Cam helper, which reports back through getImage with a Base64 string and a
 * bitmap preview. Tapping submit checks that both text fields are filled and calls sendFeedback,
 * which builds a JSON body and posts it with AsyncCall to the feedback endpoint behind a progress
 * dialog. On a "success" reply it clears the form and the stored image. The host activity must
 * implement Communicator, which sets the action bar and drawer when the view appears.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Cam;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends Fragment implements View.OnClickListener, Cam.CamHelper {

    private View view;
    private Communicator communicator;
    private Context ctx;

    private EditText etSubject, etDetails;
    private TextView tvAddImage, tvSubmit;
    private ImageView ivFeedbackImg;
    private AsyncCall feedbackCall;
    /**
     * imageBase64 holds the encoded picture chosen through Cam and is empty when none is attached;
     * timeStamp becomes part of the uploaded file's name.
     */
    private String imageBase64 = "", timeStamp = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException if the host activity does not implement Communicator.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused, so views, listeners and the timestamp
        // are set up only the first time. Later calls, such as returning from the back stack, get
        // the same view with its entered text intact.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_feedback, container, false);
            initViews();
            initClicks();

            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            // The stamp, in day-month-year hour:minute:second form, is fixed when the form is
            // first built rather than at submit time, so every image sent from this view gets the
            // same file_name.
            timeStamp = dateFormat.format(c.getTime());
            Log.e("timeStamp", timeStamp);

        }
        return view;
    }

    private void initViews() {
        etSubject = view.findViewById(R.id.etSubject);
        etDetails = view.findViewById(R.id.etDetails);
        tvAddImage = view.findViewById(R.id.tvAddImage);
        tvSubmit = view.findViewById(R.id.tvSubmit);
        ivFeedbackImg = view.findViewById(R.id.ivFeedbackImg);
    }

    private void initClicks() {
        tvAddImage.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        communicator.setActionBarText(getString(R.string.feedback));
        communicator.setActionBarType(0);
        communicator.setDrawerEnabled(true);
    }

    private void sendFeedback(String subject, String details) {
        JSONObject j;
        // When offline the method returns without sending anything or telling the user.
        if (Constants.isOnline(ctx)) {
            try {
                j = new JSONObject();
                j.put("sid", Constants.appData.getActiveSessionCode());
                // Subject and description are URL-encoded as UTF-8 before going into the JSON, so
                // spaces arrive as "+" and other non-alphanumeric characters as percent escapes.
                j.put("subject", URLEncoder.encode(subject, "UTF-8"));
                j.put("description", URLEncoder.encode(details, "UTF-8"));
                // The image array always carries exactly one entry. Without a picture, its ext,
                // file_name and file are empty strings; with one, it is a ".jpg" named "image"
                // plus the stored timestamp.
                if (imageBase64.equalsIgnoreCase("")) {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ext", "");
                    jsonObject.put("file_name", "");
                    jsonObject.put("file", imageBase64);
                    jsonArray.put(jsonObject);
                    j.put("image", jsonArray);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ext", ".jpg");
                    jsonObject.put("file_name", "image" + timeStamp);
                    jsonObject.put("file", imageBase64);
                    jsonArray.put(jsonObject);
                    j.put("image", jsonArray);
                }

                Log.e("School eDiary", "feedbackCall: " + j.toString());
                // Cancelling a request that is still running means only the latest submission's
                // request keeps going.
                if (feedbackCall != null && !feedbackCall.isCancelled()){
                    feedbackCall.cancel(true);
                }
                Dialog dialog = Constants.getProgressDialog(ctx,"");
                // The dialog is shown only while the host activity exists and is not finishing,
                // since showing a dialog on a finished activity fails.
                if (getActivity() != null && !getActivity().isFinishing()){dialog.show();}
                // AsyncCall gets the auth token, the database token, the POST method and the JSON
                // body; the target URL is supplied later through execute.
                feedbackCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", j.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        if (dialog.isShowing()){dialog.dismiss();}

                        if (response != null){
                            String res = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                // The reply must be JSON with an integer "error", where 0 means
                                // accepted. Only a "response" of "success" clears the fields, the
                                // preview and the stored image; any other value is ignored without
                                // a message.
                                int error = jsonObject.getInt("error");
                                if (error == 0){
                                    String res1 = jsonObject.getString("response");
                                    if (res1.equals("success")){
                                        Toast.makeText(ctx, "Feedback successfully send!", Toast.LENGTH_SHORT).show();
                                        etSubject.setText("");
                                        etDetails.setText("");
                                        ivFeedbackImg.setImageDrawable(null);
                                        imageBase64 = "";
                                    }
                                } else {
                                    // A non-zero error shows the server's "errmsg" when present,
                                    // otherwise a generic message.
                                    String string = ctx.getString(R.string.something_went_wrong);
                                    if (jsonObject.has("errmsg")){
                                        string = jsonObject.getString("errmsg");
                                    }
                                    Toast.makeText(ctx, string, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A reply that is not the expected JSON also ends in the generic
                                // message.
                                e.printStackTrace();
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }


                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()){dialog.dismiss();}
                        // A null failure response only dismisses the dialog, with no message to
                        // the user.
                        if (response != null){
                            Log.e("School eDiary", "onFailure: "+response.toString() );
                            Toast.makeText(ctx,  ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                feedbackCall.execute(BackEnd.FEEDBACK_URL());

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "sendFeedbackJsonEx: " + e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAddImage:
                new Cam(ctx, this, this).selectImage();
                break;

            case R.id.tvSubmit:
                String subject = etSubject.getText().toString().trim();
                String details = etDetails.getText().toString().trim();
                // Both fields are trimmed first, so input made only of spaces counts as blank. The
                // subject is checked before the details, and only the first missing one is
                // reported.
                if (subject.length() >= 1 && !subject.equalsIgnoreCase("")) {
                    if (details.length() >= 1 && !details.equalsIgnoreCase("")) {
                        sendFeedback(subject, details);
                    } else {
                        Toast.makeText(ctx, "Details can not be left blank!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ctx, "Subject can not be left blank!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Callback from Cam with the chosen picture: the bitmap is shown as a preview and the encoded
     * string is kept for the next submission, replacing any earlier one.
     */
    @Override
    public void getImage(String encodedImg, Bitmap bitmap, ImageView imageView) {
        ivFeedbackImg.setImageBitmap(bitmap);
        imageBase64 = encodedImg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fresh Cam handles the camera or gallery result, given this fragment as its helper and
        // ivFeedbackImg as the target view.
        new Cam(ctx, this, this).getOnActivityResult(requestCode, resultCode, data, ivFeedbackImg);
    }

}
