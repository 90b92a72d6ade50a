/*
 * Collects serialized events in a file-backed tape QueueFile and publishes them in batches to the
 * sync server's event endpoint. Producers use EventStreamConnection, a ByteArrayOutputStream bound
 * to the service; each flush hands the buffered bytes to writeToQueue as one queue element. The
 * publisher thread parses every element as JSON and POSTs the array with Basic credentials from
 * the option store, optionally through an HTTP proxy. The queue object is the lock that orders
 * writes, batch reads and removals across threads. writeToQueue relies on the queue that
 * onStartCommand opens.
 */
package com.zenlaro.client.android.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import app.core2.ZenlaroClientProxy;
import app.storage2.AppDirs;
import app.manager.AppSettings;
import transfer.TransferRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import com.squareup.tape.QueueFile;

import connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Buffers events in a file-backed queue. A background thread sends everything queued as one JSON
 * array every 30 s. The success handler is the only place queue.remove() is called; a failed publish
 * leaves the queue as it was.
 */
public class EventService extends Service implements Runnable {
    /**
     * Returned to bound clients; EventStreamConnection casts it back to reach this service
     * instance.
     */
    private final IBinder binder = new EventBinder();
    private final String publishPath = "/event-service/v1/publish";
    /**
     * The thread sleeps this long before each publish, so the first batch goes out 30 s after
     * start.
     */
    private final int publishIntervalMillis = 30 * 1000;
    private final String queueFileName = "event.queue";
    private Thread publisherThread;
    /**
     * getAndSet in onStartCommand lets only the first start open the queue and launch the thread;
     * onDestroy clears it so run() leaves its loop after the current sleep and publish.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Null if openQueue failed.
     */
    private QueueFile queue;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Invoked from Volley's listeners, or directly by publishEvents when it gives up before
     * sending.
     */
    private interface PublishCallback {
        void onResult(boolean success);
    }

