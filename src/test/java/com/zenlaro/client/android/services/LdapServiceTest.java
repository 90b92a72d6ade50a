package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.zenlaro.client.android.extevents.HubProbe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class LdapServiceTest {

    private InMemoryDirectoryServer directory;

    @Before
    public void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=reader", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe",
                "sn: Doe", "mail: jdoe@example.com");
        directory.startListening();
    }

    @After
    public void stopDirectory() {
        directory.shutDown(true);
    }

    @Test
    public void searchResultReachesTheClientUnderTheEventId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HubProbe hub = new HubProbe(app);

        JSONObject request = new JSONObject()
                .put("externalEventId", 77)
                .put("host", InetAddress.getLoopbackAddress().getHostAddress())
                .put("port", directory.getListenPort())
                .put("bindDN", "cn=reader")
                .put("bindPassword", "secret")
                .put("baseDN", "dc=example,dc=com")
                .put("searchFilter", "(mail=jdoe@example.com)");
        Intent start = new Intent(app, LdapService.class)
                .putExtra("JSON", request.toString())
                .putExtra("callerAppID", app.getPackageName());
        LdapService service = Robolectric.buildService(LdapService.class, start).create().startCommand(0, 1).get();

        Message event = hub.await();
        assertNotNull(event);
        assertEquals(77, event.what);
        // while it runs, its status notification offers Stop, which stops it
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", String.valueOf(status.actions[0].title));
        service.onStartCommand(shadowOf(status.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        JSONObject data = new JSONObject(new JSONObject(event.getData().getString("JSON")).getString("extEventData"));
        assertEquals("success", data.getString("status"));
        JSONArray entries = data.getJSONArray("searchResult");
        assertEquals(1, entries.length());
        assertEquals("uid=jdoe,dc=example,dc=com", entries.getJSONObject(0).getString("dn"));
        assertEquals("John Doe", entries.getJSONObject(0).getJSONObject("attributes").getJSONArray("cn").getString(0));
    }

    @Test
    public void wrongPasswordIsReportedWithTheLdapResultCode() throws Exception {
        JSONObject data = eventDataFor(new JSONObject()
                .put("evtSrcId", 5)
                .put("host", InetAddress.getLoopbackAddress().getHostAddress())
                .put("port", directory.getListenPort())
                .put("bindDN", "cn=reader")
                .put("bindPassword", "wrong"));
        assertEquals("fail", data.getString("status"));
        assertEquals(49, data.getInt("errorCode"));
    }

    @Test
    public void failedSearchIsReportedWithTheLdapResultCode() throws Exception {
        JSONObject data = eventDataFor(new JSONObject()
                .put("evtSrcId", 6)
                .put("host", InetAddress.getLoopbackAddress().getHostAddress())
                .put("port", directory.getListenPort())
                .put("bindDN", "cn=reader")
                .put("bindPassword", "secret")
                .put("baseDN", "ou=people,dc=example,dc=com")
                .put("searchFilter", "(mail=jdoe@example.com)"));
        assertEquals("fail", data.getString("status"));
        assertEquals(32, data.getInt("errorCode"));
    }

    /** Starts the service on the request and returns the data of the event it sends back. */
    private JSONObject eventDataFor(JSONObject request) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HubProbe hub = new HubProbe(app);
        Intent start = new Intent(app, LdapService.class)
                .putExtra("JSON", request.toString())
                .putExtra("callerAppID", app.getPackageName());
        Robolectric.buildService(LdapService.class, start).create().startCommand(0, 1);

        Message event = hub.await();
        assertNotNull(event);
        return new JSONObject(new JSONObject(event.getData().getString("JSON")).getString("extEventData"));
    }
}
