/*
 * Runs a background loop that uploads pending meta files to a media upload endpoint.
 * onStartCommand loads configuration and starts at most one live UploadThread. While the volatile
 * running flag (set in onCreate, cleared in onDestroy) stays true, that thread reloads
 * configuration, checks the network and the uploader, resolves the URL from the config pool or
 * from the sync URL, and hands each file to the shared MetaFileUploader. loadConfig writes the
 * fields uploadUrl, wifiOnly and poolId, and the thread's pool lookups read them, so loadConfig
 * must run before any pool read.
 */
package com.zenlaro.client.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import app.manager.AppSettings;
import app.manager.ManagerFactory;

import app.synevel.MasterdataCBO;

import app.core2.ZenlaroClientProxy;

import app.upload.MetaFileUploader;

import services.ServiceLocator;

import app.crypto.Cipher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class UploadService extends Service {

    private static final String TAG = UploadService.class.getSimpleName();

    /**
     * Kept so startUploadThread can tell whether an earlier loop is still alive.
     */
    private Thread uploadThread;

    /**
     * Shared by every pass of the loop; its isUploading state stops a pass from starting a second
     * upload while one is in progress.
     */
    private MetaFileUploader uploader = new MetaFileUploader();
    /**
     * Volatile because onCreate and onDestroy write it on the service's thread while UploadThread
     * reads it between passes and between files.
     */
    private volatile boolean running;

    /**
     * Holds the masterdata key built by buildUploadUrlKey, not the URL itself; the URL is read
     * from the pool entry stored under this key.
     */
    private String uploadUrl = "";

    private String wifiOnly = "";

    /**
     * Stays -1 until findPoolId finds a pool that holds the upload key.
     */
    private long poolId = -1;

    /**
     * Scans every pool id and keeps the last one whose masterdata lookup for the key is non-null,
     * so with matches in pools 3 and 7 it returns 7; with no match it returns -1.
     */
    private long findPoolId(String uploadUrlKey) throws Exception {
        long poolIds[] = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getPlatform().getRecordStore().getSequences().listPoolIds();
        long poolId = -1;
        for (long pId : poolIds) {
            MasterdataCBO mdc = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getPlatform().getRecordStore().getSequences().getMasterdata(pId, uploadUrlKey);
            if (mdc != null) {
                poolId = pId;
            }
        }
        return poolId;
    }
    /**
     * Builds both keys from the webservice system id, then locates the pool. Exceptions are only
     * logged, so if findPoolId fails, the keys are already updated while poolId keeps its previous
     * value.
     */
    private void loadConfig() {
        try {
            String systemId = getWebserviceSystemId();
            uploadUrl = buildUploadUrlKey(systemId);
            wifiOnly = buildWifiOnlyKey(systemId);
            poolId = findPoolId(uploadUrl);
            Log.i(TAG, "uploadUrlMD = " + uploadUrl);
            Log.i(TAG, "wifiOnly = " + wifiOnly);
            Log.i(TAG, "poolId = " + poolId);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Starts a new loop only when none exists or the earlier one has ended, so repeated start
     * commands don't create parallel upload threads.
     */
    private void startUploadThread() {
        if (uploadThread == null || !uploadThread.isAlive()) {
            uploadThread = new UploadThread();
            uploadThread.start();
        }
    }


    private class UploadThread extends Thread {

        /**
         * One pass of the loop: any early return just ends the pass, and run waits a minute before
         * the next one. Configuration is reloaded first, so changes to preferences or to the pool
         * take effect on the next pass.
         */
        private void uploadPending() throws Exception {
            loadConfig();

            if (!isNetworkAvailable()) {
                return;
            }

            // Skips the pass while an earlier upload is still running on the shared uploader.
            if (uploader.isUploading()) {
                return;
            }

            String url = resolveUploadUrl();
            Log.i(TAG, "Upload URL=" + url);

            if (url == null || url.isEmpty()) {
                return;
            }

            AppSettings convas = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getOptionStore();
            long clientId = convas.getParticipantId();
            long systemId = convas.getSecret();

            if (!isValidIds(clientId, systemId)) {
                return;
            }

            // Builds the Basic credential from clientId:systemId; for 42 and 7, the bytes of
            // "42:7" encode to NDI6Nw==, and NO_WRAP keeps the result free of line breaks.
            String clientIdSystemIdBase64 = Base64.encodeToString((clientId + ":" + systemId).getBytes(Charset.defaultCharset()), Base64.NO_WRAP);

            // Stops at the first failed upload, or once running turns false, and leaves the
            // remaining files for a later pass.
            for (File metaFile : uploader.listMetaFiles()) {
                if (!running) {
                    return;
                }

                if (!uploader.upload(url, metaFile, clientIdSystemIdBase64, convas.getProxyRequest())) {
                    return;
                }
            }
        }

        /**
         * Accepts a positive client id and a non-negative system id; for example, (42, 0) passes,
         * while (0, 7) and (42, -1) fail.
         */
        private boolean isValidIds(long clientId, long systemId) {
            return clientId > 0 && systemId != Long.MIN_VALUE && systemId >= 0;
        }

        /**
         * Resolves the masterdata record with the compression codec and the cipher that the
         * manager factory picks for it, then reads the nested map under keyValuePairs and then
         * valKey. A missing record, cipher, map or key gives null. Exceptions, including a
         * non-string value failing the cast, are logged and also give null.
         */
        private String readPoolValue(long poolId, String mdKey, String valKey) {
            final String DEFAULT_DATA_KEY = "keyValuePairs";
            String value = null;
            try {
                ManagerFactory manager = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
                ServiceLocator services = manager.getPlatform();
                MasterdataCBO mdc = services.getRecordStore().getSequences().getMasterdata(poolId, mdKey);
                if (mdc == null) return value;
                Cipher cipherText = manager.cipherFor(mdc);
                if (cipherText == null) return value;
                mdc.resolvePayload(services.getCompressionCodec(), cipherText);
                Object payload = mdc.getPayload();
                if (payload instanceof Map) {
                    Object dataMap = ((Map) payload).get(DEFAULT_DATA_KEY);
                    if (dataMap instanceof Map) {
                        Object valueObj = ((Map) dataMap).get(valKey);
                        if (valueObj != null){
                            value = (String)valueObj;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while define uploadUrl: " + Log.getStackTraceString(e));
            }
            return value;
        }

        // look for URL in config pool
        private String resolveUploadUrl() {
            // Prefers the uploadURL value stored in the configured pool; an empty value counts as
            // absent.
            String url = readPoolValue(poolId, uploadUrl, "uploadURL");
            if (url != null && !url.isEmpty()) {
                return url;
            }

            // default URL relative to sync URL
            String syncUrl = ZenlaroClientProxy.getInstance().getPrefs().getString("SyncURL", null);
            if (syncUrl == null || syncUrl.isEmpty()) {
                return null;
            }

            try {
                URL sync = new URL(syncUrl);

                return
                        sync.getProtocol() + "://" +
                        sync.getHost() +
                        (sync.getPort() == -1 ? "" : (":" + sync.getPort())) +
                        "/dmut";

            } catch (MalformedURLException e) {
            }

            return null;
        }

        /**
         * A missing Enabled value counts as Wi-Fi only. Otherwise Boolean.parseBoolean applies, so
         * only "true" in any letter case restricts uploads, and a value such as "yes" does not.
         */
        private boolean isWifiOnly() {
            String str = readPoolValue(poolId, wifiOnly, "Enabled");
            Log.i(TAG, "WiFi only = " + str);
            return str == null || Boolean.parseBoolean(str);
        }

        // Network
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) ZenlaroClientProxy.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // From API 23 the active network's capabilities decide; older versions use
            // NetworkInfo. In both branches the Wi-Fi test comes first, so the pool is read for
            // the Wi-Fi-only flag only when the device is on another transport.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = connectivityManager.getActiveNetwork();
                if (nw == null) {
                    return false;
                }
                NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || !isWifiOnly());
            }
            else {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected()
                        && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || !isWifiOnly());
            }
        }
        @Override
        public void run() {
            // Repeats passes every 60 seconds while running is true; exceptions from a pass are
            // logged, so one failure doesn't end the loop. After onDestroy clears running, the
            // thread ends once the current pass or wait returns.
            while (running) {
                try {
                    uploadPending();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                }
                if (running) {
                    try {
                        synchronized (this) {
                            // wait needs the monitor of this thread object, hence the synchronized
                            // block.
                            wait(60 * 1000);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    String buildUploadUrlKey(String systemId) {
        return "L_" + systemId +"_CNFG_MediaUploadURL";
    }

    /**
     * Reloads the preferences first, so a system id changed since the last pass is seen; if the
     * reload fails, the error is ignored and the values already loaded are read.
     */
    String getWebserviceSystemId() {
        try {
            ZenlaroClientProxy.getInstance().getPrefs().reload();
        } catch (Exception e) {
            String message = "Exception =" + Log.getStackTraceString(e);
        }
        return ZenlaroClientProxy.getInstance().getPrefs().getString("WebserviceSystemID", "");

    }


    String buildWifiOnlyKey(String systemId) {
        return "L_" + systemId + "_CNFG_MediaUploadWiFiOnly";
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    /**
     * Each start command reloads configuration before starting the loop; the loop also reloads it
     * on every pass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadConfig();
        startUploadThread();
        return super.onStartCommand(intent, flags, startId);
    }
}
