/*
 * Shows the school's contact page: when the view is first built and the device is online, it posts
 * one request and fills the name, address, phone, email, website, logo and visiting-hours list
 * from the reply. The visiting rows live in modelArr, which the adapter shares by reference, so
 * the reply handler refills that list and then notifies the adapter. Social links from the same
 * reply are kept in String fields that onClick reads; each tap either opens the link through an
 * ACTION_VIEW intent or sends the WhatsApp row through openWhatsApp. The inflated view is cached,
 * so returning to the fragment neither re-inflates nor re-fetches, while onViewCreated resets the
 * action bar each time.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvVisitingHoursAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.VistingHourModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUs extends Fragment implements View.OnClickListener {

    private Context ctx;
    private View view;

    private RecyclerView rvVisiting;
    private ImageView ivImage;
    private TextView tvName, tvAddress, tvPhone, tvOtherDetails;
    private LinearLayout llFb, llWhatsApp, llTwitter, llYoutube, llInsta;

    private Communicator communicator;
    private AsyncCall contactUsCall;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced; a new list would leave the adapter showing the old rows.
     */
    private final ArrayList<VistingHourModel> modelArr = new ArrayList<>();
    private RvVisitingHoursAdapter adapter;
    private TextView tvEmail, tvWebsite;
    private LinearLayout llWebsite;
    /**
     * Each link starts empty, so a tap before the reply arrives, or when offline, gets the "No
     * link found!" toast instead of an intent.
     */
    private String fbLink = "", whatsAppLink = "", twitterLink = "", youtubeLink = "", instaLink = "";

    public ContactUs() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException if the host activity does not implement Communicator;
        // onViewCreated depends on this reference.
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // The view is kept in a field, so the inflation, listener setup, adapter creation and
            // network request below run only the first time; later calls return the same view and
            // its filled-in data.
            view = inflater.inflate(R.layout.fragment_contact_us, container, false);
            initViews();
            initClicks();
            // The adapter is attached before the request starts, so notifyDataSetChanged in the
            // reply handler always has an adapter to refresh.
            adapter = new RvVisitingHoursAdapter(ctx, modelArr);
            rvVisiting.setAdapter(adapter);
            rvVisiting.setLayoutManager(new LinearLayoutManager(ctx));

            // When offline no request is made and no message is shown, so the layout keeps its
            // default texts and every link stays empty.
            if (Constants.isOnline(ctx)) {
                getContactUsInfo();
            }
        }
        return view;
    }

    private void initViews() {
        rvVisiting = view.findViewById(R.id.rvVisiting);
        ivImage = view.findViewById(R.id.ivImg);
        tvName = view.findViewById(R.id.tvName);
        tvAddress = view.findViewById(R.id.tvAddress);
        tvPhone = view.findViewById(R.id.tvPhone);
        tvOtherDetails = view.findViewById(R.id.tvOtherDetails);
        llFb = view.findViewById(R.id.llFb);
        llWhatsApp = view.findViewById(R.id.llWhatsApp);
        llTwitter = view.findViewById(R.id.llTwitter);
        llYoutube = view.findViewById(R.id.llYoutube);
        llInsta = view.findViewById(R.id.llInsta);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvWebsite = view.findViewById(R.id.tvWebsite);
        llWebsite = view.findViewById(R.id.llWebsite);
    }

    private void initClicks() {
        llFb.setOnClickListener(this);
        llWhatsApp.setOnClickListener(this);
        llTwitter.setOnClickListener(this);
        llYoutube.setOnClickListener(this);
        llInsta.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs on every view creation, unlike the cached body of onCreateView, so the title,
        // bar type and drawer state are restored each time the page comes back.
        communicator.setActionBarText(getString(R.string.contact_us));
        communicator.setActionBarType(0);
        communicator.setDrawerEnabled(true);
    }

    private void getContactUsInfo() {
        // Cancels any earlier request that is still running, so only one reply updates the views.
        if (contactUsCall != null && !contactUsCall.isCancelled()) {
            contactUsCall.cancel(true);
        }
        final Dialog dialog = Constants.getProgressDialog(ctx, "");
        // The dialog is shown only while the activity is not finishing, because a dialog cannot be
        // attached to a window that is going away.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
        // The request is a POST with an empty body; the auth and db tokens are read from
        // Constants.appData at this moment.
        contactUsCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // The spinner is dismissed first, so a parse error further down still leaves no
                // dialog on screen.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    String jsonString = response.getResponseBody();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        // A missing "error" key throws JSONException, which is only logged in the
                        // catch below; the user sees no message.
                        int error = jsonObj.getInt("error");
                        if (error == 0) {
                            JSONObject data = jsonObj.getJSONObject("response");
                            JSONObject schoolInfo = jsonObj.getJSONObject("response").getJSONObject("school_information");
                            // The logo URL is saved into appData before loading, so Picasso reads
                            // it back from there; if the load fails, the placeholder drawable is
                            // shown.
                            Constants.appData.setSchoolImage(data.getJSONObject("school_image").getString("school_logo"));
                            Picasso.get().load(Constants.appData.getSchoolImage()).error(R.drawable.ic_school_place_holder).into(ivImage);

                            tvEmail.setText(schoolInfo.getString("sch_email"));

                            String webLink = schoolInfo.getString("sch_website");
                            tvWebsite.setText(webLink);
                            // An empty website string hides the whole website row rather than
                            // showing an empty label.
                            if (webLink.equalsIgnoreCase("")) {
                                llWebsite.setVisibility(View.GONE);
                            } else {
                                llWebsite.setVisibility(View.VISIBLE);
                            }

                            tvName.setText(schoolInfo.getString("sch_name"));
                            tvAddress.setText(schoolInfo.getString("address"));
                            tvPhone.setText(schoolInfo.getString("sch_contact_land"));
                            tvOtherDetails.setText(schoolInfo.getString("other_details "));

                            // These values are what onClick checks later; an empty string from the
                            // server counts as "no link".
                            fbLink = schoolInfo.getString("facebook");
                            whatsAppLink = schoolInfo.getString("whatsapp");
                            youtubeLink = schoolInfo.getString("youtube");
                            instaLink = schoolInfo.getString("instagram");
                            twitterLink = schoolInfo.getString("twitter");

                            JSONArray array = schoolInfo.getJSONArray("visiting_time");
                            int length = array.length();
                            // An empty visiting_time array leaves the previous rows in modelArr; a
                            // non-empty one replaces them all.
                            if (length != 0) {
                                modelArr.clear();
                                for (int i = 0; i < length; i++) {
                                    VistingHourModel model = new VistingHourModel();
                                    // Each visiting_time entry is itself an array of three objects
                                    // in fixed order: index 0 holds person, 1 holds day and 2
                                    // holds time. For example,
                                    // [[{"person":"P"},{"day":"D"},{"time":"T"}]] gives one row
                                    // with those three values.
                                    model.setPerson(array.getJSONArray(i).getJSONObject(0).getString("person"));
                                    model.setDay(array.getJSONArray(i).getJSONObject(1).getString("day"));
                                    model.setTime(array.getJSONArray(i).getJSONObject(2).getString("time"));
                                    modelArr.add(model);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            Constants.appData.setSchoolName(schoolInfo.getString("sch_name"));
                            Constants.appData.setSchoolImage(data.getJSONObject("school_image").getString("school_logo"));
                        } else {
                            // When error is non-zero, the server's errmsg is shown if present,
                            // otherwise the generic string resource.
                            Toast.makeText(ctx, jsonObj.has("errmsg") ? jsonObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Any missing key stops the rest of the update; views set before the
                        // failing key keep their new values and the later ones keep their old
                        // ones.
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A null response only dismisses the dialog, without any toast.
                if (response != null) {
                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    Log.e("School eDiary", "onFailure: " + response.toString());
                }
            }
        });
        contactUsCall.execute(BackEnd.postGetUserInfoUrl());
    }


    @Override
    public void onClick(View v) {
        // Each social row shows the same toast for an empty link; only the WhatsApp row passes a
        // type that openLink treats differently.
        switch (v.getId()) {
            case R.id.llFb:
                if (fbLink.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "No link found!", Toast.LENGTH_SHORT).show();
                } else {
                    openLink(fbLink, "");
                }
                break;

            case R.id.llWhatsApp:
                if (whatsAppLink.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "No link found!", Toast.LENGTH_SHORT).show();
                } else {
                    openLink(whatsAppLink, "whatsApp");
                }
                break;

            case R.id.llTwitter:
                if (twitterLink.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "No link found!", Toast.LENGTH_SHORT).show();
                } else {
                    openLink(twitterLink, "");
                }
                break;

            case R.id.llYoutube:
                if (youtubeLink.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "No link found!", Toast.LENGTH_SHORT).show();
                } else {
                    openLink(youtubeLink, "");
                }
                break;

            case R.id.llInsta:
                if (instaLink.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "No link found!", Toast.LENGTH_SHORT).show();
                } else {
                    openLink(instaLink,"");
                }
                break;
        }
    }

    public void openLink(String link, String type) {
        // The type is matched without regard to case; the WhatsApp branch reads the whatsAppLink
        // field instead of the link argument.
        if (type.equalsIgnoreCase("whatsApp")){
            openWhatsApp(whatsAppLink);
        } else {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // resolveActivity returns null when no installed app can handle the URI, so the toast
            // is shown instead of startActivity throwing ActivityNotFoundException.
            if (linkIntent.resolveActivity(ctx.getPackageManager()) != null) {
                startActivity(linkIntent);
            } else {
                Toast.makeText(ctx, R.string.currently_unavailable_try_later, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openWhatsApp(String value) {
        PackageManager packageManager = ctx.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            // The phone parameter is the fixed prefix "91" followed by the stored value, and the
            // text parameter is an empty string passed through URL encoding.
            String url = "https://api.whatsapp.com/send?phone=" + "91" + value + "&text=" + URLEncoder.encode("", "UTF-8");
            // Setting the package limits the intent to that one app; if it is not installed,
            // resolveActivity returns null and the tap does nothing.
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            if (i.resolveActivity(packageManager) != null) {
                ctx.startActivity(i);
            }
        } catch (Exception e) {
            // Exceptions from encoding or from starting the activity are only printed, so the user
            // gets no feedback.
            e.printStackTrace();
        }
    }
}
