/*
 * Obtains one location fix within a timeout. When built with waitForFix, the constructor starts a
 * worker thread that requests location permission and then registers for GPS and network updates.
 * getFix polls until a fix with accuracy of 200 m or better arrives, both providers are
 * unavailable, permission is denied, or the timeout runs out, and returns the best fix seen as a
 * GpsCoordinate. Provider and status callbacks switch the enabled flags that keep the wait going,
 * and close unregisters the updates.
 */
package gps;

import android.annotation.SuppressLint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import app.core2.ZenlaroClientProxy;
import connection.Connection;
import permission.PermissionCallback;
import permission.PermissionRequester;

public class SingleFixLocator implements LocationListener, Connection, Runnable {

    private final boolean waitForFix;
    private final LocationManager locationManager;
    /**
     * Holds the most accurate fix accepted so far; written by location callbacks and read by the
     * thread calling getFix.
     */
    private volatile Location lastLocation = null;
    private boolean active = false;
    private long fixStart = 0;
    private volatile boolean gpsEnabled = false;
    private volatile boolean networkEnabled = false;
    /**
     * Default wait of 30 seconds, used when the constructor is given zero or a negative timeout.
     */
    private long timeoutMs = 30000;
    private long lastFixTime = 0;
    private Thread thread;
    private volatile boolean permissionChecked = false;
    private volatile boolean permissionGranted = false;

    public SingleFixLocator(LocationManager locationManager, long timeoutMs, boolean waitForFix){
        this.waitForFix = waitForFix;

        this.locationManager = locationManager;
        if (timeoutMs > 0)
            this.timeoutMs = timeoutMs;

        // A provider counts as enabled only if the device has it and it is switched on at
        // construction time.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        // active is set before the thread starts because requestUpdates does nothing while it is
        // false.
        if(waitForFix) {
            active = true;
            thread = new Thread(this);
            thread.start();
        }


    }

    /**
     * Also clears lastLocation, so a later getFix cannot return a fix from before the stop.
     */
    private void stopLocating() {
        requestUpdates(false);
        active = false;
        lastLocation = null;
    }

    private void startLocating() {
       active = true;
       requestUpdates(true);
    }

    @Override
    public void close() throws IOException {
        if(waitForFix) {
            stopLocating();
        }
    }

    /**
     * Without waitForFix, returns an empty coordinate at once. Otherwise it checks every 200 ms;
     * the timeout clock is reset on each pass until the permission answer arrives. For example,
     * with a 30 s timeout and a permission dialog open for 10 s, the wait can last about 40 s.
     */
    public GpsCoordinate getFix(){
        if (!waitForFix) {
            return new GpsCoordinate();
        }

        fixStart = System.currentTimeMillis();

        while ((gpsEnabled || networkEnabled) && active &&
               fixStart + timeoutMs > System.currentTimeMillis()) {
            if(!permissionChecked) { // restart the timeout until the permission request has been answered
                fixStart = System.currentTimeMillis();
            }else  if(!permissionGranted){
                break;
            }
            // A fix within 200 m ends the wait early; a less accurate fix is never stored by
            // onLocationChanged until one within 200 m has been accepted.
            if(lastLocation != null && lastLocation.getAccuracy() <= 200)
                break;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If the loop ended on timeout or permission denial, this still returns any fix accepted
        // before then.
        if (lastLocation != null)
            return new GpsCoordinate(lastLocation.getLatitude(), lastLocation.getLongitude());

        return new GpsCoordinate();
    }

    /**
     * Has no effect unless active. Starting clears permissionChecked, so getFix keeps restarting
     * its timeout until one of the permission callbacks answers.
     */
    public void requestUpdates(boolean requestingUpdates) {

        if(active) {
            permissionChecked = false;
            if (requestingUpdates) {
                PermissionRequester.requestPermissions(PermissionRequester.LOCATION_PERMISSIONS,
                        ZenlaroClientProxy.getInstance().getActivity(), 
                        new PermissionCallback() {
                            @Override
                            @SuppressLint("MissingPermission")
                            public void allPermissionsGranted() {
                                permissionGranted = true;
                                permissionChecked = true;
                                if (gpsEnabled){
                                    // Each enabled provider gets continuous updates with no
                                    // minimum time or distance plus a one-shot request by accuracy
                                    // class, all delivered on the main looper.
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 0f, SingleFixLocator.this, Looper.getMainLooper());
                                    Criteria locCriteria = new Criteria();
                                    locCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                                    locationManager.requestSingleUpdate(locCriteria, SingleFixLocator.this, Looper.getMainLooper());
                                }
                                if (networkEnabled){
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0l, 0f, SingleFixLocator.this, Looper.getMainLooper());
                                    Criteria locCriteria = new Criteria();
                                    locCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
                                    locationManager.requestSingleUpdate(locCriteria, SingleFixLocator.this, Looper.getMainLooper());
                                }
                            }

                            @Override
                            public void permissionsDenied(String[] permissions) {
                                permissionGranted = false;
                                permissionChecked = true;
                            }
                        });
            } else {
                locationManager.removeUpdates(this);
            }
        }
    }

    /**
     * Blocks for up to the timeout in getFix, then yields "lat:lon", or an empty stream if no fix
     * was obtained.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        String locstring = getFix().toString();
        return new ByteArrayInputStream(locstring.getBytes(Charset.defaultCharset()));
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (lastLocation == null) {
            if(location.getAccuracy() <= 200) {
                lastFixTime = System.currentTimeMillis();
                lastLocation = location;
            }
        } else if (location.getAccuracy() < lastLocation.getAccuracy()) {
            lastLocation = location;
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        if(provider.equals(LocationManager.GPS_PROVIDER)){
            gpsEnabled = false;
        }else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
            networkEnabled = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if(provider.equals(LocationManager.GPS_PROVIDER)){
            gpsEnabled = true;
        }else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
            networkEnabled = true;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if(status != LocationProvider.AVAILABLE){
            if(provider.equals(LocationManager.GPS_PROVIDER)){
                gpsEnabled = false;
            }else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
                networkEnabled = false;
            }
        }else{
            if(provider.equals(LocationManager.GPS_PROVIDER)){
                gpsEnabled = true;
            }else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
                networkEnabled = true;
            }
        }
    }


    @Override
    public void run() {
        try {

            Looper.prepare();

            startLocating();
        } catch (Throwable t) {

        }
    }





}
