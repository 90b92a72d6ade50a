/*
 * Asks Google Play Services to check that the device location settings meet a high-accuracy
 * request and, if the user can fix them, shows the system dialog. resolveSettings starts this
 * check and then blocks, polling a volatile flag until a callback settles it: a result status, a
 * connection failure or suspension, or the activity result delivered after the dialog.
 */
package gps;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.concurrent.TimeUnit;

import app.core2.BaseActivity;

public class LocationSettingsChecker {

    private final String logTag = "GPSSingleton";
    /**
     * Volatile because it is set by Play Services and activity callbacks and read by the waiting
     * loop on another thread.
     */
    private volatile boolean settled = false;
    private final int priority = 1;

    public LocationSettingsChecker() {

    }

    /**
     * Any exception from the availability check is logged and treated as not available.
     */
    private boolean isPlayServicesAvailable(Activity activity) {
        boolean result = false;
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            result = (googleAPI.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS);
        } catch (Exception e) {
            Log.e(logTag,Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Starts the connection and the settings check without waiting for either; the check's
     * callback is limited to 3 seconds and disconnects the client when it runs.
     */
    private void requestLocationSettings(Activity activity){
        final GoogleApiClient client = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .build();
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle connectionHint) {
                Log.i(logTag, "onConnected");
                // A successful connection only unregisters the callback; settled is left to the
                // settings result.
                client.unregisterConnectionCallbacks(this);

            }

            @Override
            public void onConnectionSuspended(int cause) {
                Log.i(logTag, "onConnectionSuspended");
                settled = true;
                client.unregisterConnectionCallbacks(this);
            }

        });

        client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.i(logTag, "onConnectionFailed: " + connectionResult.getErrorMessage());
                settled = true;
                client.unregisterConnectionFailedListener(this);
            }
        });

        client.connect();
        LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);        // 10 seconds, in milliseconds
        locationRequest.setFastestInterval(5 * 1000);  // 5 seconds, in milliseconds

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                .Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(client,builder.build());

        pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                Log.i(logTag, "onResult, status.getStatusCode() = " + status.getStatusCode());
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(logTag, "All location settings are satisfied.");
                        settled = true;
                        break;
                    // The dialog is started with request code 1 and settled stays false, so
                    // resolveSettings keeps waiting until the activity result listener sets it.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(logTag, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        settled = false;
                        try {
                            status.startResolutionForResult(activity, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(logTag, "PendingIntent unable to execute request.");
                            settled = true;
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        settled = true;
                        Log.i(logTag, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                    case LocationSettingsStatusCodes.TIMEOUT:
                        Log.i(logTag, "Timeout occured while requesting Google Play Services.");
                        settled = true;
                        break;
                    default:
                        settled = true;
                        break;
                }
                client.disconnect();
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Returns at once, without checking, for an activity that is not a BaseActivity or when Play
     * Services is unavailable. Otherwise the listener is installed before the check starts, so the
     * result of a settings dialog can end the wait.
     */
    public void resolveSettings(Activity activity) {
        if (!(activity instanceof BaseActivity))
            return;

        settled = false;

        ((BaseActivity)activity).setResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                Log.i(logTag, "onActivityResult");
                settled = true;
                return false;
            }
        });
        if (!isPlayServicesAvailable(activity)) {
            settled = false;
            Log.i(logTag, "No Google Play Services found");
            return;
        }
        requestLocationSettings(activity);
    // Sleeps in 50 ms steps until one of the callbacks sets settled; an interrupt is ignored and
    // the loop continues.
    while (! settled) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
