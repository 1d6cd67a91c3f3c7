/*
 * Shows the school bus on a map, with a bottom sheet whose tabs hold today's status, the status
 * history and the driver's details. The map is a MapView whose lifecycle calls the fragment
 * forwards by hand. Once the map is ready, getBusLocation fetches the bus position, and a Handler
 * repeats that fetch every 20 seconds while the fragment is resumed. Each successful reply puts a
 * pin on the bus, or on the school's stored coordinates when the bus position is empty or the
 * server reports an error. The host activity, reached through Communicator, takes the action bar
 * and drawer settings, and a dialog asks the user to turn location on when it is off.
 */
package com.obnomex.schoolediary.Fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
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

public class BusInfo extends Fragment implements OnMapReadyCallback {

    private Context ctx;
    private Communicator comm;
    private View view;

    private LinearLayout layoutBottomSheetLt;
    private BottomSheetBehavior sheetBehavior;
    private TabLayout tab;
    private ViewPager vp;
    private LinearLayout container;
    private ImageView ivUser;
    private TextView tvName;

    private FusedLocationProviderClient mFusedLocation;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    private MapView mapFragment;
    private GoogleMap gmap;
    private ImageView mapIv;

    public BusInfo() {
        // Required empty public constructor
    }

    /**
     * Latest device position as text, written by the location callback below; getBusLocation uses
     * its own locals with the same names, not these fields.
     */
    private String lat="";
    private String lng="";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The host must implement Communicator, or this cast throws ClassCastException on attach.
        comm = (Communicator) ctx;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, even when the cached view is reused, so the host's title,
        // bar type and locked drawer are set again each time this screen returns.
        comm.setActionBarText(getString(R.string.bus_tracking));
        comm.setActionBarType(1);
        comm.setDrawerEnabled(false);
        // The view, the location-off prompt, the location client and its callback are built once
        // per fragment instance; later calls reuse the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bus_info, container, false);
            initView();

