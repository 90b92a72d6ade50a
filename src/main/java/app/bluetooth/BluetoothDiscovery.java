/*
 * Scans for nearby Bluetooth devices and collects their addresses and names. requestPermissions()
 * asks for the runtime permissions and, once all are granted, calls startDiscovery(). That method
 * registers this object with the client proxy for device callbacks and starts a background thread,
 * which gets the adapter, waits on BluetoothEnabler if the adapter is off, and starts the scan.
 * Callers poll isFinished(), isDenied() and getFoundDevices(). stopDiscovery() ends the scan on
 * the proxy's finish callback, on the two-minute timeout or on a setup failure; the finished flag
 * is static and shared by all instances.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Hashtable;

import app.callback.DeviceListener;
import app.core2.ZenlaroClientProxy;
import permission.PermissionCallback;
import permission.PermissionRequester;

public class BluetoothDiscovery implements DeviceListener {

  private BluetoothAdapter adapter;
  private final int timeout = 120000;
  private static volatile boolean finished;
  private volatile Thread scanThread;
  private long startTime;
  private boolean denied;
  /**
   * Keys are device addresses with the colons removed and values are device names; emptied at the
   * start of each startDiscovery().
   */
  private volatile Hashtable<String, String> foundDevices;

  private static BluetoothDiscovery instance;

  public BluetoothDiscovery() {
    this.denied = false;
    finished = false;
    this.foundDevices = new Hashtable();
  }

  private String[] requiredPermissions() {
    String[] perm;

    // From Android 12 (API S) the scan and connect permissions are needed on top of the two
    // location permissions; earlier versions ask only for location.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
       perm = new String[]{Manifest.permission.BLUETOOTH_SCAN,
               Manifest.permission.BLUETOOTH_CONNECT,
               Manifest.permission.ACCESS_FINE_LOCATION,
               Manifest.permission.ACCESS_COARSE_LOCATION};
     } else {
       perm = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                          Manifest.permission.ACCESS_COARSE_LOCATION};
     }
     return perm;

  }

  public static synchronized BluetoothDiscovery getInstance() {
    if (instance == null) {
      instance = new BluetoothDiscovery();
    }
    return instance;
  }

  @Override
  public void onDiscoveryFinished()
  {
    stopDiscovery();
  }

  @Override
  public void onDeviceFound(BluetoothDevice device)
  {
    // Devices lacking an address or a name are not recorded. A device reported twice keeps only
    // its latest name under the same key, and an address in XX:XX:XX:XX:XX:XX form is stored as
    // twelve characters with no separators.
    if (device != null) {
      String address = device.getAddress();
      String name = device.getName();
      if ((address != null) && (name != null)) {
        new StringBuilder().append("onBluetoothDeviceFound: ").append(address.replace(":", "")).append(device.getName());
        this.foundDevices.put(address.replace(":", ""), device.getName());
      }
    }
  }

  public void stopDiscovery() {
    // Setting the flag first lets the scan thread's polling loop exit on its next check.
    finished = true;
    if ((this.adapter != null) && (this.adapter.isDiscovering())) {
      this.adapter.cancelDiscovery();
    }
    ZenlaroClientProxy.getInstance().unregisterBluetoothListener(this);

    // The 1.5 s pause runs on the calling thread, which is the scan thread itself when the timeout
    // fires.
    try {
      Thread.currentThread();
      Thread.sleep(1500L);
    } catch (Exception e) {
    }
    this.scanThread = null;
  }

  public Hashtable<String, String> getFoundDevices() {
    return this.foundDevices;
  }

  public boolean isFinished() {
    return finished;
  }

  public boolean isDenied() {
    return this.denied;
  }

  public void requestPermissions() {

    String[] permissions = requiredPermissions();
    this.denied = false;
    // Cleared before the answer arrives, so a caller polling isFinished() waits for the scan.
    finished = false;

    PermissionRequester.requestPermissions(permissions, ZenlaroClientProxy.getInstance().getActivity(), new PermissionCallback() {
      @Override
      public void allPermissionsGranted() {
        BluetoothDiscovery.this.startDiscovery();
      }

      @Override
      public void permissionsDenied(String[] permissions) {
        denied = true;
        finished = true;
      }
    });
  }

  public synchronized void startDiscovery() {
    this.foundDevices.clear();
    this.startTime = System.currentTimeMillis();
    // The two-minute timeout in the scan thread is measured from the startTime set just above.
    finished = false;
    ZenlaroClientProxy.getInstance().registerBluetoothListener(this);
    this.scanThread = new Thread() {
      @Override
      public void run() {
        BluetoothDiscovery.this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (BluetoothDiscovery.this.adapter == null) {
          // A null default adapter means the device has no Bluetooth. Stopping sets finished, so
          // pollers do not wait for a scan that never starts.
          BluetoothDiscovery.this.stopDiscovery();
          return;
        }
        if (!BluetoothDiscovery.this.adapter.isEnabled()) {
          // When the adapter is off, the thread blocks until BluetoothEnabler reports a result,
          // and gives up if enabling was refused or failed.
          BluetoothEnabler enabler = BluetoothEnabler.getInstance();
          enabler.startWaiting();
          while (!enabler.isReady());

          if (!enabler.isSuccess()) {
            BluetoothDiscovery.this.stopDiscovery();
            return;
          }
        }
        if (BluetoothDiscovery.this.adapter.startDiscovery()) {
          while (!BluetoothDiscovery.finished) {
            // Once more than 120000 ms (two minutes) have passed since startTime, the scan is
            // stopped. stopDiscovery sets finished, so the loop ends after the current pass.
            if (System.currentTimeMillis() - BluetoothDiscovery.this.startTime > 120000L) {
              BluetoothDiscovery.this.stopDiscovery();
            }
            try
            {
              Thread.sleep(100L);
            } catch (Exception e) {
            }
          }
          BluetoothDiscovery.finished = true;
        } else {
          // A false return means the scan could not begin, so the run ends marked finished with no
          // devices found.
          BluetoothDiscovery.this.stopDiscovery();
        }
      }
    };
    this.scanThread.start();
    // The caller is held 500 ms after the thread starts. Because the method is synchronized, a
    // second startDiscovery call waits as well.
    try {
      Thread.currentThread();
      Thread.sleep(500L);
    } catch (Exception e) {
    }
  }
}
