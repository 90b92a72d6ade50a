package com.zenlaro.client.android.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import app.foregroundservice.ForegroundService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExternalServiceBase is an Android-Service that is started by the Zenlaro Client with a JSON event.
 * It is recommended to use this as base class and override the corresponding methods
 * onDestroy, onStartCommand and onServiceBound.
 * <p>
 * For this purpose, a Messenger passes a message to the Zenlaro Client carrying
 * 1) an EventNum, so Zenlaro knows what the request came from
 * 2) a JSON String to map the data into a ZenlaroAPI Request object
 *
 * </p>
 */


public abstract class ExternalServiceBase extends ForegroundService {


    /**
     * Action the client's service must declare; the bind in onStartCommand looks for a service
     * with this action in the caller's package.
     */
    private final String eventAction = "com.zenlaro.client.android.EXT_EVENT";
    private final String jsonKey = "JSON";

    private final String eventSourceKey = "evtSrcId";
    private final String externalEventKey = "externalEventId";
    private final String callerAppKey = "callerAppID";
    private Messenger localMessenger = null;



    private Messenger serviceMessenger = null;
    private ServiceConnection serviceConnection;
    private boolean bound = false;
    private ComponentName connectedName;

    // stored to be passed to onServiceBound
    private JSONObject eventJson;
    private String jsonText = "";
    private int eventId = 0;

    /**
     * While true, sendEvent does nothing. It is set on destroy and on disconnect, and cleared on
     * each start and on each connect.
     */
    private boolean detached = false;


    /**
     * Sends the JSON to the client under the current event id. Before onServiceConnected,
     * serviceMessenger is null and the send fails; that failure, like any other, is only logged.
     */
    protected void sendEvent(JSONObject eventJson) {
        if (detached) {
            return;
        }

        try {
            Bundle dataBundle = new Bundle();
            dataBundle.putString(jsonKey, eventJson.toString());

            Message message = Message.obtain();
            // The event id read from the start JSON, so the client can match this message to the
            // request that started the service.
            message.what = eventId;
            // The cast keeps only the low 32 bits of the milliseconds, so the value can be
            // negative and repeats about every 49.7 days (2^32 ms).
            message.arg1 = (int) System.currentTimeMillis();
            // Replies from the client arrive at IncomingMessageHandler.
            message.replyTo = localMessenger;
            message.setData(dataBundle);

            serviceMessenger.send(message);

        } catch (Exception e) {
            Log.e("ExternalService", e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nobody binds to this service; it only binds outward to the client.
        return null;
    }

    /**
     * onServiceBound is called when a connection with the Client
     * is successfully bound to the Messenger.
     *
     * @param eventJson the JSON object received with the start intent
     */
    protected abstract void onServiceBound(JSONObject eventJson);


    /**
     * onCreate sets up the ServiceConnection and the Messenger
     */
    @Override
    public void onCreate() {
        super.onCreate();

        serviceConnection = new ServiceLinkConnection();
        localMessenger = new Messenger(new IncomingMessageHandler());
    }

    /**
     * onDestroy() unbinds from the ServiceLinkConnection from the Client process
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first, so sendEvent calls made from here on are dropped.
        detached = true;

        try {
            // Unbinds only if bindService was called. Any exception is logged
            // so destruction still finishes.
            if (bound) {
                unbindService(serviceConnection);
            }
        } catch (Exception ex) {
            Log.e("ExternalService", "Exception in onDestroy: " + ex);
        }
    }

    /**
     * onStartCommand extracts Intent extras. Moreover, it creates a JSONObject from the String JSON and
     * calls bindService() with a Intent containing all information.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        detached = false;

        // Service startup error handling
        if (intent == null || (jsonText = intent.getStringExtra(jsonKey)) == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        try {
            eventJson = new JSONObject(jsonText);

            // event id -- needed to send JSON back to Zenlaro
            if (eventJson.has(eventSourceKey)) {          // both tags are possible...
                // If neither key is present, eventId keeps its previous value (0 at first). A
                // non-numeric value throws JSONException, which skips the bind below.
                eventId = eventJson.getInt(eventSourceKey);
            }
            if (eventJson.has(externalEventKey)) {        // ... the latter one wins
                eventId = eventJson.getInt(externalEventKey);
            }

            // determine application package
            String clientId = intent.getStringExtra(callerAppKey);
            if (clientId == null) {
                Log.e("ExternalService", "Missing extra: " + callerAppKey);
                return super.onStartCommand(intent, flags, startId);
            }

            // start listener to connect back
            // we are looking for an application with the identified name that has installed a service with the desired intent action
            Intent serviceIntent = new Intent(eventAction);
            // Limits the bind to the package named in the callerAppID extra.
            serviceIntent.setPackage(clientId);

            // BIND_AUTO_CREATE starts the client service if needed. onServiceBound runs later,
            // from onServiceConnected, unless a connection to this package already exists; then it
            // runs here.
            if (serviceMessenger != null && connectedName != null && clientId.equals(connectedName.getPackageName())) {
                onServiceBound(eventJson);
            } else {
                bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
                bound = true;
            }

        } catch (JSONException ex) {
            Log.e("ExternalService", "Exception: " + ex.toString());
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private class ServiceLinkConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread once bound. The subclass gets the JSON parsed by the latest
            // onStartCommand.
            detached = false;

            // forward data
            serviceMessenger = new Messenger(service);
            connectedName = name;

            // call external handler
            onServiceBound(eventJson);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the next connect, sendEvent does nothing.
            detached = true;

            serviceMessenger = null;
        }
    }

    /**
     * Handles messages the client sends to localMessenger. It runs on the main looper because
     * onCreate creates it. Being static, it holds no reference to the service.
     */
    private static class IncomingMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            new StringBuilder().append("incoming data ")
                    .append("EventID=")
                    .append(msg.arg1)
                    .append(" StatusCode=")
                    .append(msg.arg2);
        }
    }

    /**
     * Sends one request on a queue of its own, which is stopped once the request has finished.
     */
    protected void sendOnce(HurlStack stack, Request<String> request) {
        final RequestQueue queue = Volley.newRequestQueue(getBaseContext(), stack);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> finished) {
                queue.stop();
            }
        });
        queue.add(request);
    }
}