            // Choosing Yes opens the system location settings, and No only closes the dialog. The
            // dialog is not shown when the activity is missing or finishing.
            if(!Constants.isLocationEnabled(ctx)){
                final AlertDialog dialog = new AlertDialog.Builder(ctx)
                        .setTitle("Location is disable")
                        .setMessage("Please turn on your location!")
                        .setPositiveButton(Html.fromHtml("<font color='#000000'>Yes</font>"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(Html.fromHtml("<font color='#000000'>No</font>"), null)
                        .create();
                if(getActivity() != null && ! getActivity().isFinishing()){
                    dialog.show();
                }
            }
            mFusedLocation = LocationServices.getFusedLocationProviderClient(ctx);
            // High-accuracy request paired with the callback below; the callback walks every
            // location in a batch, so only the last one stays in lat and lng.
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    for (Location location : locationResult.getLocations()) {
                        lat=String.valueOf(location.getLatitude());
                        lng=String.valueOf(location.getLongitude());
                        Log.e("TAG", lat+"\t"+lng);
                    }
                }
            };
        }

        // These steps sit outside the cached-view block and run on every onCreateView: the MapView
        // gets the saved state, and getMapAsync later calls onMapReady on the main thread.
        mapFragment = view.findViewById(R.id.map);
        mapFragment.onCreate(savedInstanceState);
        mapFragment.getMapAsync(this);

        // A new pager adapter is built on the child fragment manager each time. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment reaches resumed,
        // and setupWithViewPager builds the tabs from the pager's pages.
        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        vpAdapter.clearFrags();
        vpAdapter.addFragments(new StatusToday(), "Today Status");
        vpAdapter.addFragments(new StatusHistory(), "Status History");
        vpAdapter.addFragments(new DriverInfo(), "Driver Info");
        vp.setAdapter(vpAdapter);
        tab.setupWithViewPager(vp);

        return view;
    }

    private void initView() {
        layoutBottomSheetLt = view.findViewById(R.id.bottomSheetLt);
        // BottomSheetBehavior.from requires the sheet layout to be a direct child of a
        // CoordinatorLayout; otherwise it throws IllegalArgumentException.
        sheetBehavior = BottomSheetBehavior.from(layoutBottomSheetLt);
        tab = view.findViewById(R.id.tabs);
        vp = view.findViewById(R.id.viewPager);
        container = view.findViewById(R.id.container);
        ivUser = view.findViewById(R.id.ivUser);
        tvName = view.findViewById(R.id.tvName);

        // The profile picture is loaded only when a non-empty URL is stored; a failed load shows
        // the default user icon.
        if(! Constants.appData.getUserImage().equalsIgnoreCase("")){
            Picasso.get()
                    .load(Constants.appData.getUserImage())
                    .error(ctx.getDrawable(R.drawable.ic_user))
                    .into(ivUser);
        }

        tvName.setText(Constants.appData.getName());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Fetches at once when the map is ready; polls answered before it draw nothing.
        gmap = googleMap;
        // The traffic layer is turned on once here; replies that succeed clear the map again
        // before drawing their pin.
        gmap.clear();
        gmap.setTrafficEnabled(true);

        getBusLocation();
    }

    private AsyncCall getBusLocationCall;
    private void getBusLocation(){
        // When offline, nothing is fetched and the map keeps its last pin; the poller tries again
        // on its next tick.
        if(Constants.isOnline(ctx)){
            // An earlier fetch that is not already cancelled is cancelled, so the 20-second poll
            // and the map-ready fetch do not pile up requests.
            if(getBusLocationCall != null){
                if(! getBusLocationCall.isCancelled()){
                    getBusLocationCall.cancel(true);
                }
            }
            getBusLocationCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // Null responses are ignored, and so are replies that arrive before gmap is
                    // set.
                    if(response != null && gmap != null){
                        String resp = response.getResponseBody();
                        try {
                            JSONObject jmain = new JSONObject(resp);
                            // Here error is compared as the string "0"; any other value goes to
                            // the school branch further down.
                            if(jmain.getString("error").equalsIgnoreCase("0")){
                                JSONObject jobj = jmain.getJSONObject("response");
                                String lat = jobj.getString("latitude");
                                String lng = jobj.getString("longitude");

                                // The clear comes before any branch draws, so a reply with no
                                // usable location also removes the previous pin.
                                gmap.clear();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // With inJustDecodeBounds false, the pin resource is fully decoded
                                // into a bitmap instead of only being measured.
                                options.inJustDecodeBounds = false;
                                // An empty latitude or longitude means the server has no bus
                                // position; both must be present for the bus pin.
                                if(! lat.equalsIgnoreCase("") && ! lng.equalsIgnoreCase("")){
                                    // Coordinates arrive as strings and are parsed with
                                    // Double.valueOf; zoom level 16 brings the camera in close
                                    // around the pin.
                                    final LatLng latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
                                    Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin, options);
                                    // The marker and camera move are skipped while the activity is
                                    // finishing.
                                    if(! getActivity().isFinishing()){
                                        gmap.addMarker(new MarkerOptions()
                                                .position(latLng)
                                                .title("Bus")
                                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                                    }

                                }else if(! Constants.appData.getSchoolLat().equalsIgnoreCase("") && ! Constants.appData.getSchoolLng().equalsIgnoreCase("")){
                                    // No bus position yet: fall back to the school's location
                                    final LatLng latLng = new LatLng(Double.valueOf(Constants.appData.getSchoolLat()), Double.valueOf(Constants.appData.getSchoolLng()));
                                    Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin, options);
                                    if(! getActivity().isFinishing()) {
                                        gmap.addMarker(new MarkerOptions()
                                                .position(latLng)
                                                .title("Bus")
                                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                                    }

                                }else{
                                    // With neither a bus position nor a school position, the map
                                    // stays cleared and only a toast reports it.
                                    if(ctx != null){
                                        Toast.makeText(ctx, "No Location Found!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else if(! Constants.appData.getSchoolLat().equalsIgnoreCase("") && ! Constants.appData.getSchoolLng().equalsIgnoreCase("")){
                                // When the server reports an error, the pin goes to the school's
                                // stored location, when there is one.
                                final LatLng latLng = new LatLng(Double.valueOf(Constants.appData.getSchoolLat()), Double.valueOf(Constants.appData.getSchoolLng()));
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = false;
                                Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin, options);
                                if(! getActivity().isFinishing()) {
                                    gmap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title("Bus")
                                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                    gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply is logged, and its parse message is shown in a
                            // toast.
                            e.printStackTrace();
                            Log.e("Constraints", "onSuccessJsonEx: "+e.getLocalizedMessage());
                            Toast.makeText(ctx, ""+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // A failure only shows the response message; while the fragment is resumed,
                    // the poller tries again on its next tick.
                    if(response != null){
                        Log.e("Constraints", "onFailure: "+response.toString());
                        Toast.makeText(ctx, ""+response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Sends the request to the bus location endpoint; the reply comes back through the
            // listener above.
            getBusLocationCall.execute(BackEnd.GET_BUS_LOCATION_URL());
        }
    }

    private final String rad="50";
    /**
     * Handler() binds to the looper of the thread that creates the fragment, so the polling runs
     * on that thread.
     */
    private final Handler handler=new Handler();
    // Polls the bus location every 20 seconds while the fragment is resumed
    private final Runnable runnable=new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            // Each tick fetches and then reposts itself 20000 ms later, a loop that only
            // removeCallbacks in onPause ends.
            getBusLocation();
            handler.postDelayed(this, 20000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The MapView depends on its owner to forward lifecycle calls; resume, pause, destroy and
        // low memory are passed on here.
        mapFragment.onResume();
        // Posting without a delay makes the first poll run straight away on resume; together with
        // onMapReady this can start two fetches, and the second one cancels the first.
        handler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the runnable ends the poll loop, so no fetches run while the screen is not
        // resumed.
        handler.removeCallbacks(runnable);
        // A fetch still in flight is dropped too; onResume starts a new one.
        if (getBusLocationCall != null) {
            getBusLocationCall.cancel(true);
        }
        mapFragment.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so the MapView can release its map resources when the fragment is destroyed.
        mapFragment.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes low-memory events on to the MapView.
        mapFragment.onLowMemory();
    }

}
