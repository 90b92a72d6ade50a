package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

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
}
