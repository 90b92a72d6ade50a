package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import app.core.ConnectModule;
import app.core.DefaultAppContainer;
import app.run.LauncherHost;
import app.transport.TransportDriver;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    @Test
    public void serialStreamCarriesBytesBothWaysAndClosesTheSocket() throws Exception {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("closeDelay", 0L);
        BluetoothConnection connection = new BluetoothConnection(BluetoothAdapter.getDefaultAdapter(), "00:11:22:33:44:55", params);
        connection.connect();

        Field field = BluetoothConnection.class.getDeclaredField("socket");
        field.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) field.get(connection);
        ShadowBluetoothSocket shadow = shadowOf(socket);

        OutputStream out = connection.openOutputStream();
        out.write("PRINT 42\r\n".getBytes("US-ASCII"));
        out.flush();
        byte[] sent = new byte[10];
        assertEquals(10, shadow.getOutputStreamSink().read(sent));
        assertEquals("PRINT 42\r\n", new String(sent, "US-ASCII"));

        shadow.getInputStreamFeeder().write("OK".getBytes("US-ASCII"));
        shadow.getInputStreamFeeder().flush();
        InputStream in = connection.openInputStream();
        byte[] reply = new byte[2];
        assertEquals(2, in.read(reply));
        assertEquals("OK", new String(reply, "US-ASCII"));

        connection.close();
        assertFalse(socket.isConnected());
        try {
            connection.openOutputStream();
            fail("a closed connection has no stream");
        } catch (java.io.IOException expected) {
        }
    }

    /** A script reads a printer's reply lines: each CR LF ends one line, with no empty line between. */
    @Test
    public void aScriptReadsCrLfLinesOneByOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ZenlaroClientMain43 launcher = LauncherHost.create();
        TransportDriver scripts = new DefaultAppContainer(null, launcher.createClientConfig()).getTransportDriver();
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("closeDelay", 0L);
        scripts.openConnection((short) 2, (short) 3, "btspp://001122334455", (short) 1, null, params, new Hashtable(),
                0, null, 0, 0);

        Field connections = ConnectModule.class.getDeclaredField("connections");
        connections.setAccessible(true);
        BluetoothConnection connection = (BluetoothConnection) ((Object[]) connections.get(scripts))[1];
        Field field = BluetoothConnection.class.getDeclaredField("socket");
        field.setAccessible(true);
        ShadowBluetoothSocket shadow = shadowOf((BluetoothSocket) field.get(connection));
        shadow.getInputStreamFeeder().write("OK\r\nREADY\r\n".getBytes("US-ASCII"));
        shadow.getInputStreamFeeder().flush();

        assertEquals("OK", scripts.getProperty((short) 1, "US-ASCII"));
        assertEquals("READY", scripts.getProperty((short) 1, "US-ASCII"));
        scripts.resetDevice((short) 1);
    }
}
