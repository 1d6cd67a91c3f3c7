/*
 * Shows the transport driver's details for the current day. On first view creation it posts the
 * date to the driver-info endpoint and fills the photo, name, vehicle number and licence from the
 * reply. The driver's mobile number is kept for the dial icon. Helpers and emergency contacts are
 * merged into one list with per-row headings, and a fresh HelperAdapter is built for it on each
 * successful reply. The view is cached, so one fragment instance makes the request only once.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.HelperAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.HelperModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfo extends Fragment implements View.OnClickListener{

    private Context ctx;
    private View view;
    private Communicator comm;

    private ImageView ivDriver, ivDriverCall, ivSchool, ivSchoolCall;
    private TextView tvDriverName, tvBusNo, tvLicenceNo, tvHelper, tvSchoolPh;
    private RecyclerView rvHelper;
    private AsyncCall infoCall;
    /**
     * Holds today's date, set in onCreateView in the form year-month-day with hyphens and sent as
     * the request's travel_date.
     */
    private String date = "";

    final private String helperNo = "";
    final private String schoolNo = "";
    /**
     * Stays empty until a successful reply, and call() turns an empty value into a "No contact
     * number found!" toast.
     */
    private String driverNo = "";


    public DriverInfo() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // The view is cached, so inflation, click setup, date capture and the request happen
            // only when it is first created.
            view = inflater.inflate(R.layout.fragment_driver_info, container, false);
            initViews();
            initClicks();
            // The pattern uses the device's default time zone, so "today" is the local calendar
            // date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.format(new Date());
            getDriverInfo(date);
        }
        return view;
    }

    private void initViews(){
        ivDriver = view.findViewById(R.id.ivDriver);
        tvDriverName = view.findViewById(R.id.tvDriverName);
        tvBusNo = view.findViewById(R.id.tvBusNo);
        tvLicenceNo = view.findViewById(R.id.tvLicenceNo);
        tvHelper = view.findViewById(R.id.tvHelper);
        tvSchoolPh = view.findViewById(R.id.tvSchoolPh);
        ivDriverCall = view.findViewById(R.id.ivDriverCall);
        ivSchool = view.findViewById(R.id.ivSchool);
        ivSchoolCall = view.findViewById(R.id.ivSchoolCall);
        rvHelper = view.findViewById(R.id.rvHelper);
    }

    private void initClicks(){
        ivDriverCall.setOnClickListener(this);
        ivSchoolCall.setOnClickListener(this);
    }

    private void getDriverInfo(String date) {
        // When offline, nothing is requested and no message is shown.
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject postData = new JSONObject();
                // The request body is a single-key object {"travel_date": date}.
                postData.put("travel_date", date);

                // Cancels any earlier request that is still running, so only the newest reply
                // fills the views.
                if (infoCall != null && !infoCall.isCancelled()) {
                    infoCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                // The dialog is shown only when the fragment still has an activity and that
                // activity is not finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                infoCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", postData.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            String jsonString = response.getResponseBody();
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                // On Android, getString coerces non-string values, so both a
                                // numeric 0 and the string "0" count as success here.
                                if (jsonObj.getString("error").equalsIgnoreCase("0")) {
                                    JSONObject jsonObject = jsonObj.getJSONObject("response");

                                    String imgUrl = jsonObject.getString("driverImage");
                                    // An empty image URL skips loading, so the layout's default
                                    // driver image stays; a failed load shows the driver icon.
                                    if (!imgUrl.equalsIgnoreCase("")) {
                                        Picasso.get()
                                                .load(imgUrl)
                                                .error(ctx.getDrawable(R.drawable.ic_driver_icon))
                                                .into(ivDriver);
                                    }
                                    tvDriverName.setText(jsonObject.getString("name"));
                                    tvBusNo.setText(jsonObject.getString("vehicleNumber"));
                                    driverNo = jsonObject.getString("driverMobile");
                                    tvLicenceNo.setText(jsonObject.getString("licence"));

                                    // Helpers are added first and emergency contacts after them.
                                    // For example, two helpers and one contact give rows 0 and 1
                                    // headed "Helper Name" and row 2 headed "Emergency Contact".
                                    List<HelperModel> models = new ArrayList<>();

                                    JSONArray helperArray = jsonObject.getJSONArray("helpers");
                                    for (int i = 0; i < helperArray.length(); i++) {
                                        HelperModel model = new HelperModel();
                                        model.setHeading("Helper Name");
                                        model.setImage(helperArray.getJSONObject(i).getString("helper_photo"));
                                        model.setName(helperArray.getJSONObject(i).getString("helper_name"));
                                        model.setPhone(helperArray.getJSONObject(i).getString("helper_mobile"));
                                        models.add(model);
                                    }

                                    JSONArray emergencyContact = jsonObject.getJSONArray("emergencyContact");
                                    for (int i = 0; i < emergencyContact.length(); i++) {
                                        // Emergency contact rows get no image, only a heading,
                                        // name and phone.
                                        HelperModel model = new HelperModel();
                                        model.setHeading("Emergency Contact");
                                        model.setName(emergencyContact.getJSONObject(i).getString("person"));
                                        model.setPhone(emergencyContact.getJSONObject(i).getString("number"));
                                        models.add(model);
                                    }

                                    // A new adapter is made for each reply instead of refreshing
                                    // an existing one.
                                    HelperAdapter adapter = new HelperAdapter(ctx, models);
                                    rvHelper.setAdapter(adapter);
                                    LinearLayoutManager manager = new LinearLayoutManager(ctx);
                                    rvHelper.setLayoutManager(manager);
                                } else {
                                    // On a non-zero error the server's errmsg is shown if present,
                                    // otherwise the fixed fallback text.
                                    Toast.makeText(ctx, jsonObj.has("errmsg") ? jsonObj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A missing key stops the update partway through; fields already
                                // set keep their new values, and the helper list is not replaced.
                                e.printStackTrace();
                                Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("Constraints", "onFailure: " + response.toString());
                            // Concatenating with "" shows the text "null" when the response
                            // message is null.
                            Toast.makeText(ctx, response.getResponseMessage() + "", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                infoCall.execute(BackEnd.GET_DRIVER_INFO_URL());
            } catch (JSONException ex) {
                // This catch only covers building postData before the request is sent.
                Log.e("JSonEx", ex.getLocalizedMessage() + "");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the driver-call icon has a case here; taps on the school-call icon reach this
        // method but do nothing.
        switch (view.getId()){
            case R.id.ivDriverCall:
                call(driverNo);
                break;
        }
    }

    public void call(String number) {
        if (!number.equalsIgnoreCase("")) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, "No contact number found!", Toast.LENGTH_SHORT).show();
        }
    }
}
