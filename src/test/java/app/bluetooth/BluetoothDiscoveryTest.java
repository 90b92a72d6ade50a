package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.core.DefaultAppContainer;
import app.run.LauncherHost;
import app.transport.TransportDriver;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDiscoveryTest {

    @Test
    public void aScriptsDiscoveryListsTheNamedDevicesFound() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ZenlaroClientMain43 launcher = LauncherHost.create();
        final TransportDriver scripts = new DefaultAppContainer(null, launcher.createClientConfig()).getTransportDriver();

        // scripts run off the main thread; the discovery waits there for the adapter's broadcasts
        ExecutorService script = Executors.newSingleThreadExecutor();
        Future<Hashtable> devices = script.submit(new Callable<Hashtable>() {
            public Hashtable call() throws Exception {
                return scripts.sendRequest((short) 2, "btspp://", new Hashtable());
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!adapter.isDiscovering() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        BluetoothDevice unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        launcher.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        launcher.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed));
        launcher.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();

        Hashtable found = devices.get(20, TimeUnit.SECONDS);
        assertEquals(1, found.size());
        assertEquals("Printer", found.get("001122334455"));
        script.shutdown();
    }
}
