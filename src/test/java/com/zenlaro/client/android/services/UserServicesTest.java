package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import app.core2.BaseSplashActivity;
import app.run.AppSession;

import com.zenlaro.client.android.extevents.HubProbe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.SyncServer;

/** The helper services other apps start, answered by the sync server's auth routes. */
@RunWith(RobolectricTestRunner.class)
public class UserServicesTest {

    private HubProbe hub;
    private Application app;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        ((BaseSplashActivity) session.activity()).getClientSession().getManagerFactory().getOptionStore()
                .setParticipant(42L, 4711L);
        hub = new HubProbe(app);
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private JSONObject call(Class<? extends Service> service, JSONObject request) throws Exception {
        Intent start = new Intent(app, service).putExtra("JSON", request.toString()).putExtra("callerAppID", app.getPackageName());
        Robolectric.buildService(service, start).create().startCommand(0, 1);
        Message answer = null;
        for (int i = 0; i < 200 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            for (Message m : hub.received) {
                if (m.what == request.getInt("externalEventId")) {
                    answer = m;
                }
            }
        }
        assertNotNull(answer);
        return new JSONObject(new JSONObject(answer.getData().getString("JSON")).getString("extEventData"));
    }

    @Test
    public void userAuthServiceAuthenticatesAtTheServer() throws Exception {
        JSONObject answer = call(UserAuthService.class,
                new JSONObject().put("externalEventId", 3).put("id", "jdoe").put("password", "visit2024"));
        assertEquals("success", answer.getString("status"));
        assertEquals("uid=jdoe,ou=people,dc=example,dc=com", answer.getString("dn"));
    }

    @Test
    public void userDnServiceFindsTheUserByEmail() throws Exception {
        JSONObject answer = call(UserDNService.class,
                new JSONObject().put("externalEventId", 4).put("email", "jdoe@example.com"));
        assertEquals("uid=jdoe,ou=people,dc=example,dc=com", answer.getString("dn"));
        assertEquals("John Doe", answer.getJSONObject("attributes").getJSONArray("cn").getString(0));
    }
}
