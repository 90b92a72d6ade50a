/*
 * Splash activity for the app: it gives BaseSplashActivity the screen factory, the app container
 * and the feature list, and it also serves as the CordovaInterface host for plugins. It owns a
 * cached thread pool handed to plugins and keeps one plugin that receives activity results;
 * setActivityResultCallback or startActivityForResult sets that plugin. Permission checks return
 * false for every input and permission requests do nothing.
 */
package com.zenlaro.client.android.app;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.core.SplashScreenPrefs;
import app.core.AppContainer;
import app.core.DefaultAppContainer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;

import app.core2.BaseSplashActivity;

import app.events3.EventOptions;

import app.screen2.ScreenFactory;
import app.screen2.ExtendedScreenFactory;

import maps.MapsAvailability;

// NOTE: the CordovaInterface interface is implemented plainly here.
public class ZenlaroClientMain43 extends BaseSplashActivity implements CordovaInterface {

    /**
     * A cached pool creates threads on demand and reuses idle ones; the same instance is returned
     * to every caller.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    protected ScreenFactory createEngineSource() {
        return new ExtendedScreenFactory();
    }

    @Override
    protected AppContainer createAppContainer(SplashScreenPrefs splashScreenPrefs, EventOptions eventOptions) {
        return new DefaultAppContainer(splashScreenPrefs, eventOptions);
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    protected List<Byte> getCameraFeatures(Context context) {
        // Starts from the base feature list and adds the value 15 only when maps are available on
        // the device.
        List<Byte> features = buildSupportedFeatures(context);
        if(MapsAvailability.isAvailable(context)) {
            features.add((byte) 15);
        }
        return features;
    }

    /**
     * The plugin that receives activity results.
     */
    private CordovaPlugin activityResultPlugin;

    @Override
    public void onActivityResult(int future, int resultCode, Intent data) {
        if (activityResultPlugin != null) {
            // Only the most recently registered plugin gets the result; the superclass is called
            // after it either way.
            activityResultPlugin.onActivityResult(future, resultCode, data);
        }
        super.onActivityResult(future, resultCode, data);
    }

    @Override
    public Object onMessage(String s, Object o) {
        LOG.d(TAG, "onMessage(" + s + "," + o + ")");
        // Messages are only logged, and null is returned for all of them.
        return null;
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultPlugin = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int future) {
        // The plugin is stored before the launch, so the result reaches it in onActivityResult.
        activityResultPlugin = plugin;
        super.startActivityForResult(intent, future);
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    // Permission handling is stubbed.
    @Override
    public boolean hasPermission(String perm) {
        return false;
    }
    @Override
    public void requestPermission(CordovaPlugin plugin, int arg1, String perm) {}
    @Override
    public void requestPermissions(CordovaPlugin plugin, int arg1, String[] perm) {}

    @Override
    public void onSplashTimeout(int softInputMode) {
        // Applies the soft input mode handed over when the splash timeout ends.
        getWindow().setSoftInputMode(softInputMode);
    }
}