    private JsonRequest<String> createPublishRequest(final String authContent, String requestUrl, final JsonArray payloads, final PublishCallback callback) {
        // Method 1 is Volley's POST, and the request body is the array's JSON text.
        return new JsonRequest<String>(1, requestUrl, payloads.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        new StringBuilder().append("publish events success with response ").append(response);
                        callback.onResult(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new StringBuilder().append("publish events failed: ").append(error.getMessage());
                callback.onResult(false);
            }
        }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String stringValue;
                try {
                    // Decodes the body with the charset taken from the response headers, falling
                    // back to the platform default if that name is unsupported.
                    stringValue = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    stringValue = new String(response.data, Charset.defaultCharset());
                }
                return Response.success(stringValue, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Basic " + authContent);
                return params;
            }
        };
    }

    /**
     * Each batch gets its own request queue, and the wrapper stops it as soon as a result arrives,
     * before passing the result on.
     */
    private void sendPublish(String requestUrl, String authContent, TransferRequest transferRequest, JsonArray payloads, final PublishCallback callback) {
        final RequestQueue requestQueue = Volley.newRequestQueue(this, buildProxyStack(transferRequest));
        requestQueue.add(createPublishRequest(authContent, requestUrl, payloads, new PublishCallback() {
            @Override
            public void onResult(boolean success) {
                requestQueue.stop();
                callback.onResult(success);
            }
        }));
    }

    private HurlStack buildProxyStack(final TransferRequest request) {
        return request != null && request.isValid() ? new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                return (HttpURLConnection) url.openConnection(
                        new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(request.getHost(), request.getPort()))
                );
            }
        } : null;
    }

    /**
     * Opening an existing file reuses it, so events queued before the service stopped are still
     * published. Exceptions reach onStartCommand, which logs them.
     */
    private QueueFile openQueue() throws Exception {
        String workDir = AppDirs.getInternalStorageDir(ZenlaroClientProxy.getInstance().getAppContext()).getPath();
        File queueFile = new File(workDir + File.separator + queueFileName);
        return new QueueFile(queueFile);
    }

    /**
     * Same construction as the token URL: protocol, host and any explicit port of SyncURL,
     * followed by publishPath. Null when SyncURL is unset, empty or malformed.
     */
    private String buildPublishUrl() {
        String result = null;
        try {
            String syncUrl = ZenlaroClientProxy.getInstance().getPrefs().getString("SyncURL", null);
            if (syncUrl == null || syncUrl.isEmpty()) {
                return null;
            }
            URL url = new URL(syncUrl);
            result = url.getProtocol() + "://" +
                    url.getHost() +
                    (url.getPort() == -1 ? "" : (":" + url.getPort())) +
                    publishPath;
        } catch (Exception e) {
            Log.e("EventService", "couldn't get request url to fetch auth token");
        }
        return result;
    }

    /**
     * IOExceptions from size or forEach reach run(), which logs them and tries again on the next
     * cycle.
     */
    private void publishQueuedEvents() throws IOException {
        final JsonParser parser = new JsonParser();
        final JsonArray events = new JsonArray();
        final int count;
        synchronized (queue) {
            // count is fixed here. The success handler calls remove() exactly this many times, so
            // events written while the publish is in flight are not included in that number.
            count = queue.size();
            new StringBuilder().append("load ").append(count).append(" events from queue");
            if (count == 0) {
                return;
            }
            // Reading under the lock keeps writes from landing while the file is iterated. Each
            // element must decode as UTF-8 and hold exactly one JSON value.
            queue.forEach(new QueueFile.ElementReader() {
                @Override
                public void read(InputStream in, int length) throws IOException {
                    JsonElement event = parser.parse(new InputStreamReader(in, "UTF-8"));
                    events.add(event);
                }
            });
        }
        publishEvents(events, new PublishCallback() {
            @Override
            public void onResult(boolean success) {
                // A failed publish leaves every element in place, so the same events are sent
                // again in a later batch together with newer ones.
                if (!success) {
                    return;
                }
                synchronized (queue) {
                    try {
                        // remove() drops elements from the head, so with 5 queued at read time and
                        // 2 added during the request, success removes the original 5 and leaves
                        // the 2 newer ones.
                        for (int i = 0; i < count; i++) {
                            queue.remove();
                        }
                    } catch (IOException e) {
                        // If removal stops partway, the unremoved part of the batch stays queued
                        // and is sent again.
                        Log.w("EventService", "failed to remove item from queue file", e);
                    }
                }
            }
        });
    }

    /**
     * Every early exit reports false, so the batch stays queued until credentials and SyncURL are
     * usable.
     */
    private void publishEvents(JsonArray payloads, PublishCallback callback) {
        AppSettings params = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getOptionStore();
        long participantId = params.getParticipantId();
        long secret = params.getSecret();
        if (!isAuthValid(participantId, secret)) {
            new StringBuilder().append("auth check failed, participantId = ").append(participantId).append(", secret = ").append(secret);
            callback.onResult(false);
            return;
        }

        String requestUrl = buildPublishUrl();
        if (requestUrl == null) {
            callback.onResult(false);
            return;
        }

        new StringBuilder().append("publish ").append(payloads.size()).append(" events to ").append(requestUrl);

        String authContent = participantId + ":" + secret;
        String base64AuthContent = Base64.encodeToString(authContent.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
        sendPublish(requestUrl, base64AuthContent, params.getProxyRequest(), payloads, callback);
    }

    /**
     * Runs on the producer's thread and appends one element per call, which the publisher later
     * parses as one JSON value.
     */
    public void writeToQueue(byte[] data) throws IOException {
        synchronized (queue) {
            new StringBuilder().append("write to queue:").append(new String(data, Charset.defaultCharset()));
            queue.add(data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The publisher loop sees this flag only after its current sleep and publish finish.
        running.set(false);
        if (queue != null) {
            try {
                queue.close();
            } catch (IOException e) {
                Log.w("EventService", "fail to close queue file", e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start returns without opening another queue or starting another thread.
        if (running.getAndSet(true)) {
            return super.onStartCommand(intent, flags, startId);
        }

        try {
            queue = openQueue();
        } catch (Exception e) {
            Log.w("EventService", "fail to get queue file", e);
        }
        publisherThread = new Thread(this, "event-publisher");
        publisherThread.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        // Each iteration sleeps first and then publishes; an interrupt is only logged, and the
        // loop continues while running is true.
        while (running.get()) {
            try {
                Thread.sleep(publishIntervalMillis);
                publishQueuedEvents();
            } catch (InterruptedException e) {
                Log.w("EventService", "event-publisher thread interrupted", e);
            } catch (IOException e) {
                Log.w("EventService", "fail to publish events", e);
            }
        }
    }

    /**
     * Accepts only participantId > 0 and secret >= 0.
     */
    private boolean isAuthValid(long participantId, long secret) {
        return !(participantId <= 0 || secret < 0);
    }

    private class EventBinder extends Binder {
        EventService getService() {
            return EventService.this;
        }
    }

    /**
     * Serves as both the ServiceConnection and the output stream. The latch opens on the first
     * onServiceConnected, and written bytes accumulate in the inherited buffer until flush hands
     * them to the service.
     */
    public static class EventStreamConnection extends ByteArrayOutputStream implements Connection, ServiceConnection {
        private Context context;
        private final CountDownLatch connectedLatch;
        private EventService eventService;

        public EventStreamConnection(Context context) {
            this.context = context;
            this.connectedLatch = new CountDownLatch(1);
        }

        @Override
        public void close() throws IOException {
            // A second close finds context null and only clears the service reference; bytes
            // written since the last flush are never queued.
            if (context != null) {
                context.unbindService(this);
                context = null;
            }
            eventService = null;
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            try {
                // The latch counts down only once, so after the first connection this returns at
                // once; the null check catches a later disconnect.
                if (!connectedLatch.await(5, TimeUnit.SECONDS)) {
                    Log.w("EventStreamConnection", "connect to event service timeout");
                    throw new IOException("connect to event service timeout");
                }
                if (eventService == null) {
                    Log.w("EventStreamConnection", "not connect to event service");
                    throw new IOException("not connect to event service");
                }
                // Returns this connection itself, so writes go into the buffer that flush sends.
                return this;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public InputStream openInputStream() throws IOException {
            throw new IOException("do not support get input stream");
        }

        /**
         * Each flush turns the whole buffer into exactly one queue element and then empties it.
         * Copying eventService into a local first means a concurrent onServiceDisconnected cannot
         * null it between the check and the write.
         */
        @Override
        public void flush() throws IOException {
            try {
                if (!connectedLatch.await(5, TimeUnit.SECONDS)) {
                    throw new IOException("connect to event service timeout");
                }
                EventService service = eventService;
                if (service == null) {
                    Log.w("EventStreamConnection", "already disconnect from event service");
                    throw new IOException("not connect to event service");
                }
                service.writeToQueue(toByteArray());
                reset();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to EventBinder holds only when the service runs in the same process, where
            // the binder is the local object.
            eventService = ((EventService.EventBinder) service).getService();
            connectedLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            eventService = null;
        }
    }
}
