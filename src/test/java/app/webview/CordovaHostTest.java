package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.manager.ManagerFactory;
import app.run.AppSession;

import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.cordova.ZenlaroCordovaWebViewInterface;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class CordovaHostTest {

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    @Test
    public void pluginReachesTheClientAndGetsItsActivityResult() throws Exception {
        ZenlaroClientMain43 host = (ZenlaroClientMain43) AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0)).activity();
        ManagerFactory managers = host.getStartupDelegate().getManagerFactory();
        CordovaPreferences preferences = new CordovaPreferences();
        ClientWebView webView = new ClientWebView(null, null, managers.getSyncManager(), null,
                CordovaWebViewImpl.createEngine(host, preferences));
        webView.init(host, new ArrayList<PluginEntry>(), preferences);

        final int[] resultFor = {0};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                resultFor[0] = requestCode;
            }
        };
        plugin.privateInitialize("probe", host, webView, preferences);
        assertSame(managers.getSyncManager(), ((ZenlaroCordovaWebViewInterface) plugin.webView).getSyncManager());

        host.startActivityForResult(plugin, new Intent(Intent.ACTION_GET_CONTENT), 7);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(7, resultFor[0]);
    }
}
