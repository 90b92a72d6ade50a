/*
 * Turns JSON requests into BLE operations through the BleManager singleton and reports each
 * outcome as a JSON external event. handleRequest parses a request into shared fields, copies the
 * values it needs, and dispatches on the GattEvent operation, posting most work to a main-thread
 * handler. Results go out through sendEvent under ids the caller supplied, and errors go under a
 * separately registered errorId. Scanning fills scannedDevices, which connect, read, notify and
 * service listing later look up by address. The last BluetoothGatt handed to a connection callback
 * is kept in gatt for direct service and characteristic access.
 */
package app.bluetooth.model;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
import static android.content.Context.LOCATION_SERVICE;
import static android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE;
import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.M;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;

import app.core2.BaseSplashActivity;
import app.core2.ZenlaroClientProxy;
import app.events3.ExternalEventData;
import app.events3.ObjectHolder;
import app.util.StringUtil;

import callback.BleGattCallback;
import callback.BleGattDeviceCallback;
import callback.BleNotifyCallback;
import callback.BleReadCallback;
import callback.BleScanCallback;
import exception.BleException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance holds all request state, so every request and callback reads and
 * overwrites the same fields. init registers it as an activity result listener so it can resume
 * scanning after the Bluetooth-enable screen or the location settings screen returns.
 */
public class BleBridge implements PreferenceManager.OnActivityResultListener {

    private final String TAG = "BLE_TAG";
    private final Activity activity;
    private BluetoothGatt gatt;
    private BleGattCallback connectCallback;
    private BleScanCallback scanCallback;
    private BleGattDeviceCallback scanConnectCallback;
    private AlertDialog locationDialog;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile BleBridge instance;
    /**
     * Bound to the main looper, so every posted BLE operation and the location dialog run on the
     * UI thread, one after another.
     */
    private Handler handler;
    private final int connectMode = 1;
    /**
     * Passed to BleManager as the reconnect count in init.
     */
    private final int maxRetries = 7;
    /**
     * 10 × 60 × 1000 = 600000 ms, the scan timeout used both for plain scans and for
     * scan-and-connect.
     */
    private final long scanTimeoutMillis = 10L * 60L * 1000L;

    /**
     * Last write payload from a request, kept across later requests that have no "value" key.
     */
    private String value = "";
    /**
     * Event id from the last request that carried one; SCANSTART, ERROR, the posted operations and
     * the scheduled INIT event all reuse it.
     */
    private int eventId = -1;
    /**
     * Overwritten by readCharacteristic, but the read callback reports on the id it captured
     * rather than on this field.
     */
    private int notifyId = -1;
    /**
     * Set by writeCharacteristic and read back by sendWriteResult.
     */
    private int writeId = -1;
    /**
     * Stays -1 until an ERROR request registers an id, so errors sent before that use -1.
     */
    private int errorId = -1;
    private int scanId = -1;
    private int connectId = -1;
    private int servicesId = -1;
    private int characteristicsId = -1;
    private UUID serviceUuid = null;
    /**
     * When set, this list takes precedence over serviceUuid in startScanByRule.
     */
    private String[] serviceUuids = null;
    private UUID charUuid = null;
    /**
     * Reset to null by a SCANSTART request without an address; a blank address means no MAC filter
     * and, on disconnect, all devices.
     */
    private String deviceAddress = "";
    private String operation = "";
    private boolean autoConnect = false;
    /**
     * Keyed by MAC address, so a device found twice is stored once. Most operations look up their
     * device here, so they depend on a prior scan.
     */
    private HashMap<String, BleDevice> scannedDevices = new HashMap<>();
    /**
     * Holds the last operation that parsed into a GattEvent; onActivityResult restarts a scan only
     * when it is SCANSTART.
     */
    private GattEvent currentOperation;
    /**
     * Maps a buildKey string to a Boolean; buildCharacteristicJson reads it to report whether a
     * characteristic is notifying.
     */
    private HashMap notifyStates = new HashMap<>();

    /**
     * Creates the main-thread handler before init, since init may schedule work on it. init(false)
     * sets up BleManager and the callbacks without sending the INIT event.
     */
    public BleBridge() {
        handler = new Handler(Looper.getMainLooper());
        activity = ZenlaroClientProxy.getInstance().getActivity();
        init(false);
    }

    /**
     * Runs the checks in a fixed order: BLE support, then adapter enabled, then location
     * permission. Each failure sends an error event; a disabled adapter also opens the system
     * enable screen.
     */
    private void prepareBle() {
        if (isBleSupported(this.activity)) {
            if (BleManager.getInstance().getBluetoothAdapter().isEnabled()) {
                requestLocationPermission();
            } else {
                sendError(new Exception("Bluetooth is not enabled!"));
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 3 is the one onActivityResult treats as the enable-Bluetooth
                // result, where it continues with the permission check.
                this.activity.startActivityForResult(enableBtIntent, 3);
            }
        } else {
            sendError(new Exception("BLE is not supported!"));
        }
    }

