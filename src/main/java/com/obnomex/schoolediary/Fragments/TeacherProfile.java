/*
 * Loads the signed-in staff member's profile from the back end and fills a read-only profile
 * screen with it. The view is inflated once and cached in `view`, so setup and the single fetch
 * run only on the first `onCreateView`, and only when the device is online. `getStaffProfile`
 * posts an authenticated request and parses the JSON reply on success. It writes the values into
 * the views, stores the staff id and image URL in `Constants.appData`, and then calls
 * `Communicator.updateProfile()` on the host. The host context must implement `Communicator`.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherProfile extends Fragment implements View.OnClickListener {

    /**
     * Kept across view re-creation: later `onCreateView` calls return this same instance without
     * re-binding or re-fetching.
     */
    private View view;

    private ImageView ivProfile;
    private TextView tvName, tvId, tvDesignation, tvSt, tvCt, tvDob, tvGender, tvBloodGroup, tvMaritalStatus,
            tvCaste, tvReligion, tvVill, tvPO, tvPS, tvDistrict, tvPin;
    private EditText etFatherName, etAadhar, etMobile, etEmail;

    /**
     * Both set in `onAttach`. The cast throws `ClassCastException` if the host does not implement
     * `Communicator`; `ctx` is then used for the online check, dialog and toasts.
     */
    private Context ctx;
    /**
     * Holds the request in flight so that a new fetch can cancel it first.
     */
    private AsyncCall profileCall;
    private Communicator comm;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_teacher_profile, container, false);
            // `initView` must run before `initClicks` and `getStaffProfile`, since both use the
            // fields it binds.
            initView();
            initClicks();

            // When offline, no request is made and no message is shown, so the views keep their
            // layout defaults.
            if (Constants.isOnline(ctx)) {
                getStaffProfile();
            }
        }
        return view;
    }

    private void initView() {
        ivProfile = view.findViewById(R.id.ivProfile);

        tvName = view.findViewById(R.id.tvName);
        tvId = view.findViewById(R.id.tvId);
        tvDesignation = view.findViewById(R.id.tvDesignation);
        tvSt = view.findViewById(R.id.tvSt);
        tvCt = view.findViewById(R.id.tvCT);
        tvDob = view.findViewById(R.id.tvDob);
        tvGender = view.findViewById(R.id.tvGender);
        tvBloodGroup = view.findViewById(R.id.tvBloodGroup);
        tvMaritalStatus = view.findViewById(R.id.tvMaritalStatus);
        tvCaste = view.findViewById(R.id.tvCaste);
        tvReligion = view.findViewById(R.id.tvReligion);
        tvVill = view.findViewById(R.id.tvVill);
        tvPO = view.findViewById(R.id.tvPO);
        tvPS = view.findViewById(R.id.tvPS);
        tvDistrict = view.findViewById(R.id.tvDistrict);
        tvPin = view.findViewById(R.id.tvPin);

        etFatherName = view.findViewById(R.id.etFatherName);
        etAadhar = view.findViewById(R.id.etAadhar);
        etMobile = view.findViewById(R.id.etMobile);
        etEmail = view.findViewById(R.id.etEmail);
    }

    private void initClicks() {
        tvCaste.setOnClickListener(this);
        tvReligion.setOnClickListener(this);
        tvGender.setOnClickListener(this);

        etFatherName.setOnClickListener(this);
        etEmail.setOnClickListener(this);
        etMobile.setOnClickListener(this);
        etAadhar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etAadhar:
            case R.id.etEmail:
            case R.id.etFatherName:
            case R.id.etMobile:
            case R.id.tvCaste:
            case R.id.tvReligion:
            case R.id.ivProfile:
            case R.id.tvDob:
            case R.id.tvGender:
                break;
        }
    }

    private void getStaffProfile() {
        Log.e("School eDiary", "staffProfile: \n" +
                " Url: " + BackEnd.CT_ST_PROFILE_URL());

        // A previous request that is still live is cancelled so that only one reply fills the
        // views.
        if (profileCall != null && !profileCall.isCancelled()) {
            profileCall.cancel(true);
        }

        // `getProgressDialog` can return null here, so `show()` is guarded.
        Dialog dialog = Constants.getProgressDialog(ctx, "");
        if (dialog != null) {
            dialog.show();
        }
        // A POST with an empty body, carrying the auth and db tokens from `appData`; the target
        // URL is passed later to `execute`.
        profileCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                true, Constants.appData.getDbToken(),
                "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // The dialog is dismissed first on every success reply, including a null or
                // failing one.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A null response only closes the dialog; nothing is shown to the user.
                if (response != null) {
                    Log.e("School eDiary", "onSuccess: " + response.toString());

                    final String respStr = response.getResponseBody();
                    try {
                        JSONObject mainObj = new JSONObject(respStr);
                        // `error` 0 means success; any other value shows the server's `errmsg`, or
                        // a generic message when that key is absent.
                        int err = mainObj.getInt("error");
                        if (err == 0) {
                            JSONObject resp = mainObj.getJSONObject("response");

                            // Stored before any view is filled, so the id is kept even if a later
                            // key is missing and the catch below runs.
                            Constants.appData.setStaffId(resp.getString("id"));

                            tvName.setText(resp.getString("staff_name"));
                            tvId.setText(resp.getString("staff_id"));

                            resp.getString("designation");
                            // Coded fields show their `*_text` label rather than the code itself;
                            // the same pattern repeats for gender, blood group, marital status,
                            // caste, religion and district.
                            tvDesignation.setText(resp.getString("designation_text"));

                            tvDob.setText(resp.getString("birth_date"));

                            resp.getString("gender");
                            tvGender.setText(resp.getString("gender_text"));

                            resp.getString("blood_group");
                            tvBloodGroup.setText(resp.getString("blood_group_text"));

                            resp.getString("marital_status");
                            tvMaritalStatus.setText(resp.getString("marital_status_text"));

                            etFatherName.setText(resp.getString("father_name"));

                            resp.getString("caste");
                            tvCaste.setText(resp.getString("caste_text"));

                            resp.getString("religion");
                            tvReligion.setText(resp.getString("religion_text"));

                            tvVill.setText(resp.getString("per_village"));
                            tvPO.setText(resp.getString("per_post_office"));
                            tvPS.setText(resp.getString("per_police_station"));

                            resp.getString("per_district");
                            tvDistrict.setText(resp.getString("per_district_text"));

                            tvPin.setText(resp.getString("per_pin"));

                            etMobile.setText(resp.getString("contact_mobile"));
                            etEmail.setText(resp.getString("contact_email"));

                            String userImgUrl = resp.getString("image_url");
                            // An empty URL or `NA`, in any letter case, shows the placeholder; any
                            // other value is loaded by Picasso, which falls back to the same
                            // placeholder if the load fails.
                            if (userImgUrl.equalsIgnoreCase("") || userImgUrl.equalsIgnoreCase("NA")) {
                                ivProfile.setImageResource(R.drawable.ic_user);
                            } else {
                                Picasso.get().load(userImgUrl).error(R.drawable.ic_user).into(ivProfile);
                            }

                            // The URL is saved as received, even `""` or `NA`, before the host is
                            // told to refresh its profile display.
                            Constants.appData.setUserImage(userImgUrl);
                            comm.updateProfile();
                        } else {
                            Toast.makeText(ctx, mainObj.has("errmsg") ?
                                    mainObj.getString("errmsg") :
                                    ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A malformed body or a missing key is logged and a generic message is shown.
                        // Fields set before the failing key keep their new text, and updateProfile()
                        // is not called.
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // As in `onSuccess`, a null failure response is silent apart from closing the
                // dialog.
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // `execute` on an `AsyncTask` uses the shared serial executor, unlike the thread pool used
        // by the live-class list.
        profileCall.execute(BackEnd.CT_ST_PROFILE_URL());
    }
}
