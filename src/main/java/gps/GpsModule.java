/*
 * Runs continuous location tracking as a single shared instance. It registers itself for GPS and
 * network updates, keeps the best recent Location from those callbacks, and lets a
 * LocationPollTask copy that best location into a capped buffer of fixes at a fixed interval.
 * start checks location settings and permission before initProviders and startPolling; stopPolling
 * cancels the task and unregisters the updates. Buffered fixes are handed out, oldest first, and
 * removed either as a Hashtable keyed by fix time (collect) or as a ';'-joined text stream
 * (openInputStream).
 */
package gps;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import app.core2.ZenlaroClientProxy;
import app.store2.TableSource;
import connection.Connection;
import permission.PermissionRequester;
import permission.PermissionWaiter;

public class GpsModule implements LocationListener, Connection, TableSource {
	
    /**
     * Created on the first getInstance call; the LocationManager passed on later calls is ignored.
     */
    private static GpsModule instance;
    private final LocationManager locationManager;
    /**
     * Maps each provider name to whether this module has already requested updates from it, so
     * requestProvider registers each provider at most once per initProviders.
     */
    private final HashMap<String, Boolean> enabledProviders = new HashMap<String, Boolean>();
    private int minDistanceM;
    private long minTimeMs;
    /**
     * Written by onLocationChanged on the main looper and read by the poll task through
     * recordCurrentFix.
     */
    private Location bestLocation;
    /**
     * The last location added to the buffer, used to skip re-adding an unchanged best location on
     * later polls; stopPolling clears it.
     */
    private Location lastRecorded;

    /**
     * Used as a first-in, first-out queue: fixes are added at the end and always taken from index
     * 0.
     */
    private Stack<LocationFix> fixes = new Stack<LocationFix>();
    private LocationPollTask pollTask;
    private boolean ready = false;
    private long maxAgeMs;
    private LocationSettingsChecker settingsChecker;

    private GpsModule(LocationManager locationManager) {
        this.locationManager = locationManager;
        settingsChecker = new LocationSettingsChecker();
    }

    public synchronized static GpsModule getInstance(LocationManager locationManager) {
        if (instance == null)
            instance = new GpsModule(locationManager);
        return instance;
    }

    @Override
    public Hashtable stopAndCollect() {
        stopPolling();
        return this.collect();
    }

    /**
     * Returns false without doing anything if tracking is already running. Otherwise it returns
     * true only when tracking started and the GPS provider is enabled; a denied permission leaves
     * ready false.
     */
    @Override
    public boolean start(long minTimeMs, int minDistanceM, long maxAgeMs) {
        if (this.ready)
            return false;
        startIfPermitted(minTimeMs, minDistanceM, maxAgeMs);
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return this.isReady();
        return false;
    }

    @Override
    public Hashtable collect() {
        Hashtable result = new Hashtable();
        while(!fixes.isEmpty()) {
            LocationFix fix = fixes.remove(0);
            result.put(fix.timeString(), fix.toMap());
        }
        return result;
    }


    @Override
    public void close() throws IOException {
    }

    public long getMaxAgeMs() {
        return maxAgeMs;
    }