    /** checks whether the GPS location provider is enabled */
    private boolean isGpsEnabled() {
        // A missing LocationManager counts as GPS disabled, which leads to the location dialog.
        LocationManager locManager = (LocationManager) activity.getSystemService(
                LOCATION_SERVICE);
        if (locManager == null) {
            return false;
        }
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** runtime request permissions */
    private void requestLocationPermission() {
        // Only the fine location permission is checked. Granted permissions go on to the GPS
        // check, and denied ones are gathered and requested together.
        String[] permissions = new String[]{
                ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                checkLocationPermission(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(
                    new String[permissionDeniedList.size()]);
            // The request code 1 is not among the codes onActivityResult handles.
            ActivityCompat.requestPermissions(activity, deniedPermissions,
                    1);
            // The error goes out as soon as the request is started, before the user has answered
            // it.
            sendError(new Exception("Location permissions missed!"));
        }
    }

    /**
     * The MAC filter and timeout are set first because scanAndConnect scans with the active rule.
     * connectId is stored so both connection callbacks report on it.
     */
    private void connectDevice(String deviceAddress, int connectId) {
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        if (!StringUtil.isBlank(deviceAddress)) {
            builder.setDeviceMac(deviceAddress);
        }
        BleScanRuleConfig scanRule = builder.setScanTimeOut(
                scanTimeoutMillis).setAutoConnect(false).build();
        BleManager.getInstance().initScanRule(scanRule);
        this.connectId = connectId;
        // A device already seen by a plain scan is connected directly; otherwise a
        // scan-and-connect finds it, filtered by the MAC when one was given.
        BleDevice device = this.scannedDevices.get(deviceAddress);
        if (device != null) {
            BleManager.getInstance().connect(device, this.connectCallback);
        } else {
            BleManager.getInstance().scanAndConnect(scanConnectCallback);
        }
    }

    /**
     * A blank address takes the no-argument BleManager.getInstance().disconnectAllDevice() branch. Otherwise only the first listed
     * device whose getMac() equals the address is handled. Notification states are cleared in both
     * cases.
     */
    private void disconnectDevice(String deviceAddress) {
        Log.i(TAG, "disconnectDevice: " + deviceAddress);
        if (StringUtil.isBlank(deviceAddress)) {
            BleManager.getInstance().disconnectAllDevice();
        } else {
            List<BleDevice> deviceList = BleManager.getInstance().getAllConnectedDevice();
            if (deviceList != null) {
                for (BleDevice device : deviceList) {
                    if (device.getMac().equals(deviceAddress)) {
                        BleManager.getInstance().disconnect(device);
                        break;
                    }
                }
            }
        }
        // Clears the entries for every address, not only the one given.
        notifyStates.clear();
    }

    /**
     * Each callback replaces the shared gatt with the one it receives and reports on connectId.
     * Success and disconnect use the "connectedToDevice" key, while state changes use "device".
     */
    private BleGattCallback createConnectCallback() {
        return new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.i(TAG, "onStartConnect");
            }

            @Override
            public void onConnectFailure(BleDevice bleDevice, BleException exception) {
                Log.i(TAG, "onConnectFail");
                // Failures go to the errorId event, not to connectId.
                sendError(new Exception(exception.getDescription()));

            }

            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt,
                          int status) {
                Log.i(TAG, "onConnectSuccess(), " + "Connection status = " + status);
                BleBridge.this.gatt = gatt;
                JSONObject jsonObject = buildDeviceJson("connectedToDevice");
                sendEvent(jsonObject, connectId);
            }

            @Override
            public void onDisconnected(boolean isActiveDisConnected, BleDevice device,
                          BluetoothGatt gatt, int status) {
                Log.i(TAG, "Disconnected, isActiveDisConnected = " + isActiveDisConnected +
                        " status = " + status);
                BleBridge.this.gatt = gatt;
                JSONObject jsonObject = buildConnectionJson("connectedToDevice", 0);
                sendEvent(jsonObject, connectId);
            }

            @Override public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                          int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.i(TAG,
                        "onConnectionStateChange, newState = " + newState + ", status = " +
                                status);
                BleBridge.this.gatt = gatt;
                // Reports the live state from BleManager, so the event reflects the device state
                // when this callback runs.
                JSONObject jsonObject = buildDeviceJson("device");
                sendEvent(jsonObject, connectId);
            }
        };
    }

    /**
     * The ids and event are captured for each registration, so every subscribed characteristic
     * keeps reporting under the event id given when it was enabled.
     */
    private BleNotifyCallback createNotifyCallback(
            String serviceId,
            String characteristicId,
            int event) {
        return new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i(TAG, "Failed to register notification");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Log.i(TAG, "onCharacteristicChanged");
                sendNotifyValue(serviceId.toString(), characteristicId.toString(), data, event);
            }
        };
    }

    /**
     * Returns an object with "notifying" and "uuid". If anything throws (for example gatt is still
     * null) the error is logged and the object is returned with the keys put so far, possibly
     * empty. A blank charId is reported as "unknown".
     */
    private JSONObject buildCharacteristicJson(BluetoothGattCharacteristic characteristic,
                                               String charId) throws JSONException {
        JSONObject jsonData = new JSONObject();
        try {
            String charIdentify = StringUtil.isBlank(charId) ? "unknown" : charId;
            // The key uses the characteristic's own service and joins the parts
            // with no separator. For example, address "X" + service "S" + characteristic "C" gives
            // "XSC". It matches what enableNotification stored for that service and
            // characteristic.
            String notifyKey = buildKey(gatt.getDevice().getAddress(),
                    characteristic.getService().getUuid().toString(),
                    characteristic.getUuid().toString());
            // Characteristics never enabled have no entry and report false.
            boolean isNotifying = false;
            if (notifyStates.containsKey(notifyKey)) {
                isNotifying = (boolean) notifyStates.get(notifyKey);
            }
            jsonData.put("notifying", isNotifying);
            jsonData.put("uuid", charIdentify);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return jsonData;
    }

    private String buildKey(String deviceAddress, String serviceId, String charId) {
        return deviceAddress + serviceId + charId;
    }

    /**
     * Despite the parameter name, the string is compared to each service UUID. The first matching
     * service's characteristic list is returned; no match gives an empty list.
     */
    private List<BluetoothGattCharacteristic> findCharacteristics(BluetoothGatt gatt, String charUuid) {
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        List<BluetoothGattService> serviceList = gatt.getServices();
        BluetoothGattService service;
        for (int i = 0; i < serviceList.size(); i++) {
            service =  serviceList.get(i);
            UUID uuid = service.getUuid();
            // UUID.toString() is lowercase, so the comparison is case-sensitive; callers pass
            // UUID.toString() values, which match.
            if (uuid.toString().equals(charUuid)) {
                return service.getCharacteristics();
            }
        }
        return characteristics;
    }

    /**
     * Builds "device", "service" and "characteristics" entries and sends them under the given id.
     * Any exception, such as no gatt yet or an unknown service, is logged and no event is sent.
     */
    private void readCharacteristicsList(String serviceUuid, int characteristicsId) {
        try {
            this.characteristicsId = characteristicsId;
            JSONObject characteristics = new JSONObject();
            JSONObject json = buildDeviceJson("device");
            UUID uuid;
            BluetoothGattCharacteristic characteristic;
            JSONObject characteristicJson;
            List<BluetoothGattCharacteristic> characteristicList = findCharacteristics(gatt, serviceUuid);
            for (int i = 0; i < characteristicList.size(); i++) {
                characteristic =  characteristicList.get(i);
                uuid = characteristic.getUuid();
                characteristicJson = buildCharacteristicJson(characteristic, uuid.toString());
                // Keys are positions as strings: three characteristics give "0", "1" and "2" in
                // the order the service lists them.
                characteristics.put(String.valueOf(i), characteristicJson);
            }
            json.put("service", buildServiceJson(serviceUuid));
            json.put("characteristics", characteristics);
            sendEvent(json, this.characteristicsId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The -1 makes buildConnectionJson ask BleManager for the live connection state.
     */
    private JSONObject buildDeviceJson(String param) {
        return buildConnectionJson(param, -1);
    }

    /**
     * A negative stateValue asks BleManager.getInstance().getConnectState() for the live state. Zero or more is used directly
     * as the ConnectionState ordinal, which the disconnect callbacks do with 0.
     */
    private JSONObject buildConnectionJson(String param, int stateValue) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The device is looked up by the shared deviceAddress field, not by a parameter. An
            // address missing from scannedDevices throws here, and the empty object is returned.
            BleDevice bleDevice = scannedDevices.get(deviceAddress);
            String deviceUuid = bleDevice.getMac();
            String deviceName = bleDevice.getName();
            int state = stateValue < 0 ? BleManager.getInstance().getConnectState(bleDevice) : stateValue;
            // The state is used as an ordinal into ConnectionState, so the values from getConnectState and the enum
            // order must stay aligned. An index out of range throws, is caught below, and the
            // returned object then lacks the param key.
            ConnectionState bleState =  ConnectionState.values()[state];
            String connectionState = bleState.name();

            JSONObject connect = new JSONObject();
            connect.put("name", deviceName);
            connect.put("state", connectionState);
            connect.put("deviceAddress", deviceUuid);

            jsonObject.put(param, connect);
        } catch (Exception e) {
            Log.e(TAG, "Error in getConnectionResultJson(): " + Log.getStackTraceString(e));
        }
        return jsonObject;
    }

    /**
     * The first call creates the instance under the class lock; later calls skip the lock.
     */
    public static BleBridge getInstance() {
        if (instance == null) {
            synchronized (BleBridge.class) {
                if (instance == null) {
                    instance = new BleBridge();
                }
            }
        }
        // Runs on every call, outside the lock, so each caller re-triggers the support, enable and
        // permission checks and any error events they send.
        instance.prepareBle();
        return instance;
    }

    /**
     * Used by connectDevice when the target was not found by a plain scan. Its connection
     * callbacks mirror createConnectCallback and report on connectId, with failures on errorId.
     */
    private BleGattDeviceCallback createScanConnectCallback() {
        return new BleGattDeviceCallback() {

            @Override
            public void onStartConnect() {
                Log.i(TAG, "onStartConnect");
            }

            @Override
            public void onConnectFailure(BleDevice bleDevice, BleException exception) {
                Log.i(TAG, "onConnectFail");
                sendError(new Exception(exception.getDescription()));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.i(TAG, "onConnectSuccess");
                // Stored so later service, characteristic and write operations use this
                // connection.
                BleBridge.this.gatt = gatt;
                JSONObject jsonObject = buildDeviceJson("connectedToDevice");
                sendEvent(jsonObject, connectId);
            }

            @Override
            public void onDisconnected(boolean isActiveDisConnected, BleDevice device,
                          BluetoothGatt gatt, int status) {
                Log.i(TAG, "onDisConnected, isActiveDisConnected = " + isActiveDisConnected +
                        " status = " + status);
                BleBridge.this.gatt = gatt;
                JSONObject jsonObject = buildConnectionJson("connectedToDevice", 0);
                sendEvent(jsonObject, connectId);
            }

            @Override
            public void onScanStateChanged(boolean success) {
                Log.i(TAG, "onScanStarted");
                // This map is cleared when the scan-and-connect scan starts and filled only in
                // onDeviceDisconnected, unlike the plain scan callback, which fills it in onDeviceFound.
                scannedDevices.clear();
            }

            @Override
            public void onDeviceFound(BleDevice bleDevice) {
                Log.i(TAG, "onScanning");
            }

            @Override
            public void onDeviceDisconnected(BleDevice bleDevice) {
                Log.i(TAG, "onScanFinished");
                scannedDevices.put(bleDevice.getMac(), bleDevice);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.i(TAG, "onConnectionStateChange, newState = " + newState + ", status = " + status);
                BleBridge.this.gatt = gatt;
                JSONObject jsonObject = buildDeviceJson("device");
                sendEvent(jsonObject, connectId);
            }
        };
    }

    /**
     * Used by startScanning. Each newly seen MAC triggers a scan event on scanId that lists every
     * device found so far.
     */
    private BleScanCallback createScanCallback() {
        return new BleScanCallback() {
            @Override
            public void onDeviceFound(BleDevice bleDevice) {
                Log.i(TAG, "onScanning, " + bleDevice.getMac() + " _bleDevicesMap: " + scannedDevices.size());
                BleDevice device = scannedDevices.get(bleDevice.getMac());
                // Repeat sightings of a MAC are ignored, so devices A, A, B give two events: one
                // listing A, then one listing A and B.
                if (device == null) {
                    scannedDevices.put(bleDevice.getMac(), bleDevice);
                    JSONObject jsonObject = buildScanResultJson();
                    sendEvent(jsonObject, scanId);
                }
            }

            @Override
            public void onScanStateChanged(boolean success) {
                Log.i(TAG, "onScanStarted success " + success);
                // Starting a scan forgets earlier results, so connect and read must use devices
                // found after this point.
                scannedDevices.clear();
            }

            @Override
            public void onScanning(BleDevice result) {
                super.onScanning(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i(TAG, "onScanFinished scanResultList = " + scanResultList);
            }
        };
    }

    /**
     * Lists every device in scannedDevices under "discoveredDevices", keyed "0", "1" and so on.
     * HashMap iteration order decides the numbering, so a device's index can change between
     * events.
     */
    private JSONObject buildScanResultJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject discoveredDevicesObject = new JSONObject();
            int i = 0;
            for (Map.Entry<String, BleDevice> entry : scannedDevices.entrySet()) {
                BleDevice bleDevice = entry.getValue();
                String deviceUuid = bleDevice.getMac();
                String deviceName = bleDevice.getName();
                int state = BleManager.getInstance().getConnectState(bleDevice);
                // A state outside the ConnectionState range throws; the catch then returns an
                // object without "discoveredDevices".
                ConnectionState bleState =  ConnectionState.values()[state];
                String connectionState = bleState.name();
                JSONObject jsonData = new JSONObject();
                jsonData.put("name", deviceName);
                jsonData.put("state", connectionState);
                jsonData.put("deviceAddress", deviceUuid);
                discoveredDevicesObject.put(String.valueOf(i), jsonData);
                i++;
            }
            jsonObject.put("discoveredDevices", discoveredDevicesObject);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
        return jsonObject;
    }

    /**
     * A malformed UUID string throws IllegalArgumentException to the caller. A service not found
     * on the current gatt is reported with isPrimary false.
     */
    private JSONObject buildServiceJson(String serviceUuid) throws JSONException {
        UUID uuid = UUID.fromString(serviceUuid);
        BluetoothGattService service = gatt.getService(uuid);
        boolean isPrime = false;
        if (service != null) {
            // 0 is BluetoothGattService.SERVICE_TYPE_PRIMARY.
            isPrime = service.getType() == 0;
        }
        JSONObject serviceJson = new JSONObject();
        serviceJson.put("isPrimary", isPrime);
        serviceJson.put("uuid", serviceUuid);
        return serviceJson;
    }

    /**
     * Keeps the discovered GATT services whose UUIDs appear in the ParcelUuid list that
     * DayCellView.parse returns for the device's scan record.
     */
    private List<BluetoothGattService> filterServices(BleDevice bleDevice, BluetoothGatt bluetoothGatt) {
        List<ParcelUuid> uuids = DayCellView.parse(bleDevice.getScanRecord()).getServiceUuids();
        List<String> serviceUuidList = new ArrayList<>();
        List<BluetoothGattService> gattServices = new ArrayList<>();

        for (int i = 0; i < uuids.size(); i++) {
            serviceUuidList.add(uuids.get(i).getUuid().toString());
        }

        // an empty advertised list keeps every discovered service
        List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
        for (int i = 0; i < serviceList.size(); i++) {
            // With a list [A] and discovered services A and B, only A is kept; with an empty list
            // both are kept.
            if (serviceUuidList.contains(serviceList.get(i).getUuid().toString()) ||
                    serviceUuidList.size() == 0) {
                gattServices.add(serviceList.get(i));
                Log.i(TAG ,"Found " + serviceList.get(i).getUuid());
            }
        }
        return  gattServices;
    }

    /**
     * A device missing from scannedDevices or a null gatt throws inside filterServices; the
     * exception is logged and no event is sent.
     */
    private void readServices(String deviceAddress, int servicesId) {
        try {
            BleDevice bleDevice = this.scannedDevices.get(deviceAddress);
            this.servicesId = servicesId;
            JSONObject serviceJson;
            UUID serviceUUID;
            BluetoothGattService service;
            // Uses the shared gatt from the latest connection callback, not a connection looked up
            // by address.
            List<BluetoothGattService> serviceList = filterServices(bleDevice, gatt);
            JSONObject services = new JSONObject();
            for (int i = 0; i < serviceList.size(); i++) {
                service =  serviceList.get(i);
                boolean isPrimary = service.getType() == 0;
                serviceUUID = service.getUuid();
                String serviceId = (serviceUUID != null) ? serviceUUID.toString() : "unknown";
                serviceJson = new JSONObject();
                serviceJson.put("isPrimary", isPrimary);
                serviceJson.put("uuid", serviceId);
                services.put(String.valueOf(i), serviceJson);
            }
            JSONObject json = buildDeviceJson("device");
            json.put("services", services);
            sendEvent(json, this.servicesId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Rebuilds BleManager state: reset, then init with the application, then logging, the
     * reconnect count and a 5000 ms operation timeout.
     */
    private void init(boolean scheduled) {
        Log.i(TAG, "init ...");
        // reset comes before init so the configuration below applies to a freshly initialized
        // manager.
        BleManager.getInstance().reset();
        BleManager.getInstance().init(activity.getApplication());
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(maxRetries)
                .setOperateTimeout(5000);
        // Any connection from before the reset is dropped, so an INIT request disconnects every
        // device.
        BleManager.getInstance().disconnectAllDevice();
        Log.i(TAG,"...");
        // New callback objects replace the old ones; later operations use these.
        this.scanCallback = createScanCallback();
        this.connectCallback = createConnectCallback();
        this.scanConnectCallback = createScanConnectCallback();
        Log.i(TAG,"callbacks defined");
        // Each call registers this instance again, including every INIT request.
        ZenlaroClientProxy.getInstance().addActivityResultListener(this);
        // Only the INIT request passes true, which announces completion with an "INIT" event after
        // a short delay.
        if (scheduled) {
            scheduleInit();
        }
    }

    private boolean isBleSupported(Context context) {
        return context.getPackageManager().
                hasSystemFeature(FEATURE_BLUETOOTH_LE);
    }

    /** result of check runtime permission */
    private void checkLocationPermission(String permission) {
        // Reached only for a granted permission. On API 23 (M) and above, a disabled GPS provider
        // brings up the location dialog, posted to the main thread because this can run from
        // onActivityResult or getInstance on any thread.
        switch (permission) {
            case ACCESS_FINE_LOCATION:
                // location services must be on for BLE scanning
                if (SDK_INT >= M) {
                    if (!isGpsEnabled()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLocationDialog();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fields are updated only for keys present, so a value from an earlier request stays unless
     * overwritten. Any exception stops parsing, leaving later fields as they were.
     */
    private void parseRequest(String requestJson) {
        try {
            JSONObject jsonObject = new JSONObject(requestJson);
            operation = jsonObject.optString("operation");

            // Because || short-circuits, valueOf runs only when "deviceAddress" is absent. An
            // unknown operation then throws here and the remaining fields are not parsed.
            if (jsonObject.has("deviceAddress") || GattEvent.valueOf(operation) == GattEvent.SCANSTART) {
                String uuid = jsonObject.optString("deviceAddress");
                // For SCANSTART without the key, optString gives "", so the address becomes null
                // and the scan is not limited to one MAC.
                deviceAddress = StringUtil.isBlank(uuid) ? null : uuid;
            }

            if (jsonObject.has("serviceUuid") || GattEvent.valueOf(operation) == GattEvent.SCANSTART) {
                String uuid = jsonObject.optString("serviceUuid");
                // A non-blank value that is not a valid UUID throws and ends parsing.
                serviceUuid = StringUtil.isBlank(uuid) ? null : UUID.fromString(uuid);
            }

            if (jsonObject.has("serviceUuids") || GattEvent.valueOf(operation) == GattEvent.SCANSTART) {
                String uuid = jsonObject.optString("serviceUuids").trim();
                // Example: "a, b" is trimmed and split into "a" and " b"; startScanByRule trims
                // each part again.
                serviceUuids = StringUtil.isBlank(uuid) ? null : uuid.split(",");
            }

            if (jsonObject.has("charUuid")) {
                String tempCharUuid = jsonObject.getString("charUuid");
                // Unlike the three fields above, SCANSTART does not reset charUuid.
                charUuid = StringUtil.isBlank(tempCharUuid) ? null : UUID.fromString(tempCharUuid);
            }

            if (jsonObject.has("event")) {
                eventId = jsonObject.getInt("event");
            }

            if (jsonObject.has("value")) {
                value = jsonObject.getString("value");
            }

            if (jsonObject.has("autoConnect")) {
                autoConnect = jsonObject.getBoolean("autoConnect");
            }
        } catch (Exception e) {
            Log.e(TAG, "JSONObject parsing Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Reads through BleManager using the device from scannedDevices and reports the bytes through
     * sendNotifyValue.
     */
    private void readCharacteristic(String deviceAddress,
                                             String serviceUuid,
                                             String characteristicUuid,
                                             int notifyId) {
        this.notifyId = notifyId;
        BleDevice bleDevice = scannedDevices.get(deviceAddress);
        BleManager.getInstance().read(bleDevice, serviceUuid, characteristicUuid, new BleReadCallback() {
            @Override
            public void onReadStart() {
            }


            @Override
            public void onReadSuccess(byte[] data) {
                // Like notification callbacks, this uses the id passed with this read request,
                // so a later read request does not take over earlier pending reads.
                sendNotifyValue(serviceUuid.toString(), characteristicUuid.toString(), data,
                        notifyId);
            }

            @Override
            public void onReadFailure(BleException exception) {
                // Read failures go to the errorId event, not to notifyId.
                sendError(new Exception(exception.getDescription()));
            }
        });
    }

    private void setErrorId(int id) {
        this.errorId = id;
    }

    /**
     * Turns notifications on both locally and through the BleManager notify call. The state stored
     * for buildCharacteristicJson is the setCharacteristicNotification result.
     */
    private void enableNotification(String deviceAddress,
                                    String serviceUuid,
                                    String characteristicUuid,
                                    int notifyId) {
        try {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = gatt
                    .getService(UUID.fromString(serviceUuid))
                    .getCharacteristic(UUID.fromString(characteristicUuid));
            boolean isNotifyEnabled =
                    gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            BluetoothGattDescriptor descriptor =
                    bluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The boolean from writeDescriptor is not kept, so the stored state does not
                // depend on it.
                gatt.writeDescriptor(descriptor);
            }
            // The key uses the request's address, while buildCharacteristicJson builds its key
            // from gatt's device address; the two match only when the address is the connected
            // device's.
            String notifyKey = buildKey(deviceAddress, serviceUuid, characteristicUuid);
            notifyStates.put(notifyKey, isNotifyEnabled);
            BleDevice bleDevice = scannedDevices.get(deviceAddress);
            // The result event goes out before BleManager.getInstance().notify() is called with the notify callback.
            // A missing service or characteristic throws NullPointerException, which is sent
            // as an error event.
            sendCharacteristicResult(serviceUuid, characteristicUuid, bluetoothGattCharacteristic,
                    isNotifyEnabled, notifyId);
            BleManager.getInstance().notify(bleDevice, serviceUuid, characteristicUuid,
                    createNotifyCallback(serviceUuid, characteristicUuid, notifyId));
        } catch (Exception e) {
            sendError(e);
        }
    }

    /**
     * Adds "error" (the exception's simple class name) and "message" to the device JSON and sends
     * them on errorId. If the device JSON cannot be built, the object holds only these two keys.
     */
    private void sendError(Throwable e) {
        try {
            JSONObject jsonObject = buildDeviceJson("device");
            String errorType = e.getClass().getSimpleName();
            String errorMessage = e.getMessage();
            jsonObject.put("error", errorType);
            jsonObject.put("message", errorMessage);
            sendEvent(jsonObject, errorId);
            Log.i(TAG, "errorType = " + errorType + "  errorMessage = " + errorMessage);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Events go out only when the activity is a BaseSplashActivity; otherwise the JSON is only
     * logged.
     */
    private void sendEvent(JSONObject jsonObject, int eventId) {
        Log.i(TAG, "jsonObject = " + jsonObject);
        if (activity instanceof BaseSplashActivity && jsonObject != null) {
            // The cast keeps the low 32 bits of the millisecond time, so the value wraps and can
            // be negative.
            int time = (int) System.currentTimeMillis();
            ExternalEventData externalEventData =
                    new ExternalEventData(eventId, time, (byte) 2,
                            jsonObject.toString());
            // msgID is the controller's screen id, so events reach whatever screen is current when
            // they are sent.
            int msgID = ((BaseSplashActivity) activity).controller.getScreenId();
            // forward the JSON to the client session as an external event
            int retCode =
                    ((BaseSplashActivity) activity).startupDelegate.getManagerFactory().getDispatcher().handleEvent(msgID,
                            249,
                            new ObjectHolder(externalEventData));
            // retCode is only logged; a failed dispatch is not reported elsewhere.
            Log.i(TAG, "sendExternalEvent... retCode = " + retCode + " trackId = " +
                    msgID + " eventID = " + eventId);
        }
    }


    /**
     * Waits 300 ms on the main thread, then sends {"operation":"INIT"} on eventId as read when the
     * runnable runs, not when it was scheduled.
     */
    private void scheduleInit() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("operation", "INIT");
                    sendEvent(data, eventId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }

    /**
     * A missing service or characteristic, or no gatt yet, throws NullPointerException; the
     * exception is logged and nothing is sent for that value.
     */
    private void sendNotifyValue(String serviceUuid, String characteristicUuid, byte[] dataResult,
                                 int id) {
        try {
            // Bytes that are not valid UTF-8 are replaced by the replacement character rather than
            // failing.
            String result = new String(dataResult, "UTF-8");
            JSONObject jsonObject = buildDeviceJson("device");
            BluetoothGattCharacteristic bluetoothGattCharacteristic =
                    gatt.getService(UUID.fromString(serviceUuid))
                            .getCharacteristic(UUID.fromString(characteristicUuid));

            JSONObject charData = buildCharacteristicJson(bluetoothGattCharacteristic,
                    characteristicUuid);
            jsonObject.put("service", buildServiceJson(serviceUuid));
            jsonObject.put("characteristic", charData);
            jsonObject.put("value", result);
            sendEvent(jsonObject, id);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Reports a notification toggle under the given id, with the operation's boolean under
     * "operationResult".
     */
    private void sendCharacteristicResult(String serviceUuid, String characteristicUuid, BluetoothGattCharacteristic result, boolean isResult, int id) {
        try {
            JSONObject jsonObject = buildDeviceJson("device");

            JSONObject charData = buildCharacteristicJson(result, characteristicUuid);
            jsonObject.put("service", buildServiceJson(serviceUuid));
            jsonObject.put("characteristic", charData);
            jsonObject.put("operationResult", isResult);
            sendEvent(jsonObject, id);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Called right after the write is started, so writeResult tells whether the write was started,
     * not whether the device accepted it.
     */
    private void sendWriteResult(String serviceUuid, String characteristicUuid, boolean isResult) {
        try {
            JSONObject jsonObject = buildDeviceJson("device");
            BluetoothGattCharacteristic bluetoothGattCharacteristic =
                    gatt.getService(UUID.fromString(serviceUuid))
                            .getCharacteristic(UUID.fromString(characteristicUuid));

            JSONObject charData = buildCharacteristicJson(bluetoothGattCharacteristic,
                    characteristicUuid);
            jsonObject.put("service", buildServiceJson(serviceUuid));
            jsonObject.put("characteristic", charData);
            jsonObject.put("writeResult", isResult);
            // Uses the writeId field, which writeCharacteristic sets just before calling this.
            sendEvent(jsonObject, writeId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds the scan rule from the parsed fields: service UUIDs, the 600000 ms timeout, and a MAC
     * filter when an address is set.
     */
    private void startScanByRule() {
        try {
            BleScanRuleConfig.Builder ruleBuilder = new BleScanRuleConfig.Builder();
            UUID[] serviceUuidsToBeScans = null;
            // Example: serviceUuids ["a", " b"] gives two trimmed UUIDs; with no list, a single
            // serviceUuid is used; with neither, null is passed.
            if (serviceUuids != null) {
                serviceUuidsToBeScans = new UUID[serviceUuids.length];
                for (int i = 0; i < serviceUuids.length; i++) {
                    serviceUuidsToBeScans[i] = UUID.fromString(serviceUuids[i].trim());
                }
            } else if (serviceUuid != null) {
                serviceUuidsToBeScans = new UUID[]{serviceUuid};
            }
            ruleBuilder.setServiceUuids(serviceUuidsToBeScans);
            ruleBuilder.setScanTimeOut(scanTimeoutMillis);
            ruleBuilder.setDeviceName(true, "");
            if (!StringUtil.isBlank(deviceAddress)) {
                ruleBuilder.setDeviceMac(deviceAddress);
            } else {
                ruleBuilder.setDeviceMac("");
            }
            BleScanRuleConfig scanRule = ruleBuilder.build();
            BleManager.getInstance().initScanRule(scanRule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** dialogs */
    private void showLocationDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity,
                    android.R.style.Theme_Material_Light_Dialog_Alert
            );
            // An already visible dialog is left alone, so repeated GPS checks do not stack
            // dialogs.
            if (locationDialog != null && locationDialog.isShowing()) {
                return;
            }
            this.locationDialog = builder.create();
            locationDialog.setTitle("PROMPT");
            locationDialog.setMessage(
                    "A current device needs to enable positioning function to run BLE scanning "
                            + "properly.");
            // Setting Positive Button
            locationDialog.setButton(AlertDialog.BUTTON_POSITIVE, "GO TO SETTINGS",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // enter location settings
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // onActivityResult handles code 2 by restarting the scan if SCANSTART
                            // is still current.
                            activity.startActivityForResult(intent,
                                    2); // Set the request code to 2
                        }
                    });
            // Setting Negative "CANCEL" Button
            locationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to do, the dialog just closes
                        }
                    });
            locationDialog.setCancelable(true);
            // Show Alert Message
            locationDialog.show();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * scanId is saved before the scan so onActivityResult can restart with the same id. The rule
     * is installed before scan so the scan uses this request's filters.
     */
    private void startScanning(int id) {
        this.scanId = id;
        startScanByRule();
        //  Начать сканирование
        BleManager.getInstance().scan(scanCallback);
    }

    private void stopScan() {
        try {
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Nothing here catches exceptions, so a missing service or characteristic throws to the posted
     * runnable, which only logs it; no error event is sent.
     */
    private void disableNotification(String deviceAddress, String serviceUuid,
                                     String charUuid, int notifyId) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                gatt.getService(UUID.fromString(serviceUuid))
                        .getCharacteristic(UUID.fromString(charUuid));
        boolean isNotifyEnabled =
                gatt.setCharacteristicNotification(bluetoothGattCharacteristic, false);
        String notifyKey = buildKey(deviceAddress, serviceUuid, charUuid);
        BleDevice bleDevice = scannedDevices.get(deviceAddress);
        // The event carries the result of BleManager.getInstance().stopNotify(), while the stored notify state is set to
        // false regardless.
        isNotifyEnabled =  BleManager.getInstance().stopNotify(bleDevice, serviceUuid, charUuid);
        notifyStates.put(notifyKey, false);
        sendCharacteristicResult(serviceUuid, charUuid, bluetoothGattCharacteristic,
                isNotifyEnabled, notifyId);
    }

    /**
     * Writes without response through the shared gatt and reports on writeId. Missing services,
     * characteristics or gatt go to the errorId event.
     */
    private void writeCharacteristic(String deviceAddress,
                                             String serviceUuid,
                                             String characteristicUuid,
                                             int writeId,
                                             String writeValue) {
        this.writeId = writeId;
        // On Android the default charset is UTF-8, so the text is sent as its UTF-8 bytes.
        byte[] value = writeValue.getBytes(Charset.defaultCharset());

        try {
            BluetoothGattCharacteristic bluetoothGattCharacteristic =
                    gatt.getService(UUID.fromString(serviceUuid))
                            .getCharacteristic(UUID.fromString(characteristicUuid));
            // With no response requested, the device does not acknowledge the write.
            bluetoothGattCharacteristic.setWriteType(WRITE_TYPE_NO_RESPONSE);
            bluetoothGattCharacteristic.setValue(value);
            // The boolean is true when the write was started.
            boolean isCharacteristicsWritten = gatt.writeCharacteristic(bluetoothGattCharacteristic);
            sendWriteResult(serviceUuid, characteristicUuid, isCharacteristicsWritten);
        } catch (Exception e) {
            sendError(e);
        }
    }

    /**
     * Parsing and the switch run on the caller's thread; the posted operations run later on the
     * main thread. An operation that is not a GattEvent throws at valueOf, is logged, and leaves
     * currentOperation unchanged.
     */
    public void  handleRequest(String jsonData) {
        parseRequest( jsonData);
        final String requestAddress = deviceAddress;
        final UUID requestServiceUuid = serviceUuid;
        final UUID requestCharUuid = charUuid;
        final int requestEventId = eventId;
        final String requestValue = value;
        try {
            currentOperation = GattEvent.valueOf(operation);
            switch (currentOperation) {
                case SCANSTART:
                    Log.i(TAG, "SCANSTART");
                    // Cleared before stopping and restarting so the new scan's events list only
                    // devices found from now on.
                    scannedDevices.clear();
                    stopScan();
                    // Reads eventId directly; it was parsed just above, so it matches
                    // requestEventId.
                    startScanning(eventId);
                    break;
                case SCANSTOP:
                    Log.i(TAG, "SCANSTOP");
                    stopScan();
                    break;
                case DEVICECONNECT:
                    Log.i(TAG, "DEVICECONNECT");
                    // Posted runnables use the request values captured when the request was
                    // handled, not the fields when they run. A second request parsed before
                    // this one runs does not change what the first one acts on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice(requestAddress, requestEventId);
                        }
                    });
                    break;
                case SERVICESLIST:
                    Log.i(TAG, "SERVICESLIST");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            readServices(requestAddress, requestEventId);
                        }
                    });
                    break;
                case CHARACTERISTICSLIST:
                    Log.i(TAG, "CHARACTERISTICSLIST");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A request without serviceUuid leaves requestServiceUuid null;
                                // toString then throws and is only logged.
                                readCharacteristicsList(requestServiceUuid.toString(), requestEventId);
                            } catch (Exception e) {
                                Log.e(TAG, "JSONObject parsing Exception");
                            }
                        }
                    });
                    break;
                case CHARACTERISTICREAD:
                    Log.i(TAG, "CHARACTERISTICREAD");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                readCharacteristic(requestAddress, requestServiceUuid.toString(),
                                        requestCharUuid.toString(), requestEventId);
                            } catch (Exception e) {
                                Log.e(TAG, "JSONObject parsing Exception");
                            }
                        }
                    });
                    break;
                case CHARACTERISTICWRITE:
                    Log.i(TAG, "CHARACTERISTICWRITE");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                writeCharacteristic(requestAddress, requestServiceUuid.toString(),
                                        requestCharUuid.toString(), requestEventId, requestValue);
                            } catch (Exception e) {
                                Log.e(TAG, "JSONObject parsing Exception");
                            }
                        }
                    });
                    break;
                case ENABLECHARNOTIFICATION:
                    Log.i(TAG, "REGISTERNOTIFICATION");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                enableNotification(requestAddress, requestServiceUuid.toString(),
                                        requestCharUuid.toString(), requestEventId);
                            } catch (Exception e) {
                                Log.e(TAG, "JSONObject parsing Exception");
                            }
                        }
                    });
                    break;
                case DISABLECHARNOTIFICATION:
                    Log.i(TAG, "REGISTERNOTIFICATION");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                disableNotification(requestAddress, requestServiceUuid.toString(),
                                        requestCharUuid.toString(), requestEventId);
                            } catch (Exception e) {
                                Log.e(TAG, "JSONObject parsing Exception");
                            }
                        }
                    });
                    break;
                case INIT:
                    Log.i(TAG, "INIT");
                    // Runs immediately on the calling thread, unlike the posted operations.
                    init(true);
                    break;
                case ERROR:
                    Log.i(TAG, "ERROR:");
                    // Registers the id for all later error events; no error event is sent here.
                    setErrorId(eventId);
                    break;
                case DEVICEDISCONNECT:
                    Log.i(TAG, "DEVICEDISCONNECT");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            disconnectDevice(requestAddress);
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Handles the two request codes this class starts: 3 from the Bluetooth enable screen and 2
     * from the location settings screen. Other codes are ignored.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // the message is built but not logged
        new StringBuilder().append("onActivityResult() requestCode = ").append(requestCode)
                .append(" resultCode = ").append(resultCode)
                .append(" scanning state = ").append(BleManager.getInstance().getScanSate());
        if (requestCode == 3) {
            // If the user declined, nothing happens and no further error is sent.
            if (BleManager.getInstance().getBluetoothAdapter().isEnabled()) {
                requestLocationPermission();
                // The scan restarts with the last scanId only when Bluetooth is now enabled,
                // SCANSTART was the last operation handled and none is running.
                if (currentOperation == GattEvent.SCANSTART
                        && BleManager.getInstance().getScanSate() != BleScanState.STATE_SCANNING) {
                    startScanning(scanId);
                }
            }
        } else if (requestCode == 2) {
            // Location settings may have changed, so a scan that was the current operation and is
            // not running is started again.
            if (currentOperation == GattEvent.SCANSTART) {
                if (BleManager.getInstance().getScanSate() != BleScanState.STATE_SCANNING) {
                    startScanning(scanId);
                }
            }
        }
        // Always returns false, so the result is not reported as consumed.
        return false;
    }

}
