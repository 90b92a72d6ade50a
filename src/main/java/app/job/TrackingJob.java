/*
 * Periodic background job, created through AppJobCreator. Each run logs a timestamp to file,
 * restarts the push service when its listener is active, sends a refresh event to the current
 * screen, then restarts GPS polling if the GPS module is ready. Errors in the push and refresh
 * steps are caught and logged, so the later steps still run.
 */
package app.job;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.evernote.android.job.Job;

import gps.GpsModule;

import app.core2.ZenlaroClientProxy;

import app.events3.EventSink;

import push.PushManager;

import screen.ScreenManager;

public class TrackingJob extends Job {

    /**
     * Needs a client proxy for its activity; without one the check is skipped. A ready module is
     * stopped, has its providers reinitialized, and starts polling again.
     */
    private void checkGpsStatus(){
        ZenlaroClientProxy clientProxy = ZenlaroClientProxy.getInstance();
        Log.i("android_job_tag", "checkGPSCapture() zenlaroClientProxy = " + clientProxy);
        if(clientProxy != null) {
            Object servicesContainer = clientProxy.getActivity().getSystemService(Context.LOCATION_SERVICE);
            LocationManager locationManager = (LocationManager) servicesContainer;
            GpsModule gpsModule = GpsModule.getInstance(locationManager);
            if (gpsModule.isReady()){
                Log.i("android_job_tag", "GPS is running");
                gpsModule.stopPolling();
                gpsModule.initProviders();
                gpsModule.startPolling();

            } else {
                Log.i("android_job_tag", "GPS is NOT running");
            }
        }
    }

    private void runPeriodicTasks() {
        try {
            // Full restart in order: the alarm is cancelled, the service is stopped and started,
            // then the repeating alarm is rescheduled. Nothing happens while the listener is
            // inactive.
            if (PushManager.isListenerActive(getContext())) {
                PushManager.cancelAlarm(getContext());
                PushManager.stopPushService(getContext());
                PushManager.startPushService(getContext());
                PushManager.scheduleRepeatingAlarm(getContext(), 0, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRefresh(){
        try {
            ZenlaroClientProxy clientProxy = ZenlaroClientProxy.getInstance();
            ScreenManager screenManager = (ScreenManager) clientProxy.getScreenManager();
            // The event fires only when a screen manager and its dispatcher both exist.
            if (screenManager != null) {
                int screenId = screenManager.getScreenId();
                EventSink eventSink = screenManager.getDispatcher();
                if (eventSink != null) {
                    // 248 is the refresh event
                    eventSink.handleEvent(screenId, 248, null);
                }
            }
        } catch (Exception e) {
            Log.e("android_job_tag", "sendRefreshEvent Exception: " + e.toString());
        }
    }

    @Override
    protected Result onRunJob(Params params) {
        FileLogger.appendLog(getContext(), "AndroidJob: " + FileLogger.formatTimestamp(System.currentTimeMillis()));
        runPeriodicTasks();

        sendRefresh();

        checkGpsStatus();
        // SUCCESS is returned whenever the three steps return normally; the job never asks for a
        // retry.
        return Result.SUCCESS;
    }
}