    /**
     * Picks the last known location with the smallest accuracy radius among the providers in
     * enabledProviders, or null if none has one.
     */
    private Location bestLastKnownLocation() {
        Location bestLocation = null;
            for (Map.Entry<String, Boolean> entry : this.enabledProviders.entrySet()) {
                Location location = locationManager.getLastKnownLocation(entry.getKey());
                if (location != null && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())){
                    bestLocation = location;
                }
            }
        return bestLocation;
    }

    public boolean isReady() {
        return ready;
    }

    public  synchronized void recordCurrentFix(){
        recordFix(bestLocation);
    }

    /**
     * Adds the location only while the buffer holds at most 10,000 fixes and only if it differs
     * from lastRecorded in position, accuracy, time or provider, or if the buffer is empty. A poll
     * that finds the same best location as last time therefore adds nothing.
     */
    private void recordFix(Location location) {

        if (fixes.size() <= 10_000 && location != null) { // cap the number of buffered fixes
            if (lastRecorded == null ||
                    !(lastRecorded.getLatitude() == location.getLatitude() &&
                            lastRecorded.getLongitude() == location.getLongitude() &&
                            lastRecorded.getAccuracy() == location.getAccuracy() &&
                            lastRecorded.getTime() == location.getTime() &&
                            lastRecorded.getProvider().equals(location.getProvider())) ||
                            fixes.size() == 0) {
                fixes.add(new LocationFix(location));
                lastRecorded = location;
            }
        }
    }

    @Override
    public synchronized InputStream openInputStream() throws IOException {
        StringBuilder buf = new StringBuilder();
        while(!fixes.isEmpty()) {
            LocationFix fix = fixes.remove(0);
            if(!buf.toString().equals("")) buf.append(";");
            buf.append(fix.toString());
        }
        return new ByteArrayInputStream(buf.toString().getBytes(Charset.defaultCharset()));
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return null;
    }

    public void startPolling() {
        pollTask = new LocationPollTask();
        pollTask.start(this);
    }

    /**
     * Clears the buffer and provider flags, seeds bestLocation from the last known locations, and
     * registers for GPS and network updates where the device has the provider and it is enabled.
     * ready is set to true even when neither provider could be requested.
     */
    public void initProviders() {
        fixes.clear();
        enabledProviders.clear();
        enabledProviders.put(LocationManager.GPS_PROVIDER, false);
        enabledProviders.put(LocationManager.NETWORK_PROVIDER, false);


        bestLocation = bestLastKnownLocation();
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    requestProvider(LocationManager.GPS_PROVIDER);
            }

        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            requestProvider(LocationManager.NETWORK_PROVIDER);
        }
        ready = true;

    }

    @SuppressLint("MissingPermission")
    private void requestProvider(String provider) {
        if(provider.equals(LocationManager.PASSIVE_PROVIDER))
            return;
        if(!enabledProviders.get(provider)) {
            enabledProviders.put(provider, true);
            locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, this, Looper.getMainLooper());
        }
    }

    private void startTracking(long minTimeMs, int minDistanceM, long maxAgeMs) {
        try {
            this.maxAgeMs = maxAgeMs;
            this.minTimeMs = minTimeMs;
            this.minDistanceM = minDistanceM;
            initProviders();
            startPolling();
        } catch (Exception e) {
            Log.e("GPSSingleton", "Exception in GPSModuleSingleton:" + e.toString());
        }

    }
   
    /**
     * The settings check blocks until it settles, and the permission request waits for an answer,
     * so tracking starts only after both have finished and only if permission was granted.
     */
    private void startIfPermitted(long minTimeMs, int minDistanceM, long maxAgeMs) {

        settingsChecker.resolveSettings(ZenlaroClientProxy.getInstance().getActivity());
        if(PermissionWaiter.requestPermissionsAndWait(PermissionRequester.LOCATION_PERMISSIONS,
        												ZenlaroClientProxy.getInstance().getActivity())) {
            startTracking(minTimeMs, minDistanceM, maxAgeMs);
        }else{
            Log.i("GPSSingleton", "Location permissions are required");
        }      
    }


    @Override
    public void onLocationChanged(Location location) {
        StringBuilder b = new StringBuilder();
        b.append("onLocationChanged:").append(location.getLatitude()).append(",").append(location.getLongitude()).append(" /").append(location.getAccuracy()).append("/").append(location.getProvider());

        if (bestLocation == null)
            bestLocation = location;
        else if(location.getTime() - bestLocation.getTime() <= maxAgeMs){
            if(location.getProvider().equals(bestLocation.getProvider()))
                bestLocation = location;
            else if(location.getAccuracy() < bestLocation.getAccuracy())
                bestLocation = location;
        }else if(location.getTime() - bestLocation.getTime() > maxAgeMs)
            bestLocation = location;    //Location is recorded in the polling thread

    }

    @Override
    public void onProviderDisabled(String provider) {
        StringBuilder b = new StringBuilder();
        b.append("onProviderDisabled:").append(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        StringBuilder b = new StringBuilder();
        b.append("onProviderEnabled:").append(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        StringBuilder b = new StringBuilder();
        String statusString;
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                statusString = "OUT_OF_SERVICE";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusString = "TEMPORARILY_UNAVAILABLE";
                break;
            case LocationProvider.AVAILABLE:
                statusString = "AVAILABLE";
                break;
            default: statusString = "unkown";
            }
        b.append("onStatusChanged:").append(provider).append(" status changed to:").append(statusString);
    }

    /**
     * Always stops first, so unlike start it also works while tracking is already running.
     */
    public void restart(int minTimeMs, int minDistanceM, long maxAgeMs) {
        stopPolling();
        startIfPermitted(minTimeMs, minDistanceM, maxAgeMs);
    }

    /**
     * Resets lastRecorded so that the first fix after a restart is recorded even if it equals the
     * last one.
     */
    public void stopPolling(){
        if (pollTask != null && !pollTask.isCancelled())
            pollTask.cancel(true);
        pollTask = null;
        locationManager.removeUpdates(this);
        ready = false;
        lastRecorded = null;
    }
}
