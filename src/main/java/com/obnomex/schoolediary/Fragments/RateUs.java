/*
 * Collects a star rating and a written comment, checks that both are filled in, and posts them
 * with the active session code to the rate-us endpoint. The rating bar listener keeps the latest
 * value as text in a field, and the submit click validates that field and the trimmed comment.
 * sendUserRating then builds the JSON body and starts an AsyncCall while a progress dialog is
 * shown. Its callbacks dismiss the dialog and show the server's error message or a generic one.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RateUs extends Fragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    private View view;

    private RatingBar rbRating;

    private EditText etDes;

    private Button btSubmit;

    private Communicator comm;

    private AsyncCall ratingCall;

    /**
     * rating holds the bar value as text, so 3.5 becomes "3.5"; it stays empty until the rating
     * bar reports a change.
     */
    private String rating = "", ratingDes = "";

    private Context ctx;

    public RateUs() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Communicator; otherwise this cast throws
        // ClassCastException on attach.
        comm = (Communicator) context;
        ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        comm.setActionBarText(getString(R.string.rate_us));
        comm.setActionBarType(0);
        comm.setDrawerEnabled(true);

        // The inflated view is cached, so views and listeners are set up only once per fragment
        // instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_rate_us, container, false);
            initViews();
            initClicks();
        }

        return view;
    }

    private void initViews() {
        rbRating = view.findViewById(R.id.rbRating);
        etDes = view.findViewById(R.id.etDes);
        btSubmit = view.findViewById(R.id.btSubmit);
    }

    private void initClicks() {
        btSubmit.setOnClickListener(this);
        rbRating.setOnRatingBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSubmit:
                ratingDes = etDes.getText().toString().trim();

                // Empty means no change was ever reported, and a zero rating becomes "0.0" through
                // String.valueOf, so both count as no rating; a comment that is only spaces is
                // empty after the trim above and is rejected as blank.
                if (rating.equalsIgnoreCase("") || rating.equalsIgnoreCase("0.0")) {
                    Toast.makeText(ctx, "Please select your rating!",
                            Toast.LENGTH_SHORT).show();
                } else if (ratingDes.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "Rating description can not be left blank!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    sendUserRating(rating, ratingDes);
                }
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Overwrites the stored value on every change, including changes made in code, since
        // fromUser is not checked.
        this.rating = String.valueOf(rating);

        Toast.makeText(ctx, String.valueOf(rating), Toast.LENGTH_SHORT).show();
    }

    private void sendUserRating(String rating, String des) {
        // When offline nothing is sent and no message is shown.
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject ratingJson = new JSONObject();
                ratingJson.put("sid", Constants.appData.getActiveSessionCode());
                ratingJson.put("rating", rating);
                // The comment is URL-encoded before going into the JSON, so "great app!" is sent
                // as "great+app%21".
                ratingJson.put("comment", URLEncoder.encode(des, "UTF-8"));

                // Cancels an earlier submission that is still pending, so only the newest request
                // is kept in ratingCall.
                if (ratingCall != null && !ratingCall.isCancelled()) {
                    ratingCall.cancel(true);
                }

                // The dialog is captured by both callbacks below so each outcome can dismiss it.
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (dialog != null) dialog.show();

                // Passes the app data's auth and db tokens along with the POST method and the JSON
                // body; the listener handles the outcome.
                ratingCall = new AsyncCall(
                        true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(),
                        "POST", ratingJson.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (dialog.isShowing()) dialog.dismiss();
                                if (response != null) {
                                    Log.e("School eDiary", "onSuccess: " + response.toString());

                                    String responseString = response.getResponseBody();
                                    try {
                                        JSONObject jsonResponse = new JSONObject(responseString);
                                        // An error value of 0 is the success path and shows
                                        // nothing to the user; any other value shows errmsg when
                                        // present, else the generic message.
                                        if (jsonResponse.getInt("error") == 0) {
                                            jsonResponse.getString("response").equals("success");
                                        } else {
                                            Toast.makeText(ctx,
                                                    (jsonResponse.has("errmsg") ?
                                                            jsonResponse.getString("errmsg") :
                                                            ctx.getString(R.string.something_went_wrong)),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        // Reached when the body is not JSON or lacks the error
                                        // field; the user gets the generic message.
                                        e.printStackTrace();
                                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                if (dialog.isShowing()) dialog.dismiss();
                                // A null failure response dismisses the dialog without any
                                // message.
                                if (response != null) {
                                    Log.e("School eDiary", "onFailure: " + response.toString());
                                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                // Starts the request against the rate-us URL; the catches below cover building the
                // JSON and the UTF-8 encoding step.
                ratingCall.execute(BackEnd.RATE_US_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "sendRatingJsonEx: " + e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
