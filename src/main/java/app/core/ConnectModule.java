/*
 * Maps a small fixed table of short connection slots to different kinds of peripheral connection:
 * HTTP(S), Bluetooth, raw sockets, GPS, a bound event-stream service, files, and an exec pathway.
 * The exec pathway fires intents or service calls, hands JSON to a BLE bridge, or starts an NFC
 * reading service. openConnection picks the connection type from the protocol code and stores the
 * result in the caller's slot. The read, write, status and line methods then go through that
 * slot's input or output stream, and resetDevice or close empties slots again. A per-slot flag
 * remembers a carriage return seen at the end of a line read, so that a following line feed is
 * dropped. Callers must open a slot before using it, and slot ids must fall inside the four-entry
 * array.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenlaro.client.android.services.EventService;
import com.lannenex.ReadNfcTagService;

import app.bluetooth.model.BleBridge;
import app.core2.ZenlaroClientProxy;
import app.events3.EventOptions;
import app.file.FileProtocol;
import app.http.HttpConnection;
import app.http.HttpException;
import app.net.socket.SocketConnection;
import app.storage2.ExternalStorage;
import app.storage2.FileUtils;
import app.transport.TransportDriver;
import app.ui.helpers.IoUtils;
import app.util.StringUtil;
import app.util2.AppUtils;
import bluetooth.BluetoothAddress;
import app.bluetooth.BluetoothConnection;
import app.bluetooth.BluetoothDiscovery;
import app.bluetooth.BluetoothEnabler;
import connection.Connection;
import gps.GpsModule;
import gps.SingleFixLocator;
import intents.IntentConnection;
import intents.ServiceResponse;
import launch.IntentStarter;
import permission.PermissionRequester;
import permission.PermissionWaiter;
import app.concurrent.ThreadUtils;
import transfer.TransferRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The short connection id passed to every method is an index shared by two parallel arrays: the
 * Connection in that slot and its pending line-feed flag.
 */
public class ConnectModule implements TransportDriver {
    /**
     * Used for system services, service starts and binds, package lookups and the caller package
     * name put into intents.
     */
    protected final Context context;
    /**
     * Handed to every HttpConnection created for protocols 0 and 1.
     */
    protected final EventOptions host;
    /**
     * Fetched once in the constructor and given to SingleFixLocator; the GPS polling branch and
     * the provider check look the service up again instead of using this field.
     */
    protected final LocationManager locationManager;

    /**
     * Holds the open connection for each slot, or null when the slot is free. openConnection fills
     * a slot and resetDevice clears it.
     */
    protected final Connection[] connections;

    /**
     * Runs parallel to connections. It is true when the last line read on that slot ended at '\r',
     * so getProperty skips a '\n' that starts the next read. Example: the bytes "a\r\nb" give "a"
     * first, then "b".
     */
    private final boolean[] pendingLineFeed;

