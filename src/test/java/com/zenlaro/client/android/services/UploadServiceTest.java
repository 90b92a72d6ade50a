package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.core2.BaseSplashActivity;
import app.run.AppSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.SyncServer;

/** A file waiting in the upload folder goes to the sync server's upload route and leaves the device. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    @Test
    public void waitingFileIsUploadedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File serverFolder = tmp.newFolder("server");
        File synevels = new File(serverFolder, "synevels");
        synevels.mkdirs();
        for (File f : new File("stubs/sample-sync/synevels").listFiles()) {
            Files.copy(f.toPath(), new File(synevels, f.getName()).toPath());
        }
        AppSession session = AppSession.launch(SyncServer.start(serverFolder, 0));
        ((BaseSplashActivity) session.activity()).getClientSession().getManagerFactory().getOptionStore()
                .setParticipant(42L, 4711L);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        File waiting = new File(app.getFilesDir(), "upload");
        waiting.mkdirs();
        Files.write(new File(waiting, "visit.jpg").toPath(), new byte[] {1, 2, 3, 4});
        Files.write(new File(waiting, "visit.jpg.meta").toPath(), "{\"synevel\":100}".getBytes(StandardCharsets.UTF_8));

        // the launch started it; Robolectric records the start, the service runs here
        Intent start = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (UploadService.class.getName().equals(started.getComponent().getClassName())) {
                start = started;
            }
        }
        assertNotNull(start);
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        File uploaded = new File(serverFolder, "uploads/visit.jpg");
        for (int i = 0; i < 200 && (!uploaded.exists() || new File(waiting, "visit.jpg").exists()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(uploaded.exists());
        assertEquals(4, uploaded.length());
        assertFalse(new File(waiting, "visit.jpg").exists());
    }
}
