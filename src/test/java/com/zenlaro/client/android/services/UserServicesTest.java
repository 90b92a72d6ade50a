package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.SyncServer;

/** The helper services other apps start, answered by the sync server's auth routes. */
@RunWith(RobolectricTestRunner.class)
public class UserServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HubProbe hub;
    private AppSession session;
    private File data;
    private Application app;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = AppSession.copySample(tmp.newFolder("sync"));
        java.nio.file.Files.write(new File(data, "users/asmith.properties").toPath(), "password=depot7\n".getBytes("UTF-8"));
        // its question's enter script asks the server for two users, the second with a wrong
        // password; each call's answer comes as an event of its id, the hotkey of one answer
        AppSession.writeSynevel(data, 104, "name=Sign-in check\nquestions=1\nq1.type=3\nq1.jumpType=1\nq1.answers=1,2\n"
                + "q1.a1.text=jdoe\nq1.a1.hotkey=7\nq1.a1.next=-1\nq1.a2.text=asmith\nq1.a2.hotkey=8\nq1.a2.next=-1\n"
                + "q1.enter=" + authCall(7, "jdoe", "visit2024") + authCall(8, "asmith", "wrong") + "00\n");
        session = AppSession.launch(SyncServer.start(data, 0));
        ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory().getOptionStore()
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

    @Test
    public void userDnServiceReportsAnUnreachableServerAsAnError() throws Exception {
        SyncServer.stop();
        JSONObject answer = call(UserDNService.class,
                new JSONObject().put("externalEventId", 5).put("email", "jdoe@example.com"));
        assertEquals(0, answer.getInt("errorCode"));
    }

    /** MEL text constant (opcode 8): its UTF-8 bytes after their length. */
    private static String text(String s) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder("08");
        for (int n = b.length; ; n >>= 7) {
            boolean last = n < 0x40;
            hex.append(String.format("%02x", (n & 0x7f) | (last ? 0 : 0x80)));
            if (last) break;
        }
        for (byte c : b) hex.append(String.format("%02x", c));
        return hex.toString();
    }

    /** Statement 100 sets a global to connect(exec://*UserAuthService*, "", {JSON: the request}) (-52). */
    private static String authCall(int event, String id, String password) {
        String json = "{\"externalEventId\":" + event + ",\"id\":\"" + id + "\",\"password\":\"" + password + "\"}";
        return "e400" + text("c" + event) + "4c" + text("exec://*UserAuthService*") + text("") + "0901" + text("JSON") + "01" + text(json) + "000a";
    }

    @Test
    public void aScriptsServiceCallsAnswerItsQuestionWithTheServersReplies() throws Exception {
        session.back();
        session.waitForSync();
        session.tap("Sign-in check");
        // Android starts the services the script's calls name
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(UserAuthService.class.getName())) {
                Robolectric.buildService(UserAuthService.class, started).create().startCommand(0, 1);
            }
        }
        for (int i = 0; i < 200 && hub.received.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        session.waitForSync();
        session.tap("[FB_RB]");
        session.tap("[MAIN_MENU_BUTTON_0]");
        session.waitForSync();
        // each answer holds its call's reply, the JSON of the service's event
        String replies = new String(java.nio.file.Files.readAllBytes(new File(data, "replies/104-1.txt").toPath()), "UTF-8");
        assertTrue(replies, replies.contains("{\"extEventData\":") && replies.contains("uid=jdoe,ou=people,dc=example,dc=com"));
        assertTrue(replies, replies.contains("invalid credentials"));
    }
}
