package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.core2.BaseSplashActivity;
import app.run.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import server.SyncServer;

/** Event publish, token exchange and uploads against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File serverFolder;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        serverFolder = tmp.newFolder("server");
        File synevels = new File(serverFolder, "synevels");
        synevels.mkdirs();
        for (File f : new File("stubs/sample-sync/synevels").listFiles()) {
            Files.copy(f.toPath(), new File(synevels, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AppSession session = AppSession.launch(SyncServer.start(serverFolder, 0));
        ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory().getOptionStore()
                .setParticipant(42L, 4711L);
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private static boolean waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 200 && !file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return file.exists();
    }

    /** The start the launch made of the service: Robolectric records it, the service is run here. */
    private Intent startedByLaunch(Class<?> service) {
        Intent start = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                start = started;
            }
        }
        assertNotNull(start);
        return start;
    }

    @Test
    public void scriptEventsAreQueuedAndPublished() throws Exception {
        Intent intent = new Intent(app, EventService.class);
        EventService service = Robolectric.buildService(EventService.class, startedByLaunch(EventService.class)).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EventService.class), service.onBind(intent));

        // a script's event stream, opened as ConnectModule opens protocol 13
        EventService.EventStreamConnection stream = new EventService.EventStreamConnection(app);
        assertTrue(app.bindService(intent, stream, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        OutputStream out = stream.openOutputStream();
        out.write("{\"type\":\"visit\",\"customer\":\"Miller\"}".getBytes(StandardCharsets.UTF_8));
        out.flush();

        // the publisher's pass (it runs every 30 s)
        Method publish = EventService.class.getDeclaredMethod("publishQueuedEvents");
        publish.setAccessible(true);
        publish.invoke(service);
        File published = new File(serverFolder, "events/published.jsonl");
        assertTrue(waitFor(published));
        List<String> lines = Files.readAllLines(published.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("Miller"));
    }

    @Test
    public void aSecondStartKeepsOnePublisher() throws Exception {
        Intent intent = new Intent(app, EventService.class);
        ServiceController<EventService> controller = Robolectric.buildService(EventService.class, startedByLaunch(EventService.class)).create().startCommand(0, 1);
        // started again while it runs (the launcher's start after a sticky restart)
        controller.startCommand(0, 2);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EventService.class), controller.get().onBind(intent));
        EventService.EventStreamConnection stream = new EventService.EventStreamConnection(app);
        assertTrue(app.bindService(intent, stream, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        stream.openOutputStream().write("{\"type\":\"visit\",\"customer\":\"Miller\"}".getBytes(StandardCharsets.UTF_8));
        stream.flush();

        // the publisher's first pass comes 30 s after the start; the event is sent once
        File published = new File(serverFolder, "events/published.jsonl");
        for (int i = 0; i < 1500 && !published.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, Files.readAllLines(published.toPath()).size());
    }

    @Test
    public void deviceTokenIsFetchedAndKept() throws Exception {
        Robolectric.buildService(AuthTokenService.class, startedByLaunch(AuthTokenService.class)).create().startCommand(0, 1);
        File token = new File(app.getFilesDir(), "jwt.token");
        assertTrue(waitFor(token));
        // the token the server issued to participant 42
        byte[] issued = Files.readAllBytes(new File(serverFolder, "tokens/42").toPath());
        assertEquals(new String(issued, StandardCharsets.UTF_8), new String(Files.readAllBytes(token.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void waitingFileIsUploadedAndRemoved() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        File waiting = new File(app.getFilesDir(), "upload");
        waiting.mkdirs();
        Files.write(new File(waiting, "visit.jpg").toPath(), new byte[] {1, 2, 3, 4});
        Files.write(new File(waiting, "visit.jpg.meta").toPath(), "{\"synevel\":100}".getBytes(StandardCharsets.UTF_8));

        Robolectric.buildService(UploadService.class, startedByLaunch(UploadService.class)).create().startCommand(0, 1);
        File uploaded = new File(serverFolder, "uploads/visit.jpg");
        assertTrue(waitFor(uploaded));
        for (int i = 0; i < 100 && new File(waiting, "visit.jpg").exists(); i++) {
            Thread.sleep(25);
        }
        assertFalse(new File(waiting, "visit.jpg").exists());
        // the server has answered (the client removed its file), so the stored part is whole
        assertEquals(4, uploaded.length());
    }
}