    /**
     * Sizes both slot arrays to four, matching getSlotCount. The result of host.getClient() is not
     * kept.
     */
    public ConnectModule(EventOptions host, Context context) {
        this.context = context;
        this.host = host;
        host.getClient();

        // This size and the constant returned by getSlotCount must stay equal.
        connections = new Connection[4];
        pendingLineFeed = new boolean[connections.length];

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts the intent from the client proxy's current activity, tagged with this app's package
     * as callerAppID. If no activity handles it, opens the store listing for packageName instead;
     * a blank packageName turns that case into a RuntimeException naming the url. A null intent
     * throws a checked Exception before anything starts, and the catch, which only handles
     * ActivityNotFoundException, lets it pass.
     */
    private void startIntentOrMarket(String url, String packageName, Intent intent) throws Exception {
        try {
            if (intent == null) {
                throw new Exception("Could not create intent.");
            }
            // Set the caller of the intent so that the called activity knows the caller.
            intent.putExtra("callerAppID", context.getPackageName());
            ZenlaroClientProxy.getInstance().getActivity().startActivity(intent);

        } catch (ActivityNotFoundException e) {
            if (StringUtil.isBlank(packageName)) {
                throw new RuntimeException("No valid activity nore application package name found for url " + url);
            }
            Intent marketIntsent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            marketIntsent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZenlaroClientProxy.getInstance().getActivity().startActivity(marketIntsent);
        }
    }

    /**
     * Returns true only when some service matching the intent is declared in this app's own
     * package; matches from other packages do not count. An empty query result gives false.
     */
    private boolean isServiceAvailable(Context context, Intent intent) {
        final List rInfo = context.getPackageManager().queryIntentServices(intent, 0);
        for (Object rw : rInfo) {
            ResolveInfo info = (ResolveInfo) rw;
            if (info.serviceInfo != null && context.getPackageName().equals(info.serviceInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    // The supported protocols.
    private static final short[] protocolIds = {9, 2, 8, 5, 0, 1, 3, 13};

    /**
     * Builds an explicit intent for the NFC reading service and copies every entry of dataKeys
     * into it as string extras. The JSON key is special: its value must be a non-null String
     * holding a JSON object, and each of its top-level names becomes its own extra, so
     * {"mode":"read"} yields extra mode = "read". The JSON key itself is not copied. Other keys
     * are stored through String.valueOf.
     */
    private Intent createNfcIntent(Hashtable dataKeys) throws JSONException {
        Intent intent = new Intent(ZenlaroClientProxy.getInstance().getActivity(), ReadNfcTagService.class);

        Enumeration keyEnum = dataKeys.keys();
        // An empty table leaves the intent without extras.
        while (keyEnum != null && keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            if (key.equals("JSON")) {
                Object value = dataKeys.get("JSON");
                if (value != null && !(value instanceof String)) {
                    throw new RuntimeException("Android Intent Param with key JSON must be of type String.");
                } else if (value == null) {
                    throw new RuntimeException("Android Intent Param must not be null");
                }
                // Now add on the intent the fields from the JSON String.
                String jsonString = (String) value;

                // Text that is not a JSON object throws JSONException, which startNfcService
                // rethrows as a RuntimeException.
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.names();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String jsKey = jsonArray.getString(i);
                        String valueOfKey = jsonObject.getString(jsKey);
                        intent.putExtra(jsKey, valueOfKey);
                    }
                }
            } else {
                intent.putExtra(key, String.valueOf(dataKeys.get(key)));
            }
        }

        return intent;
    }

    /**
     * A request names in its JSON the id the answer comes back under (the BLE bridge's "event", a
     * service's "evtSrcId" or "externalEventId"), so the state machine takes event 249 from it.
     */
    private void expectAnswer(Hashtable headers) {
        // Only a String JSON entry is inspected; a missing or non-String value means nothing is
        // acknowledged.
        Object json = headers.get("JSON");
        if (!(json instanceof String)) {
            return;
        }
        try {
            JSONObject request = new JSONObject((String) json);
            // Each of the three keys that is present is acknowledged separately, so a request
            // carrying both event and evtSrcId registers two ids.
            for (String key : new String[]{"event", "evtSrcId", "externalEventId"}) {
                if (request.has(key)) {
                    // getLong throws JSONException for a non-numeric value, and because the catch
                    // wraps the whole loop, the remaining keys are then skipped.
                    ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory()
                            .getDispatcher().acknowledge(request.getLong(key));
                }
            }
        } catch (JSONException e) {
            // not JSON: the request goes on as before, and no answer is expected
        }
    }

    /**
     * Passes the raw JSON request to the BLE bridge singleton and then empties the slot through
     * resetDevice, so a BLE exec request leaves no live connection in the slot. Called from the
     * protocol 9 BLE branch for the JSON entry.
     */
    private void storeAndClose(short connection, String data) throws Exception {
        BleBridge bleBridge = BleBridge.getInstance();
        bleBridge.handleRequest(data);
        resetDevice(connection);
    }

    /**
     * On API levels below 19 it returns silently and leaves the slot unchanged. Otherwise it
     * builds the intent, attaches an empty file path through FileUtils, starts the service and
     * records an IntentConnection for the slot. Any failure is logged and rethrown as a
     * RuntimeException.
     */
    private void startNfcService(short connectionID, Hashtable dataKeys) {

        // Requires API level 19 or higher.
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }

        try {

            Intent nfcIntent = createNfcIntent(dataKeys);
            FileUtils.attachFilePath(nfcIntent, context, "");
            context.startService(nfcIntent);

            // The slot is stored here because the NFC branch of openConnection returns before the
            // slot assignment at its end.
            registerServiceConnection(connectionID, nfcIntent);
        } catch (Exception e) {
            Log.e("ANDROID-MOD-SPI", Log.getStackTraceString(e));
            throw new RuntimeException("Could not start the NFC service (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Replaces whatever the slot held with a connection built around the started intent.
     */
    private void registerServiceConnection(short connectionId, Intent intent) {
        IntentConnection connection = new IntentConnection(intent);
        connections[connectionId] = connection;
    }


    /**
     * Starts the intent as a service when this app's own package declares a matching service;
     * otherwise it leaves the start to IntentStarter.
     */
    private void startIntentService(Context context, Intent intent) {

        if (isServiceAvailable(context, intent)) {
            context.startService(intent);
        } else {
            IntentStarter.startIntent(context, intent);
        }
    }

    /**
     * Reports the protocol codes that openConnection switches on; keep this array in step with
     * those cases.
     */
    @Override
    public short[] listDevices() {
        return protocolIds;
    }

    /**
     * Only HTTP slots have something to report, the response message. Any other kind of slot, or
     * an empty one, yields null.
     */
    @Override
    public String getDeviceName(short connection) {
        Connection c = connections[connection];
        if (c instanceof HttpConnection) {
            return ((HttpConnection) c).getResponseMessage();
        }
        return null;
    }

    /**
     * Reads the slot's input stream to end of stream in 8096-byte chunks and returns all of it.
     * lengthIn is a cap checked after each chunk: with lengthIn 10000, a first chunk of 8096
     * passes and a second of 2000 (total 10096) throws. A negative slot id is rejected up front.
     */
    @Override
    public byte[] readBytes(short connection, int lengthIn) throws Exception {
        if (connection < 0)
            throw new RuntimeException("Client tries to readTextAll from a connection that was not successfully established");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {

            InputStream input = connections[connection].openInputStream();
            int read;
            int totalRead = 0;
            byte[] buf = new byte[8096];

            // Blocks until the stream ends, so on a connection that stays open the call returns
            // only when the peer closes or the cap is exceeded.
            do {
                read = input.read(buf, 0, buf.length);
                if (read == -1)
                    break;
                out.write(buf, 0, read);

                totalRead += read;
                if (totalRead > lengthIn) {
                    // The size-limit Exception is not an IOException, so it leaves the method
                    // without the RuntimeException wrapping.
                    out.close();
                    throw new Exception("The read size limit of " + lengthIn + " bytes has been exceeded.");
                }

            } while (true);

            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("An exception occured during the attempt to read data via MEL from connection ID " + connection + " (" + e.getMessage() + ")", e);
        } finally {
            // Runs on every exit, including after the early close on the size-limit path.
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Resets every slot in turn and logs failures instead of propagating them, so one failing
     * connection does not stop the others from being cleared. resetDevice nulls the slot in its
     * finally, so even a slot whose close failed ends up empty.
     */
    @Override
    public void close() {
        for (short i = 0; i < connections.length; i++) {
            try {
                resetDevice(i);
            } catch (RuntimeException e) {
                Log.e("ANDROID-MOD-SPI", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns the HTTP status code of an HTTP slot, and -1 for any other kind of slot or an empty
     * one.
     */
    @Override
    public short mapCode(short connection) {
        Connection c = connections[connection];
        if (c instanceof HttpConnection) {
            return ((HttpConnection) c).getResponseCode();
        }
        return -1;
    }


    /**
     * Runs a discovery query and opens no slot. Protocol 2 lists Bluetooth devices, protocol 8
     * lists the files at address, and any other code throws.
     */
    @Override
    public Hashtable sendRequest(short protocol, String address, Hashtable payload) throws Exception {

        Hashtable resultMap = null;

        switch (protocol) {
            case 2:
                try {
                    BluetoothDiscovery retriever = BluetoothDiscovery.getInstance();
                    // requestPermissions starts the permission flow. The empty loop below then
                    // spins on the calling thread, without sleeping or a time limit, until the
                    // discoverer reports that it has finished.
                    retriever.requestPermissions();

                    while (!retriever.isFinished()) {
                    }

                    // Denial is checked only after completion, and its message is wrapped again by
                    // the catch below into a RuntimeException.
                    if (retriever.isDenied()) {
                        throw new Exception("Cannot execute Bluetooth discovery since the user did not grant the required permission.");
                    }
                    resultMap = retriever.getFoundDevices();
                } catch (Exception e) {
                    throw new RuntimeException("An exception occured during bluetooth device discovery by MEL. (" + e
                            .getMessage() + ")", e);
                }
                break;
            case 8:
                try {
                    // Any failure while listing yields an empty table instead of an exception.
                    FileProtocol file = new FileProtocol(address);
                    Hashtable content = file.listFiles();
                    resultMap = content;
                } catch (Exception e) {
                    resultMap = new Hashtable();
                }
                break;
            default:
                throw new RuntimeException("On this platform you can only execute a discoveyr call with protocols btspp:// and file://");
        }
        return resultMap;
    }

    /**
     * Returns the number of bytes the slot's stream reports as readable without blocking, or -1
     * for a negative slot id. Any failure, including an empty slot, becomes a RuntimeException.
     */
    @Override
    public int readStatus(short connection) throws Exception {

        int result = -1;
        if (connection >= 0) {
            try {
                InputStream input = connections[connection].openInputStream();
                result = input.available();
            } catch (Exception e) {
                throw new RuntimeException("Calling available on connection ID " + connection + " caused an exception. Please make sure you call available on open connections");
            }

        }
        return result;
    }

    /**
     * Closes and frees one slot; an already empty slot is a no-op.
     */
    @Override
    public void resetDevice(short connection) {

        if (connections[connection] == null)
            return;

        try {
            connections[connection].close();
        } catch (Exception e) {
            throw new RuntimeException("An exception occured during closing of connection " + connection + " by MEL", e);
        } finally {
            // The finally clears the slot and its pending line-feed flag even when close throws,
            // so the slot is reusable after the RuntimeException propagates.
            connections[connection] = null;
            pendingLineFeed[connection] = false;
        }

    }

    /**
     * Works in two modes depending on data. When data is non-null it serves as the receive buffer:
     * the stream fills it for up to 5000 ms and that same array is returned, whether full, partly
     * filled or cut short by end of stream. When data is null the method behaves like readBytes,
     * reading to end of stream with receiveTimeout acting as a byte cap rather than a time. A
     * negative id returns null without touching any stream.
     */
    @Override
    public byte[] transceive(short connectionID, byte[] data, int receiveTimeout) throws Exception {

        byte[] result = null;
        if (connectionID >= 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                InputStream input = connections[connectionID].openInputStream();

                int read;
                int totalRead = 0;
                long currentTimeout = 0;

                if (data != null) {

                    int dataLength = data.length;

                    // Elapsed time is checked only between reads, so a blocking read can keep the
                    // call past 5000 ms. Example: with a 10-byte buffer, reads of 4 and then 6
                    // bytes end the loop with totalRead at 10.
                    long startTimeout = System.currentTimeMillis();
                    // 5 sec
                    while (totalRead < dataLength && currentTimeout < 5000) {
                        read = input.read(data, totalRead, dataLength - totalRead);
                        // End of stream returns the buffer as it is; bytes beyond totalRead keep
                        // their caller-supplied values.
                        if (read < 0)
                            return data;
                        totalRead += read;
                        currentTimeout = System.currentTimeMillis() - startTimeout;
                    }
                    return data;

                } else {
                    byte[] buf = new byte[8096];
                    do {
                        read = input.read(buf, 0, buf.length);
                        if (read == -1)
                            break;
                        out.write(buf, 0, read);

                        totalRead += read;
                        // Same cap rule as readBytes: with receiveTimeout 8000, a first read that
                        // fills all 8096 bytes already exceeds it and throws.
                        if (totalRead > receiveTimeout) {
                            out.close();
                            throw new Exception("The read size limit of " + receiveTimeout + " bytes has been exceeded.");
                        }

                    } while (true);

                    result = out.toByteArray();
                }
            } catch (IOException e) {
                throw new RuntimeException("An exception occured during the attempt to read data via MEL from connection ID: " + connectionID + " (" + e.getMessage() + ")", e);
            } finally {
                IoUtils.closeQuietly(out);
            }
        }

        return result;
    }

    /**
     * Creates the connection for protocol, stores it in the given slot and clears that slot's
     * pending line-feed flag. Each case either assigns c and breaks to that final store, or
     * returns early after handling the request itself (BLE, NFC, the Wi-Fi toggle, the camera), in
     * which case the final store is skipped. Construction failures are rethrown as
     * RuntimeException, mostly with the address in the message; an unknown protocol throws
     * IllegalArgumentException.
     */
    @Override
    public void openConnection(short protocol, short method, String address, short connection, TransferRequest request,
                               Hashtable outHeaders, Hashtable urlParams, int receiveTimeout, String userAgent, int connectTimeout, int readTimeout) throws Exception {
        Connection c;
        switch (protocol) {
            case 0:
            case 1:
                try {
                    // Protocols 0 and 1 build an HttpConnection with the same arguments; nothing
                    // in this switch tells them apart.
                    c = new HttpConnection(host, method, address, request, outHeaders, false, receiveTimeout, userAgent, connectTimeout, readTimeout);
                } catch (HttpException e) {
                    throw new RuntimeException("Could not open a HTTP(S) connection via MEL to URL: " + address + " ( " + e
                            .getMessage() + ")", e);
                } catch (Exception e) {
                    throw new RuntimeException("Could not open a HTTP(S) connection via MEL to URL: " + address + "(" + e
                            .getMessage() + ")", e);
                }
                break;
            case 2:
                try {
                    // Looper.prepare throws when the thread already has a Looper, so it is called
                    // only when myLooper is null.
                    if (Looper.myLooper() == null) {
                        // Create looper for any thread that has no one yet.
                        Looper.prepare();
                    }

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        throw new RuntimeException("No bluetooth adapter available - could not open a Bluetooth connection via MEL to address: " + address);
                    }

                    // When the adapter is off, BluetoothEnabler is asked to turn it on, and the
                    // empty loop spins without sleeping or a time limit until it reports ready. A
                    // refusal then aborts the open.
                    if (!adapter.isEnabled()) {
                        BluetoothEnabler enabler = BluetoothEnabler.getInstance();
                        enabler.startWaiting();

                        while (!enabler.isReady()) {
                        }
                        if (!enabler.isSuccess()) {
                            throw new RuntimeException("Bluetooth adapter not enabled - could not open a Bluetooth connection via MEL to address: " + address);
                        }
                    }

                    BluetoothAddress btAddress;
                    try {
                        // Address parse errors are wrapped twice: here, and then by the outer
                        // catch, which adds the address to the message.
                        btAddress = new BluetoothAddress(address);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // The MAC is handed over with ':' separators. connect runs inside the try, so
                    // a failed connect throws before the final slot store is reached.
                    BluetoothConnection btc = new BluetoothConnection(adapter, btAddress.formatMac(":", true), outHeaders);
                    c = btc;
                    btc.connect();
                } catch (Exception e) {
                    throw new RuntimeException("Could not open a Bluetooth connection via MEL to address: " + address, e);
                }
                break;
            case 3:
                try {
                    // open runs right after construction. Only IOException is wrapped here; other
                    // exceptions pass through unchanged.
                    SocketConnection c0 = new SocketConnection(address, outHeaders);
                    c = c0;
                    c0.open();
                } catch (IOException e) {
                    throw new RuntimeException("Could not open a Socket connection via MEL to address: " + address, e);
                }
                break;
            // Blocks until the user answers the location permission request. A denial throws a
            // plain checked Exception, which sits outside the try and is therefore not wrapped.
            case 5:
                // check perms
                if (! PermissionWaiter.requestPermissionsAndWait(PermissionRequester.LOCATION_PERMISSIONS, ZenlaroClientProxy.getInstance().getActivity())){
                    throw new Exception("User permission for location access not granted");
                }
                try {
                    String gpsString = address.substring(6); // strip the scheme prefix
                    // Commands are matched case-insensitively by prefix. Anything else, including
                    // an empty rest, falls to a one-off fix through SingleFixLocator.
                    if (gpsString != null && gpsString.length() > 0 &&
                            (gpsString.toLowerCase().startsWith("start") || gpsString.toLowerCase().startsWith("stop") || gpsString.toLowerCase().startsWith("get"))) {
                        GpsModule locationPolling = GpsModule.getInstance((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
                        // The first ';'-separated token is the command itself, so
                        // "start;30;5;60000" gives the command "start" followed by the tokens 30,
                        // 5 and 60000. A text that only begins with a command word, such as
                        // "started", passes the prefix test but matches no branch below, so the
                        // polling module is stored unchanged.
                        StringTokenizer splitter = new StringTokenizer(gpsString, ";", false);
                        if (splitter.countTokens() > 0) {
                            gpsString = splitter.nextToken();
                        }
                        if (gpsString.equalsIgnoreCase("start")) {
                            // Defaults apply when tokens are missing: "start" alone restarts with
                            // 20, 10 and 10000, while "start;30" overrides only the first value. A
                            // non-numeric token makes parseInt throw, and the catch wraps it.
                            String refreshInterval = "20";
                            String minMoveDist = "10";
                            String maxAge = "10000";

                            if (splitter.hasMoreTokens()) {
                                refreshInterval = splitter.nextToken();
                                if (splitter.hasMoreTokens()) {
                                    minMoveDist = splitter.nextToken();
                                    if (splitter.hasMoreTokens()) {
                                        maxAge = splitter.nextToken();
                                    }
                                }
                            }
                            locationPolling.restart(Integer.parseInt(refreshInterval), Integer.parseInt(minMoveDist), Integer.parseInt(maxAge));
                        } else if (gpsString.equalsIgnoreCase("stop")) {
                            locationPolling.stopPolling();
                        } else if (gpsString.equalsIgnoreCase("get")) {
                            // nothing to do for "get"
                        }
                        // Waits one second after the command before the polling module becomes the
                        // slot's connection. The "get" command changes nothing and only stores it.
                        ThreadUtils.sleep(1000);
                        c = locationPolling;
                    } else {
                        // The service is looked up again only to test whether the GPS provider is
                        // on. The locator itself is built with the locationManager field.
                        LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        boolean enabled = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        SingleFixLocator r = new SingleFixLocator(locationManager, -1L, enabled);
                        ThreadUtils.sleep(1000);
                        c = r;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Could not open a GPS connection via MEL to address: ", e);
                }
                break;
            case 13:
                // Binds to the event service with BIND_AUTO_CREATE. The connection object doubles
                // as the ServiceConnection and is stored in the slot right away, although the
                // platform completes the binding later. When bindService returns false,
                // unbindService runs before the error is thrown.
                Intent intent = new Intent(context, EventService.class);
                EventService.EventStreamConnection dataConnection = new EventService.EventStreamConnection(context);
                c = dataConnection;
                if (!context.bindService(intent, dataConnection, Context.BIND_AUTO_CREATE)) {
                    context.unbindService(dataConnection);
                    throw new RuntimeException("Could not open a Event stream connection");
                }
                break;
            case 8:
                try {
                    // The request method is passed to FileProtocol along with the path, and
                    // constructor failures become a RuntimeException that names both.
                    c = new FileProtocol(address, method);
                } catch (Exception e) {
                    throw new RuntimeException("Could not process: " + address + ", requestMethod= " + method + " / " + e
                            .getMessage(), e);
                }
                break;
            case 9:
                try {
                    // The answer ids are acknowledged first, so every exec variant registers its
                    // expected ids before its request goes out. The branch is then chosen by
                    // substring anywhere in the address, with BLE tested before NFC, so an address
                    // containing both goes to the BLE bridge.
                    expectAnswer(outHeaders);

                    // 1.) Check if it is bluetooth or nfc
                    if (address.contains("BLE")) {
                        // Pass the JSON data to the ble bridge.
                        Enumeration keyEnum = outHeaders.keys();
                        // Only the JSON entry is forwarded. A null value is skipped and a
                        // non-String one throws; if no JSON key exists, nothing is sent and the
                        // slot is left untouched.
                        while (keyEnum != null && keyEnum.hasMoreElements()) {
                            String key = (String) keyEnum.nextElement();
                            if (key.equals("JSON")) {
                                Object value = outHeaders.get("JSON");
                                if (value != null && !(value instanceof String)) {
                                    throw new RuntimeException("Android Intent Param with key JSON must be of type String.");
                                } else if (value == null) {
                                    continue;
                                }

                                storeAndClose(connection, (String) value);

                            }
                        }
                        // Returns without reaching the final slot store at the end of the method.
                        return;

                    } else if (address.contains("NFC")) {

                        // Start the service to read the data.
                        startNfcService(connection, outHeaders);
                        // The NFC branch stores its own IntentConnection inside startNfcService,
                        // so it skips the final slot store.
                        return;


                    } else {

                        // This triggers an intent.

                        // Parse the String containing the intent. Format is: *IntentString*
                        int strPos;
                        if (address.startsWith("exec://")) {
                            strPos = 7;
                        } else if (address.startsWith("exec:")) {
                            strPos = 5;
                        } else {
                            throw new RuntimeException("Invalid Exec URL:" + address);
                        }
                        if (address.substring(strPos).startsWith("%WIFI%")) {
                            // Simple enable / disable Wifi.
                            String wifiString = address.substring(strPos);
                            // Wi-Fi is toggled only when the text contains '=' and ends in "on" or
                            // "off", so "%WIFI%=off" disables it and any other form does nothing.
                            // The slot is not touched in either case.
                            if (wifiString.contains("=")) {
                                if (wifiString.endsWith("on")) {
                                    WifiManager wifi = (WifiManager) ZenlaroClientProxy.getInstance().getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    wifi.setWifiEnabled(true);
                                } else if (wifiString.endsWith("off")) {
                                    WifiManager wifi = (WifiManager) ZenlaroClientProxy.getInstance().getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    wifi.setWifiEnabled(false);
                                }
                            }
                            return;

                        }
                        Intent contactIntent = null;

                        String packageName = null;
                        String packageClassName = null;

                        String strToClassName1;
                        Intent contactIntent2;
                        // In the %package% form, the text between the first '%' and the next '%'
                        // is the package, optionally written as "package:Class", and everything
                        // after the closing '%' is the target. Example:
                        // "%com.example.app:com.example.app.Main%file.txt" gives package
                        // com.example.app, class com.example.app.Main and target file.txt. The
                        // search for the closing '%' starts at strPos+2, so the package part has
                        // at least one character.
                        if (address.charAt(strPos) == '%') {

                            int packageNameTokenPart = strPos + 2;
                            int newPackagePartIndex = address.indexOf("%", packageNameTokenPart);
                            if (newPackagePartIndex == -1) {
                                throw new RuntimeException("Invalid package definition " + (String) null);
                            }

                            packageName = address.substring(strPos + 1, address.indexOf("%", packageNameTokenPart));
                            // When the split yields more than two parts, only the first two are
                            // used.
                            String[] pNameParts = StringUtil.splitString(packageName, ":");
                            if (pNameParts.length > 1) {
                                packageName = pNameParts[0];
                                packageClassName = pNameParts[1];
                            }

                            strToClassName1 = address.substring(address.indexOf("%", newPackagePartIndex) + 1);

                        } else if (address.charAt(strPos) == '*') {
                            // In the *service* form, the name between the asterisks becomes the
                            // action of the service intent; a blank name throws.
                            int packageNameTokenPart = strPos + 2;
                            int newPackagePartIndex = address.indexOf("*", packageNameTokenPart);
                            if (newPackagePartIndex == -1) {
                                throw new RuntimeException("Invalid package definition " + (String) null);
                            }

                            String serviceName = address.substring(strPos + 1, address.indexOf("*", packageNameTokenPart));
                            if (StringUtil.isBlank(serviceName)) {
                                throw new RuntimeException("Invalid package definition " + (String) null);
                            }

                            Intent serviceIntent = new Intent(serviceName);

                            // By default the call is asynchronous, and a synchronous call without
                            // its own timeout waits at most 5000 ms.
                            boolean isSynchronousServiceCall = false;
                            long synchronousServiceCallTimeout = 5000;

                            IntentFilter synchronousServiceCallIdFilter = null;
                            // Recognised header keys are copied into the service intent or set the
                            // call options. Other keys are ignored in this branch, unlike the
                            // generic intent path further down, which copies them.
                            Enumeration keyEnum = outHeaders.keys();
                            while (keyEnum != null && keyEnum.hasMoreElements()) {
                                String key = (String) keyEnum.nextElement();
                                if (key.equals("JSON")) {
                                    Object value = outHeaders.get("JSON");
                                    if (value != null && !(value instanceof String)) {
                                        throw new RuntimeException("Android Intent Param with key JSON must be of type String.");
                                    }

                                    // A null JSON value is put in as a null string extra rather
                                    // than rejected.
                                    serviceIntent.putExtra("JSON", (String) value);

                                } else if (key.equals("synchronousServiceCallJSONData")) {

                                    Object value = outHeaders.get("synchronousServiceCallJSONData");
                                    if (value != null && !(value instanceof String)) {
                                        throw new RuntimeException("Android Intent Param with key synchronousServiceCallJSONData must be of type String.");
                                    }

                                    serviceIntent.putExtra("synchronousServiceCallJSONData", (String) value);

                                } else if (key.equals("synchronousServiceCallBinaryData")) {

                                    Object value = outHeaders.get("synchronousServiceCallBinaryData");
                                    if (value != null && !(value instanceof byte[])) {
                                        throw new RuntimeException("Android Intent Param with key synchronousServiceCallBinaryData must be of type binary.");
                                    }

                                    serviceIntent.putExtra("synchronousServiceCallBinaryData", (byte[]) value);

                                } else if (key.equals("synchronousServiceCallID")) {

                                    Object value = outHeaders.get("synchronousServiceCallID");
                                    if (value != null && !(value instanceof String)) {
                                        throw new RuntimeException("Android Intent Param with key synchronousServiceCallID must be of type String.");
                                    }

                                    // The call ID also becomes the action of the broadcast filter
                                    // on which the reply is received.
                                    synchronousServiceCallIdFilter = new IntentFilter((String) value);
                                    serviceIntent.putExtra("synchronousServiceCallID", (String) value);

                                } else if (key.equals("synchronousServiceCall")) {

                                    Object value = outHeaders.get("synchronousServiceCall");
                                    if (value != null && !(value instanceof Boolean)) {
                                        throw new RuntimeException("Android Intent Param with key synchronousServiceCall must be of type Boolean.");
                                    }

                                    // A null value leaves the call asynchronous.
                                    if (value != null) {
                                        isSynchronousServiceCall = (Boolean) value;
                                    }

                                } else if (key.equals("synchronousServiceCallTimeout")) {

                                    Object value = outHeaders.get("synchronousServiceCallTimeout");
                                    if (value != null && !(value instanceof Long)) {
                                        throw new RuntimeException("Android Intent Param with key synchronousServiceCall must be of type Boolean.");
                                    }

                                    // The value is a Long compared in milliseconds against the
                                    // elapsed time in the wait loop below.
                                    synchronousServiceCallTimeout = (Long) value;
                                }
                            }

                            // Set the caller of the intent so that the called activity knows the caller.
                            serviceIntent.putExtra("callerAppID", context.getPackageName());

                            // Any running instance of the resolved service is stopped before it is
                            // started again below.
                            Activity activity = ZenlaroClientProxy.getInstance().getActivity();
                            Intent syncResintent = AppUtils.resolveServiceIntent(serviceIntent, context);

                            activity.stopService(syncResintent);

                            // The response object becomes the slot's connection in both modes. In
                            // asynchronous mode no receiver is registered, so nothing in this
                            // class fills it.
                            ServiceResponse response = new ServiceResponse(serviceName);

                            if (!isSynchronousServiceCall) {
                                startIntentService(context, syncResintent);
                            } else {

                                // The receiver is registered before the service starts so that a
                                // fast reply is not missed, and the finally unregisters it after a
                                // reply, a timeout or an interruption.
                                SyncResultReceiver syncResultReceiver = new SyncResultReceiver(response);
                                activity.registerReceiver(syncResultReceiver, synchronousServiceCallIdFilter);

                                try {
                                    startIntentService(context, syncResintent);

                                    boolean waiting = true;
                                    long timeoutStartTime;

                                    timeoutStartTime = System.currentTimeMillis();

                                    // Polls every 100 ms. The loop ends once a reply has arrived,
                                    // and throws once elapsed time exceeds the timeout; a timeout
                                    // of 5000 allows about 50 checks. A reply seen in the same
                                    // pass as an expired timeout still throws, because the timeout
                                    // test comes after it.
                                    do {

                                        Thread.currentThread();
                                        Thread.sleep(100);

                                        if (response.isReceived()) {
                                            waiting = false;
                                        }

                                        // Give up once the timeout (in milliseconds) has elapsed.
                                        if (System.currentTimeMillis() - timeoutStartTime > synchronousServiceCallTimeout) {

                                            throw new Exception("Timeout occured on synchronousService call.");
                                        }

                                    } while (waiting);
                                } finally {
                                    activity.unregisterReceiver(syncResultReceiver);
                                }

                            }

                            // Breaks out of the switch so that the response is stored in the slot,
                            // unlike the intent forms, which go on to the launch code.
                            c = response;

                            break;
                        } else {
                            // In the bare form, everything after the scheme is the target and no
                            // package is given.
                            strToClassName1 = address.substring(strPos);
                        }


                        PackageManager packageMgr = ZenlaroClientProxy.getInstance().getActivity().getPackageManager();
                        // Matched with startsWith, so any suffix is allowed. ACTION_SEND gets no
                        // target data here, only the header-driven extras applied further down.
                        if (strToClassName1.startsWith("ACTION_SEND")) {

                            contactIntent2 = new Intent(Intent.ACTION_SEND);
                            contactIntent = contactIntent2;

                        } else if (strToClassName1.startsWith("ACTION_IMAGE_CAPTURE")) {
                            // Waits for both the storage-write and camera permissions; a denial
                            // aborts before the intent is built.
                            if (!PermissionWaiter.requestPermissionsAndWait(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                    ZenlaroClientProxy.getInstance().getActivity())) {
                                throw new RuntimeException("Could not start native camera activity - user denied runtime permission.");
                            }

                            Intent contactIntent3 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            String imageFileName = null;

                            String[] imageActionParts;

                            // An optional name after ':' becomes the file prefix, so
                            // "ACTION_IMAGE_CAPTURE:scan" gives scan_ followed by a
                            // yyyyMMdd_HHmmss stamp and .jpg. Without a name the prefix is IMG.
                            if (strToClassName1.contains(":") && (imageActionParts = StringUtil.splitString(strToClassName1, ":")) != null && imageActionParts.length > 1) {

                                imageFileName = imageActionParts[1];
                            }

                            if (imageFileName == null) {
                                imageFileName = "IMG";
                            }

                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String imageFileNameComplete = imageFileName + "_" + timeStamp;

                            // Tries the public Pictures directory first, then DCIM. If neither is
                            // available, the method returns without starting the camera and
                            // without touching the slot.
                            File imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                            if (imagePath == null) {
                                imagePath = null;
                            }

                            if (imagePath == null) {
                                imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            }

                            if (imagePath == null) {
                                return;
                            }

                            File newImageFile = new File(imagePath, imageFileNameComplete + ".jpg");
                            // The file is exposed through this app's provider authority, the
                            // package name plus ".fileprovider". getUriForFile throws
                            // IllegalArgumentException for a file outside the provider's
                            // configured paths, and the outer catch wraps it.
                            Uri uri = FileProvider.getUriForFile(ZenlaroClientProxy.getInstance().getActivity(), context.getPackageName() + ".fileprovider", newImageFile);
                            contactIntent = contactIntent3;
                            contactIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                            // Started from the host activity rather than the client activity used
                            // elsewhere. The header extras below never reach the camera intent,
                            // because this branch returns first.
                            ZenlaroClientProxy.getInstance().getHostActivity().startActivity(contactIntent);
                            // No connection is kept for the camera activity.
                            connections[connection] = null;
                            return;


                        } else {
                            if (!StringUtil.isBlank(packageName)) {
                                // A package name starting with document.external is not launched
                                // as a package: the target is opened as an external document and
                                // the slot ends up empty.
                                if (packageName.startsWith("document.external")) {
                                    FileUtils.openExternalDocument(context, strToClassName1);
                                    c = null;
                                    break;
                                } else {
                                    // Tries a VIEW intent with the target attached, bound to the
                                    // given class or package. If nothing resolves, it falls back
                                    // to the package's launch intent switched to VIEW; if the
                                    // package has no launch intent either, it falls back to a
                                    // plain VIEW of the target parsed as a URI.
                                    contactIntent = new Intent(Intent.ACTION_VIEW);
                                    // call a viewer only
                                    FileUtils.attachFilePath(contactIntent, context, strToClassName1);

                                    if (!StringUtil.isBlank(packageClassName)) {
                                        contactIntent.setClassName(packageName, packageClassName);
                                    } else {
                                        contactIntent.setPackage(packageName);
                                    }
                                    if (contactIntent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
                                        contactIntent = packageMgr.getLaunchIntentForPackage(packageName);
                                        if (contactIntent != null) {
                                            contactIntent.setAction(Intent.ACTION_VIEW);
                                            FileUtils.attachFilePath(contactIntent, context, strToClassName1);
                                        } else {
                                            Intent contactIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(strToClassName1));
                                            contactIntent = contactIntent1;
                                        }
                                    }
                                }
                            } else if (!StringUtil.isBlank(strToClassName1)) {
                                // Without a package, a non-blank target is viewed as a URI. A
                                // blank one leaves contactIntent null, which startIntentOrMarket
                                // rejects with an exception.
                                Intent contactIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(strToClassName1));
                                contactIntent = contactIntent1;
                            }
                        }

                        // Every String-valued header is applied to the intent and non-String
                        // values are skipped. setType, setData, the three mail fields and
                        // callerAppID are matched case-insensitively as commands; callerAppID is
                        // replaced by this app's package name. On Intent, setType and setData each
                        // clear the other, so when both are present only the one enumerated later
                        // survives.
                        if (outHeaders != null && contactIntent != null) {

                            Enumeration intentParamKeys = outHeaders.keys();
                            while (intentParamKeys != null && intentParamKeys.hasMoreElements()) {
                                String key = (String) intentParamKeys.nextElement();
                                if (!(outHeaders.get(key) instanceof String)) {
                                    continue;
                                } else {
                                    String value = (String) outHeaders.get(key);

                                    if (key.equalsIgnoreCase("setType")) {

                                        contactIntent.setType(value);

                                    } else if (key.equalsIgnoreCase("setData")) {

                                        contactIntent.setData(Uri.parse(value));

                                    } else if (key.equalsIgnoreCase("mailRecipient")) {

                                        contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});

                                    } else if (key.equalsIgnoreCase("mailSubject")) {

                                        contactIntent.putExtra(Intent.EXTRA_SUBJECT, value.toString());

                                    } else if (key.equalsIgnoreCase("mailText")) {

                                        contactIntent.putExtra(Intent.EXTRA_TEXT, value.toString());

                                    } else if (key.equalsIgnoreCase("callerAppID")) {

                                        // Set the caller of the intent so that the called activity knows the caller.
                                        contactIntent.putExtra("callerAppID", context.getPackageName());

                                    } else {
                                        contactIntent.putExtra(key, (String) outHeaders.get(key));
                                    }

                                }
                            }
                        }

                        // The target string serves as the url in the error message, and
                        // packageName drives the store fallback when no activity handles the
                        // intent.
                        startIntentOrMarket(strToClassName1, packageName, contactIntent);
                        // The launched activity keeps no connection, so the final store leaves the
                        // slot empty.
                        c = null;
                    }
                } catch (Throwable e) {
                    // Throwable is caught, so failures of any exec variant, Errors included, come
                    // back as a RuntimeException carrying the address and method.
                    throw new RuntimeException("Could not process: " + address + " - " + method + " - " + e
                            .getMessage(), e);
                }
                break;
            default:
                throw new IllegalArgumentException("ConnectModule: protocol not supported in peripheral access");
        }

        // Reached only by cases that break. The flag is reset so that a carriage return left over
        // from the slot's previous occupant does not swallow the first line feed.
        pendingLineFeed[connection] = false;
        connections[connection] = c;
    }

    /**
     * Reads one text line from the slot. It collects bytes up to '\n', '\r' or end of stream,
     * leaves out the terminator, and decodes them with charsetName, or with the platform default
     * when the name is blank, illegal or unsupported.
     */
    @Override
    public String getProperty(short connection, String charsetName) throws Exception {

        if (connection < 0)
            throw new RuntimeException("Client tries to readTextLine from a connection that was not successfully established");

        // Reads a complete line
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream input = connections[connection].openInputStream();
            int nextInt;
            char nextChar;
            // Reads one byte at a time, so nothing past the line end is consumed, and the flag
            // carries a '\r' across calls so that "\r\n" counts as one break. A lone '\n' or '\r'
            // gives an empty line, and end of stream returns whatever was collected, possibly
            // nothing.
            while (input != null && (nextInt = input.read()) >= 0) {
                nextChar = (char) nextInt;
                boolean afterCarriageReturn = pendingLineFeed[connection];
                pendingLineFeed[connection] = false;
                if (nextChar == '\n') {
                    if (afterCarriageReturn) {
                        continue;
                    }
                    break;
                } else if (nextChar == '\r') {
                    pendingLineFeed[connection] = true;
                    break;
                } else {
                    // Only the low eight bits of each read value are stored, so the raw byte
                    // sequence is kept for the decoder below.
                    out.write((byte) nextInt); // cut of higher bits to create byte
                }
            }

            Charset charset = null;
            try {
                if (StringUtil.isBlank(charsetName)) {
                    charset = Charset.defaultCharset();
                } else {
                    charset = Charset.forName(charsetName);
                }
            } catch (IllegalCharsetNameException e) {
                charset = Charset.defaultCharset();
            } catch (UnsupportedCharsetException e) {
                charset = Charset.defaultCharset();
            }

            // A fresh decoder reports malformed input by default, so bytes that are invalid in the
            // charset throw CharacterCodingException, an IOException wrapped below, instead of
            // being replaced.
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer cbuf = decoder.decode(ByteBuffer.wrap(out.toByteArray()));
            return cbuf.toString();
        } catch (IOException e) {
            throw new RuntimeException("An exception occured during the attempt to read data via MEL from connection ID: " + connection + " (" + e.getMessage() + ")", e);
        } finally {
            IoUtils.closeQuietly(out);
        }

    }


    /**
     * HTTP slots return the error body; any other kind of slot, or an empty one, yields null.
     */
    @Override
    public String getErrorText(short connection) {
        Connection c = connections[connection];
        if (c instanceof HttpConnection) {
            return ((HttpConnection) c).getErrorBody();
        }
        return null;
    }


    /**
     * Writes the whole array and flushes it, and silently skips the write when the connection
     * offers no output stream. Every failure, including an empty slot, becomes a RuntimeException
     * that carries only the message.
     */
    @Override
    public void writeBytes(short connection, byte[] data) throws Exception {
        if (connection < 0)
            throw new RuntimeException("Client tries to writeBinary (\"" + data + "\") to a connection that was not successfully established");
        try {
            OutputStream output = connections[connection].openOutputStream();
            if (output != null) {
                output.write(data, 0, data.length);
                output.flush();
            }
        } catch (Exception e) {
            throw new RuntimeException("An exception occured during the attempt to write binary data via MEL to a connection: " + e.getMessage());
        }
    }

    /**
     * Returns true when FileProtocol reports the given path as a directory; construction errors
     * are rethrown unchecked.
     */
    @Override
    public boolean isSupported(String extension) {
        boolean isSupported = false;
        try {
            FileProtocol protocol = new FileProtocol(extension);
            isSupported = protocol.isDirectory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return isSupported;
    }


    /**
     * Returns ExternalStorage's checked external storage path; any checked failure propagates to
     * the caller.
     */
    @Override
    public String getVersion() throws Exception {
        return ExternalStorage.getExternalStoragePathChecked();
    }

    /**
     * Must match the size of the connections array set in the constructor.
     */
    @Override
    public int getSlotCount() {
        return 4;
    }

    /**
     * Receives the synchronous service reply and copies its payload into the ServiceResponse that
     * openConnection polls through isReceived.
     */
    public static class SyncResultReceiver extends BroadcastReceiver {
        private final ServiceResponse response;

        public SyncResultReceiver(ServiceResponse response) {
            this.response = response;
        }


        /**
         * Ignores broadcasts without extras or without either reply key. When both keys are
         * present, the JSON reply is taken and the binary one is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() == null) {
                return;
            }

            if (intent.getExtras().containsKey("synchronousServiceCallJSONData")) {
                response.setJsonResponse(intent.getStringExtra("synchronousServiceCallJSONData"));
            } else if (intent.getExtras().containsKey("synchronousServiceCallBinaryData")) {
                response.setBinaryResponse(intent.getByteArrayExtra("synchronousServiceCallBinaryData"));
            }
        }
    }
}
