/*
 * Shows a Google map centered on the coordinates passed as latitude and longitude extras, with
 * buttons to switch the map type, toggle traffic and go back to the target. onCreate sets up the
 * full-screen layout and button listeners, finishes at once when maps are not available, then puts
 * the MapFragment's view into mapContainer and asks for the map asynchronously. onMapReady stores
 * googleMap and targetLocation, which onClick depends on; clicks that arrive before it runs are
 * ignored. The my-location layer is enabled only after the location permissions are granted.
 */
package com.zenlaro.client.android.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomButtonsController;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zenlaro.client.android.app.demo.R;

import app.core2.BaseActivity;

import maps.MapsAvailability;

import app.ui.style.ViewFactory;

import permission.PermissionCallback;
import permission.PermissionRequester;

@SuppressLint("ResourceAsColor")
public class GoogleMapsActivity extends BaseActivity implements ZoomButtonsController.OnZoomListener, View.OnClickListener, OnMapReadyCallback {

    /**
     * Intent extra keys that callers use for the target coordinates; a missing extra reads as 0.0.
     */
    public static String latitudeExtraKey = "latitude";
    public static String longitudeExtraKey = "longitude";

    private final int DEFAULT_ZOOM = 17;
    private GoogleMap googleMap;
    private LinearLayout mapContainer;
    private ImageView hybridButton;
    private ImageView satelliteButton;
    private ImageView normalButton;
    private ImageView locationButton;
    private LatLng targetLocation;
    private LinearLayout buttonBar;
    private MapFragment mapFragment;

    public GoogleMapsActivity() { }

    @Override
    public void onVisibilityChanged(boolean visible) { /* unused */ }

    @Override
    public void onClick(View v) {
        // googleMap stays null until onMapReady, so early clicks do nothing; targetLocation is set
        // in the same callback, so it is ready whenever googleMap is.
        if (googleMap == null) {
            return;
        }
        if (v.equals(satelliteButton)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (v.equals(normalButton)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (v.equals(hybridButton)) {
            // This button toggles the traffic layer and leaves the map type as it is.
            googleMap.setTrafficEnabled(!googleMap.isTrafficEnabled());
        } else if (v.equals(locationButton)) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(targetLocation));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set layout
        setContentView(R.layout.googlemaps_two_activity);
        // Touches are dropped while another window covers the layout.
        findViewById(R.id.mainlayout).setFilterTouchesWhenObscured(true);
        buttonBar = findViewById(R.id.ButtonBar);
        buttonBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        hybridButton = findViewById(R.id.HybridButton);
        satelliteButton = findViewById(R.id.SatelliteButton);
        normalButton = findViewById(R.id.NormalButton);
        locationButton = findViewById(R.id.LocationButton);
        hybridButton.setOnClickListener(this);
        satelliteButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);

        // Get reference to container
        mapContainer = findViewById(R.id.mapViewLayout);
        // Do we have GoogleMaps at all?
        if (!MapsAvailability.isAvailable(this)) {
            finish();
            return;
        }

        // reference map fragment
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mapView;
        // When no fragment with this id exists yet, inflating the fragment view registers it, so
        // the second lookup finds it.
        if (mapFragment == null) {
            // 1st time
            mapView = ViewFactory.inflateGoogleMapsFragmentView(inflater);
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        } else {
            // Re-use the existing fragment's view.
            mapView = mapFragment.getView();
            // A View can have only one parent, and addView throws IllegalStateException if the
            // reused map view is still attached elsewhere.
            ViewParent parent = mapView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mapView);
            }
            // Resumes the reused fragment directly when its view is moved into this activity.
            mapFragment.onResume();
        }
        mapContainer.addView(mapView);
        // The result arrives later in onMapReady, on the main thread.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            finish();
            result = true;
        }
        return result;
    }

    @Override
    public void onZoom(boolean zoomIn) { /* unused */ }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Removes any markers or shapes left on a reused map.
        googleMap.clear();
        PermissionRequester.requestPermissions(PermissionRequester.LOCATION_PERMISSIONS, this, new PermissionCallback() {
            @Override
            public void allPermissionsGranted() {
                // Runs only once all location permissions have been granted; setMyLocationEnabled
                // needs them.
                googleMap.setMyLocationEnabled(true);
            }

            @Override
            public void permissionsDenied(String[] permissions) { /* unused */ }
        });

        // The built-in my-location button is hidden; locationButton returns to targetLocation
        // instead.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        double latitude = getIntent().getExtras().getDouble(latitudeExtraKey);
        double longitude = getIntent().getExtras().getDouble(longitudeExtraKey);
        targetLocation = new LatLng(latitude, longitude);
        // Animates to zoom 17 over 1000 ms, with no completion callback.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLocation, DEFAULT_ZOOM), 1000, null);
    }

    private boolean paused;

    @Override
    protected void onPause() {
        super.onPause();
        // Set on pause and cleared again on the next resume.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
        }
    }
}
