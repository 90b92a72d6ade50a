/*
 * Keeps a device auth token in a file under internal storage, fetched from the sync server's
 * token-exchange endpoint. Each start command posts refreshTask on the Handler, and while the
 * service is running the task calls refreshToken and reposts itself after currentDelayMillis. That
 * delay starts at one minute and becomes three hours once a response or a 404 arrives.
 * refreshToken sends a request only when the file is missing or older than the validity window,
 * using Basic credentials from the option store and an optional HTTP proxy. The success listener
 * writes the parsed token, and onDestroy stops the loop and the queue and deletes the file.
 */
package com.zenlaro.client.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import app.core2.ZenlaroClientProxy;
import app.storage2.AppDirs;
import app.manager.AppSettings;
import transfer.TransferRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.storage2.FileUtils;

public class AuthTokenService extends Service {
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms; serves both as the file age past which the token counts
     * as expired and as the reschedule delay after the server answers.
     */
    private final int tokenValidityMillis = 3 * 60 * 60 * 1000;//in milliseconds
    /**
     * 60,000 ms retry delay; nothing resets currentDelayMillis to it once it has been raised.
     */
    private final int defaultDelayMillis = 1 * 60 * 1000;//in milliseconds
    private final String logTag = getClass().getSimpleName();
    private final String tokenExchangePath = "/ui/token-exchange/device";
    private final String charsetName = "UTF-8";
    private final String authTokenKey = "auth_token";
    private final String tokenFileName = "jwt.token";
    /**
     * A Handler built without a Looper binds to the Looper of the thread constructing the service,
     * so refreshTask and its reposts all run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask;
    private RequestQueue requestQueue;
    /**
     * Written by the Volley response callbacks and read when refreshTask reposts itself.
     */
    private int currentDelayMillis = defaultDelayMillis;
    /**
     * Set in onCreate and cleared in onDestroy; refreshTask checks it before each run.
     */
    private boolean running;

    public AuthTokenService() {
        // The delay is read after refreshToken returns, and the request is asynchronous. For
        // example, the first run sends a request and reposts at 1 minute, and the response then
        // sets 3 hours. The next run finds a fresh file, sends nothing, and reposts at 3 hours.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    refreshToken();
                    handler.postDelayed(this, currentDelayMillis);
                } else {
                    stopRefreshing();
                }
            }
        };
    }

    /**
     * Stopping the previous queue first keeps at most one token request queue alive; a null stack
     * from buildProxyStack makes Volley fall back to its default stack.
     */
    private void sendTokenRequest(String requestUrl, String authContent, TransferRequest transferRequest) {
        if (requestQueue != null) requestQueue.stop();
        requestQueue = Volley.newRequestQueue(this, buildProxyStack(transferRequest));
        requestQueue.add(createTokenRequest(authContent, requestUrl));
    }

    /**
     * A null token, which is what a failed parse returns, leaves any existing file and its
     * modification time untouched.
     */
    private void saveToken(String token) {
        if (token == null) return;

        try {
            File tokenFile = getTokenFile();
            FileUtils.writeBytes(tokenFile, token.getBytes(charsetName));
            tokenFile.deleteOnExit();
        } catch (Exception e) {
            Log.e(logTag, "Couldn't create the auth token file. " + e.toString());
        }
    }

    /**
     * Returns null when the app context or storage directory lookup throws;
     * getTokenFileLastModified and onDestroy test for that.
     */
    private File getTokenFile() {
        File result = null;
        try {
            String workDir = AppDirs.getInternalStorageDir(ZenlaroClientProxy.getInstance().getAppContext()).getPath();
            result = new File(workDir + File.separator + tokenFileName);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return result;
    }

    /**
     * Returns null when the body is not a JSON object or has no auth_token key, since getString
     * throws for a missing key.
     */
    private String parseToken(String response) {
        String token = null;
        try {
            JSONObject jResponse = new JSONObject(response);
            token = jResponse.getString(authTokenKey);

        } catch (Exception e) {
            new StringBuilder().append("Couldn't parse JSON to get tocket from HTTP request response. Exception: ").append(e.toString());
        }
        return token;
    }

    /**
     * Returns null when no valid proxy is configured. An unresolved address leaves hostname
     * resolution to the HTTP proxy.
     */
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

    private String buildTokenUrl() {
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
                    tokenExchangePath;
        } catch (Exception e) {
            Log.e(logTag, "Couldn't get request url to fetch auth token");
        }
        return result;
    }

    private StringRequest createTokenRequest(final String authContent, String requestUrl) {

        // Method 0 is Volley's GET.
        return new StringRequest(0, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String token = parseToken(response);
                // The three-hour delay applies even if parseToken returned null.
                currentDelayMillis = tokenValidityMillis;
                saveToken(token);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new StringBuilder().append("Error received from http request: ").append(error);
                if (error != null) {
                    NetworkResponse httpError = error.networkResponse;
                    // Only a 404 stretches the schedule; any other error keeps retrying at the
                    // current delay.
                    if (httpError != null && httpError.statusCode == 404) {
                        currentDelayMillis = tokenValidityMillis;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Basic " + authContent);
                return params;
            }
        };
    }

    /**
     * Returns -1 when there is no file, so isTokenExpired computes now + 1, which always exceeds
     * the window and counts a missing file as expired.
     */
    private long getTokenFileLastModified() {
        File tokenFile = getTokenFile();
        if (tokenFile != null && tokenFile.exists()) {
            return tokenFile.lastModified();
        }
        return -1;
    }

    /**
     * Any exception, including one from the settings lookup chain, is logged and swallowed, so
     * refreshTask still reposts itself. NO_WRAP keeps the Base64 value on one header line;
     * participant 42 with secret 7 encodes the text "42:7".
     */
    private void refreshToken() {
        try {
            if (!isTokenExpired()) return;
            AppSettings params = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getOptionStore();
            long participantId = params.getParticipantId();
            long secret = params.getSecret();
            if (!isAuthValid(participantId, secret)) {
                new StringBuilder().append("Auth check failed, participantId = ").append(participantId).append(", secret = ").append(secret);
                return;
            }

            String requestUrl = buildTokenUrl();
            if (requestUrl == null) return;

            String authContent = participantId + ":" + secret;
            String base64AuthContent = Base64.encodeToString(authContent.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
            sendTokenRequest(requestUrl, base64AuthContent, params.getProxyRequest());
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * Reached only when refreshTask runs after running has been cleared.
     */
    private void stopRefreshing() {
        handler.removeCallbacks(refreshTask);
        handler = null;
        stopSelf();
    }

    /**
     * A file written 2 hours ago gives 7,200,000 ms, which is not above 10,800,000, so it is not
     * expired.
     */
    private boolean isTokenExpired() {
        long lastModified = getTokenFileLastModified();
        long now = new Date().getTime();
        return (now - lastModified) > tokenValidityMillis;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        // Deleting the token file means the next instance of the service requests a new token on
        // its first run.
        running = false;
        handler.removeCallbacks(refreshTask);
        if (requestQueue != null) requestQueue.stop();
        File tokenFile = getTokenFile();
        if (tokenFile != null && tokenFile.exists()) {
            tokenFile.delete();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command replaces any pending post of the task with an immediate one.
        // removeCallbacks in onDestroy drops all pending posts of it.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Accepts only participantId > 0 and secret >= 0.
     */
    private boolean isAuthValid(long participantId, long secret) {
        return !(participantId <= 0 || secret == Long.MIN_VALUE || secret < 0);
    }
}
