/* Stand-in for the FastBle library (not served), over android.bluetooth: only the members this app calls, written from its callers. */
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;

import callback.BleGattCallback;
import callback.BleGattDeviceCallback;
import callback.BleNotifyCallback;
import callback.BleReadCallback;
import callback.BleScanCallback;
import exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for BLE devices by a rule, connects GATT, reads characteristics and relays
 * notifications. Callbacks run on the main looper.
 */
@SuppressLint("MissingPermission")
public class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback platformScanCallback;
    private Runnable scanTimeout;
    private final Map<String, BleDevice> scanResults = new LinkedHashMap<String, BleDevice>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
    private final Map<String, BleDevice> connected = new LinkedHashMap<String, BleDevice>();
    private final Map<String, BleReadCallback> readCallbacks = new HashMap<String, BleReadCallback>();
    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<String, BleNotifyCallback>();
    private boolean logEnabled;
    private int reConnectCount;
    private int operateTimeout = 5000;

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /** Ends a running scan and closes every connection. */
    public void reset() {
        cancelScan();
        disconnectAllDevice();
    }

    public BleManager enableLog(boolean enabled) {
        logEnabled = enabled;
        return this;
    }

    public BleManager setReConnectCount(int count) {
        reConnectCount = count;
        return this;
    }

    public BleManager setOperateTimeout(int millis) {
        operateTimeout = millis;
        return this;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter;
    }

    public void initScanRule(BleScanRuleConfig rule) {
        scanRule = rule;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    private void log(String message) {
        if (logEnabled) Log.i(TAG, message);
    }

    /** Listener of one scan: every matching device, and the end of the scan. */
    private interface ScanListener {
        void onFound(BleDevice device, boolean first);

        void onFinished(List<BleDevice> devices);
    }

    private void startScan(final ScanListener listener) {
        cancelScan();
        scanResults.clear();
        BluetoothLeScanner scanner = getBluetoothAdapter() == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onFinished(new ArrayList<BleDevice>());
            return;
        }
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        if (scanRule.getServiceUuids() != null) {
            for (UUID uuid : scanRule.getServiceUuids()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        platformScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                final BluetoothDevice device = result.getDevice();
                if (!scanRule.matches(device.getAddress(), device.getName())) return;
                final BleDevice bleDevice = new BleDevice(device, result.getRssi(),
                        result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes(), result.getTimestampNanos());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean first = !scanResults.containsKey(device.getAddress());
                        scanResults.put(device.getAddress(), bleDevice);
                        log("found " + device.getAddress());
                        listener.onFound(bleDevice, first);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed " + errorCode);
                finishScan(listener);
            }
        };
        scanState = BleScanState.STATE_SCANNING;
        scanner.startScan(filters, new ScanSettings.Builder().build(), platformScanCallback);
        if (scanRule.getScanTimeOut() > 0) {
            scanTimeout = new Runnable() {
                @Override
                public void run() {
                    finishScan(listener);
                }
            };
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
    }

    private void finishScan(ScanListener listener) {
        cancelScan();
        listener.onFinished(new ArrayList<BleDevice>(scanResults.values()));
    }

    public void scan(final BleScanCallback callback) {
        callback.onScanStateChanged(true);
        startScan(new ScanListener() {
            @Override
            public void onFound(BleDevice device, boolean first) {
                if (first) callback.onDeviceFound(device);
                callback.onScanning(device);
            }

            @Override
            public void onFinished(List<BleDevice> devices) {
                callback.onScanFinished(devices);
            }
        });
    }

    /**
     * Scans until the first device passing the rule, reports it through onDeviceDisconnected
     * (the callback's scan-end method) and connects to it.
     */
    public void scanAndConnect(final BleGattDeviceCallback callback) {
        callback.onScanStateChanged(true);
        startScan(new ScanListener() {
            private boolean done;

            @Override
            public void onFound(BleDevice device, boolean first) {
                if (done) return;
                done = true;
                callback.onDeviceFound(device);
                cancelScan();
                callback.onDeviceDisconnected(device);
                connect(device, callback);
            }

            @Override
            public void onFinished(List<BleDevice> devices) {
                if (done) return;
                done = true;
                callback.onConnectFailure(null, new BleException(BleException.ERROR_CODE_TIMEOUT, "No device found in the scan"));
            }
        });
    }

    public void cancelScan() {
        if (scanTimeout != null) handler.removeCallbacks(scanTimeout);
        scanTimeout = null;
        if (platformScanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(platformScanCallback);
        }
        platformScanCallback = null;
        scanState = BleScanState.STATE_IDLE;
    }

    private static String key(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        return gatt.getDevice().getAddress() + c.getService().getUuid() + c.getUuid();
    }

    public BluetoothGatt connect(final BleDevice device, final BleGattCallback callback) {
        callback.onStartConnect();
        final boolean[] wasConnected = {false};
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectionStateChange(gatt, status, newState);
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            wasConnected[0] = true;
                            connected.put(device.getMac(), device);
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            boolean active = !gatts.containsKey(device.getMac());
                            connected.remove(device.getMac());
                            gatts.remove(device.getMac());
                            gatt.close();
                            if (wasConnected[0]) {
                                callback.onDisconnected(active, device, gatt, status);
                            } else {
                                callback.onConnectFailure(device, new BleException(BleException.ERROR_CODE_GATT, "Gatt connection failed, status " + status));
                            }
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectSuccess(device, gatt, status);
                    }
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                final BleReadCallback read = readCallbacks.remove(key(gatt, c));
                if (read == null) return;
                final byte[] value = c.getValue();
                final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            read.onReadSuccess(value);
                        } else {
                            read.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "Read failed"));
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                final BleNotifyCallback notify = notifyCallbacks.get(key(gatt, c));
                if (notify == null) return;
                final byte[] value = c.getValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notify.onCharacteristicChanged(value);
                    }
                });
            }
        };
        BluetoothGatt gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), gattCallback);
        if (gatt != null) gatts.put(device.getMac(), gatt);
        return gatt;
    }

    public void disconnect(BleDevice device) {
        BluetoothGatt gatt = gatts.remove(device.getMac());
        if (gatt != null) gatt.disconnect();
    }

    public void disconnectAllDevice() {
        for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(gatts.values())) gatt.disconnect();
        gatts.clear();
    }

    public List<BleDevice> getAllConnectedDevice() {
        return new ArrayList<BleDevice>(connected.values());
    }

    /** The GATT connection state, one of BluetoothProfile.STATE_DISCONNECTED .. STATE_DISCONNECTING. */
    public int getConnectState(BleDevice device) {
        if (device == null) return BluetoothProfile.STATE_DISCONNECTED;
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) return manager.getConnectionState(device.getDevice(), BluetoothProfile.GATT);
        return connected.containsKey(device.getMac()) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    private BluetoothGattCharacteristic find(BleDevice device, String service, String characteristic) {
        BluetoothGatt gatt = device == null ? null : gatts.get(device.getMac());
        BluetoothGattService s = gatt == null ? null : gatt.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    public void read(BleDevice device, String service, String characteristic, BleReadCallback callback) {
        BluetoothGattCharacteristic c = find(device, service, characteristic);
        BluetoothGatt gatt = device == null ? null : gatts.get(device.getMac());
        if (c == null || gatt == null) {
            callback.onReadFailure(new BleException(BleException.ERROR_CODE_OTHER, "This characteristic not support read!"));
            return;
        }
        readCallbacks.put(key(gatt, c), callback);
        callback.onReadStart();
        if (!gatt.readCharacteristic(c)) {
            readCallbacks.remove(key(gatt, c));
            callback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt readCharacteristic fail"));
        }
    }

    public void notify(BleDevice device, String service, String characteristic, BleNotifyCallback callback) {
        BluetoothGattCharacteristic c = find(device, service, characteristic);
        BluetoothGatt gatt = device == null ? null : gatts.get(device.getMac());
        if (c == null || gatt == null || !gatt.setCharacteristicNotification(c, true)) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify!"));
            return;
        }
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        notifyCallbacks.put(key(gatt, c), callback);
        callback.onNotifySuccess();
    }

    public boolean stopNotify(BleDevice device, String service, String characteristic) {
        BluetoothGattCharacteristic c = find(device, service, characteristic);
        BluetoothGatt gatt = device == null ? null : gatts.get(device.getMac());
        if (c == null || gatt == null) return false;
        notifyCallbacks.remove(key(gatt, c));
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        return gatt.setCharacteristicNotification(c, false);
    }
}
