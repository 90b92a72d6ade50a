package com.lannenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import app.run.AppSession;

import com.zenlaro.client.android.extevents.HubProbe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ReadNfcTagServiceTest {

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    @Test
    public void tagReadForTheScriptComesBackAsJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        HubProbe hub = new HubProbe(app);

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        // started as ConnectModule starts it for an "NFC" connection (protocol 9)
        Intent start = new Intent(app, ReadNfcTagService.class).putExtra("evtSrcId", "12");
        // Android runs the start right after onCreate, before the client's hub answers the bind
        // made there (Robolectric's create() would answer it in between)
        ReadNfcTagService service = Robolectric.buildService(ReadNfcTagService.class, start).get();
        service.onCreate();
        service.onStartCommand(start, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter).isInReaderMode());

        Tag tag = Tag.createMockTag(new byte[] {0x04, 0x1a, 0x2b, 0x3c}, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();

        Message result = null;
        for (Message m : hub.received) {
            if (m.what == 12) {
                result = m;
            }
        }
        assertNotNull(result);
        JSONObject json = new JSONObject(result.getData().getString("JSON"));
        String info = json.getString("0");
        assertTrue(info.startsWith("Tag ID (hex): 3c 2b 1a 04\n"));
        assertTrue(info.contains("Tag ID (dec): " + (0x04 + 0x1a * 256 + 0x2b * 65536 + 0x3cL * 16777216)));
        assertTrue(info.endsWith("Technologies: NfcA"));
    }
}
