/*
 * Links the client's screen logic to one host activity through a single shared instance, which
 * create builds and getInstance returns. It launches system and in-app activities (camera, gallery
 * picker, full-size viewer, Bluetooth enable, location settings, barcode scanner) and stores the
 * caller's listener, often with a pending flag, in fields. The host must forward its
 * onActivityResult here, where the request code picks the listener call and then clears that
 * state. cancelRequest finishes a pending activity by the same code. It also answers device
 * queries: screen size, density, camera, maps and PDF key presence, the last three read once at
 * construction.
 */
package app.core2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.zenlaro.client.android.activities.Camera2Activity;
import com.zenlaro.client.android.activities.CameraActivity;
import com.zenlaro.client.android.activities.FullSizeImageActivity;
import com.zenlaro.client.android.scanning.ScanCallback;

import app.callback.BluetoothEnableListener;
import app.callback.DeviceListener;
import app.callback.FlagListener;
import app.callback.FlagSetter;
import app.callback.NotifyListener;
import app.callback.ShareListener;
import app.callback.StateListener;
import app.core.LocalizationManager;
import app.core.VoiceTextProvider;
import app.error.Connection;
import app.error.ProtocolException;
import app.events3.ClientContext2;
import app.events3.EventOptions;
import app.events3.ManagerCallbacks;
import app.events3.ResultStore;
import app.events3.StartupHooks;
import app.files.FileNameUtils;
import app.storage2.AppDirs;
import app.text2.TextCodec;
import app.ui.helpers.IoUtils;
import app.ui.helpers.Size2;
import app.ui.style.UiDimens;
import app.util.StringUtil;
import permission.PermissionCallback;
import permission.PermissionRequester;
import permission.PermissionWaiter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class ZenlaroClientProxy {

    /**
     * The one shared instance; it stays null until create runs, and getInstance throws until then.
     */
    private static ZenlaroClientProxy proxy;

    private final EventOptions clientConfig;
    private final ManagerCallbacks managerCallbacks;
    private final PropertyStore prefs;
    private final BaseSplashActivity activity;
    private final TextCodec localizer;
    /**
     * Set only through setScreenManager; getScreenManager throws while it is null.
     */
    private ClientContext2 screenbuilder;
    private ResultStore session;
    /**
     * Free-form mode byte, 0 until setMode; this class only stores and returns it.
     */
    private byte mode = 0;
    /**
     * Consumed and cleared by the REQUEST_FILEATTACHMENT branch of onActivityResult, which
     * delivers at most one Uri per assignment.
     */
    private ValueCallback<Uri> fileChooserCallback;

    protected Connection eventSink;

    /**
     * Starts true and only loadPdfKeys can turn it false, so a missing properties resource leaves
     * it true.
     */
    private boolean pdfValid = true;
    private boolean mapsApiAvailable = false;
    private boolean hasCameraFeature = false;

    /**
     * Receives device-found and discovery-finished events from bluetoothReceiver; release
     * unregisters the receiver only while this is non-null.
     */
    private DeviceListener bluetoothListener = null;
    private BluetoothEnableListener bluetoothEnableListener = null;
    private FlagSetter locationSettingsListener = null;

    /**
     * Shared by the gallery picker, both in-app cameras, the system camera file capture and the
     * thumbnail capture. Each launch overwrites it, so only the most recent launcher is called
     * back.
     */
    private ShareListener imageListener = null;
    private FlagListener fullSizeImageListener = null;
    private NotifyListener orientationListener = null;
    private ScanCallback barcodeListener = null;
    private ScanCallback scanCallback = null;
    private StateListener velroraListener = null;

    /**
     * Set by startCameraActivity and cleared by the in-app camera result. cancelRequest checks it
     * before finishing the camera activity, and the picker's cancel branch checks it before
     * reading the error extra.
     */
    private boolean cameraIsLaunched = false;
    private boolean fullSizeImageActivityStarted = false;

    /**
     * The pending flags let cancelRequest call finishActivity only when the matching activity was
     * actually launched.
     */
    private boolean btEnablePending = false;
    private boolean locationSettingsPending = false;
    private boolean fileLoadPending = false;
    private boolean cameraIntentPending = false;
    private boolean velroraPending = false;

    /**
     * Listeners here see every activity result before the switch in onActivityResult. The
     * synchronized wrapper guards add and contains against concurrent registration.
     */
    private List<PreferenceManager.OnActivityResultListener> activityResultListeners = Collections
            .synchronizedList(new ArrayList<PreferenceManager.OnActivityResultListener>());

    /**
     * onActivityResult and cancelRequest switch on the same literal values. 1984 (barcode) and
     * 1889 (thumbnail capture) have no constant. REQUEST_FILEATTACHMENT (5174) is separate from
     * REQUEST_ATTACHMENT (5).
     */
    protected final static byte REQUEST_CAMERA = 0;
    protected final static byte REQUEST_FULLSIZE = 1;
    protected final static byte REQUEST_BLUETOOTH = 2;
    protected final static byte REQUEST_LOCATION = 3;
    protected final static byte REQUEST_ATTACHMENT = 5;
    protected final static byte REQUEST_CAMERA_INTENT = 6;
    protected final static byte REQUEST_VELRORA_CHECK = 7;
    protected final static byte REQUEST_CAMERA_NEW = 8;
    protected final static int REQUEST_FILEATTACHMENT = 5174;

    /**
     * The two action strings are the platform's BluetoothDevice.ACTION_FOUND and
     * BluetoothAdapter.ACTION_DISCOVERY_FINISHED. Any other action is ignored.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Connection sink = ZenlaroClientProxy.this.eventSink;
            String action = intent.getAction();
            if (action.equals("android.bluetooth.device.action.FOUND")) {
                ZenlaroClientProxy.this.onBluetoothDeviceFound(intent);
            } else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                ZenlaroClientProxy.this.onBluetoothDiscoveryFinished();
            }
        }
    };

    /**
     * True only when name is non-blank and exactly equals one of the system shared library names.
     * For example, a blank name or a null library list gives false, and a name listed by the
     * package manager gives true.
     */
    public static boolean isPackageInList(Context context, String name) {
        String[] libraryNames = context.getPackageManager().getSystemSharedLibraryNames();
        if (libraryNames == null)
            return false;
        boolean found = false;
        for (String library : libraryNames) {
            // The blank check runs per entry, but a blank name can never match, so the loop simply
            // ends with found false.
            if ((!StringUtil.isBlank(name)) && (name.equals(library))) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only a cached flag; hasMapsApi additionally requires the class to load at runtime.
     */
    private void initMapsFlag() {
        mapsApiAvailable = isPackageInList(this.getAppContext(), "com.google.android.maps");
    }

    private void loadPdfKeys() {
        // Read through the activity's class loader as a classpath resource, not through Android's
        // Resources. When the stream is null nothing changes and pdfValid keeps its default.
        InputStream stream = this.activity.getClass().getClassLoader().getResourceAsStream("res/raw/properties.properties");
        if (stream != null) {
            Properties properties = new Properties();
            try {
                properties.load(stream);
                String company = properties.getProperty("PDF-Key-Company", "");
                String mail = properties.getProperty("PDF-Key-Mail", "");
                String serial = properties.getProperty("PDF-Key-Serial", "");
                // All three keys must be present and non-blank. One blank or missing key marks the
                // PDF license invalid.
                if (StringUtil.isBlank(company) || StringUtil.isBlank(mail) || StringUtil.isBlank(serial)) {
                    this.pdfValid = false;
                }
            } catch (IOException e) {
                this.pdfValid = false;
            } finally {
                // The stream is closed on success and on IOException alike.
                IoUtils.closeQuietly(stream);
            }
        }
    }

    private void checkCameraFeature() {
        this.hasCameraFeature = this.getAppContext().getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission from Android 12 (API 31) on.
     */
    private boolean ensureBluetoothConnectPermission() {
        // Below API 31 the permission does not exist, so the check passes without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        // The result decides whether requestBluetoothEnable goes on. False makes it return without
        // storing the listener or starting any activity.
        return PermissionWaiter.requestPermissionsAndWait(
                new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                getInstance().getActivity()
        );
    }

    /**
     * Builds the instance only on the first call. Later calls ignore all four arguments and return
     * the existing instance, so the first activity passed stays bound.
     */
    public static ZenlaroClientProxy create(BaseSplashActivity activity, ManagerCallbacks managerCallbacks, PropertyStore prefs, EventOptions clientConfig) {
        if (ZenlaroClientProxy.proxy == null) {
            ZenlaroClientProxy.proxy = new ZenlaroClientProxy(activity, managerCallbacks, prefs, clientConfig);
        }

        return ZenlaroClientProxy.proxy;
    }

    /**
     * Fields are assigned before getAppContext is used, because that call goes through the
     * activity field.
     */
    private ZenlaroClientProxy(BaseSplashActivity activity, ManagerCallbacks managerCallbacks, PropertyStore prefs, EventOptions clientConfig) {
        this.clientConfig = clientConfig;
        this.activity = activity;
        this.managerCallbacks = managerCallbacks;
        this.prefs = prefs;

        clientConfig.getClient();
        // The localizer is built from the activity's base context and is never replaced, so every
        // getLocalizer and getTextProvider call sees this object.
        this.localizer = new LocalizationManager(this.getAppContext());

        // The three probes fill the availability flags once. Later queries return these cached
        // values and never re-check the device.
        initMapsFlag();
        checkCameraFeature();
        loadPdfKeys();
    }


    /**
     * Both pressing Ok and cancelling the dialog (for example with the back key) hand over to a
     * FinishListener built for the same activity, so there is no path that only dismisses it.
     */
    public static void showOutOfMemoryDialog(String msg, final Activity activity) {
        AlertDialog.Builder a = new AlertDialog.Builder(activity);
        a.setTitle("Java VM Memory exceeded!");
        a.setMessage(msg + "\n\nPlease shutdown the Zenlaro and restart.");
        a.setPositiveButton("Ok", new FinishListener(activity));
        a.setOnCancelListener(new FinishListener(activity));
        a.show();
    }

    /**
     * A null uri gives null. If the query returns a cursor, the path is the _data column of its
     * first row; without a cursor, column or row, the uri's own path is used.
     */
    private String getPathFromUri(Uri uri) {
        if (uri == null) return null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the returned cursor's lifecycle to the activity, which is why it is
        // not closed here.
        Cursor cursor = this.activity.managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex("_data");
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                return cursor.getString(columnIndex);
            }
        }
        return uri.getPath();
    }

    /**
     * Returns the shorter side of the default display in pixels. For example, 1080 by 1920 gives
     * 1080, whatever the orientation.
     */
    private int getSmallerScreenDimension() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return width < height ? width : height;
    }

    private void onBluetoothDeviceFound(Intent intent) {
        // The device extra is forwarded as is, even if it is absent and the cast value is null.
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (this.bluetoothListener != null) {
            this.bluetoothListener.onDeviceFound(device);
        }
    }

    private void onBluetoothDiscoveryFinished() {
        if (this.bluetoothListener != null) {
            this.bluetoothListener.onDiscoveryFinished();
        }
    }

    /**
     * Callers must have run create first. Otherwise this throws an unchecked RuntimeException
     * rather than returning null.
     */
    public static ZenlaroClientProxy getInstance() {
        if (ZenlaroClientProxy.proxy != null) {
            return ZenlaroClientProxy.proxy;
        }

        throw new RuntimeException("ZenlaroClientProxy needs to be inialized in startUp in main");
    }

    public HostWrapper getHostWrapper() {
        return activity;
    }

    /**
     * Throws a checked Exception until setScreenManager has supplied a non-null manager.
     */
    public ClientContext2 getScreenManager() throws Exception {
        if (this.screenbuilder != null) {
            return this.screenbuilder;
        }
        throw new Exception("ScreenManager not initialized");
    }

    public ManagerCallbacks getManagerCallbacks() {
        return this.managerCallbacks;
    }

    public TextCodec getLocalizer() {
        return this.localizer;
    }

    public VoiceTextProvider getTextProvider() {
        // The cast only holds if the LocalizationManager built in the constructor is a
        // VoiceTextProvider; otherwise this throws ClassCastException.
        return (VoiceTextProvider) this.localizer;
    }

    /**
     * The Size2 is built with the decor's longer side first when the screen is taller than wide,
     * and with its shorter side first otherwise. For example, with a 1080 by 1920 screen and a
     * 1080 by 1850 decor, the result is built as (1850, 1080). With a 1920 by 1080 screen and a
     * 1850 by 1080 decor, it is built as (1080, 1850).
     */
    public Size2 getDecorSize() {
        View decorView = this.activity.getWindow().getDecorView();
        Size2 dimension = this.getScreenSize();
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        if (dimension.getHeight() > dimension.getWidth()) {
            if (width > height) {
                return new Size2(decorView.getWidth(), decorView.getHeight());
            } else {
                return new Size2(decorView.getHeight(), decorView.getWidth());
            }
        } else if (height > width) {
            return new Size2(decorView.getWidth(), decorView.getHeight());
        } else {
            return new Size2(decorView.getHeight(), decorView.getWidth());
        }
    }

    /**
     * Both conditions must hold: the maps class must load at runtime, and the shared library must
     * have been found at construction.
     */
    public boolean hasMapsApi() {
        try {
            Class.forName("com.google.android.maps.MapActivity");
            return this.mapsApiAvailable;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean getPdfLicensed() {
        return this.pdfValid;
    }

    public boolean hasCamera() {
        return this.hasCameraFeature;
    }

    /**
     * Synchronized so results are dispatched one at a time. Every result goes to the registered
     * listeners first, whatever its code, and then to the matching case below.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {

        // deliver to the registered listeners first
        for (PreferenceManager.OnActivityResultListener listener : this.activityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            /* BLUETOOTH */
            case 2:
                // A result code other than OK or CANCELED produces no listener call, but the
                // request is still marked finished.
                if (resultCode == Activity.RESULT_OK) {
                    if (this.bluetoothEnableListener != null) this.bluetoothEnableListener.onBluetoothEnableResult(true);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (this.bluetoothEnableListener != null) this.bluetoothEnableListener.onBluetoothEnableResult(false);
                }
                // Clearing the listener makes each enable request answer at most once. A later
                // result with code 2 reaches no one until requestBluetoothEnable is called again.
                this.btEnablePending = false;
                this.bluetoothEnableListener = null;
                break;

            /* LOCATION SERVICES */
            case 3:
                // resultCode is not consulted. The flag only reflects whether the
                // allowed-providers setting is non-blank after returning from the settings screen.
                String providers = Settings.Secure.getString(this.activity.getContentResolver(), "location_providers_allowed");
                if (!StringUtil.isBlank(providers)) {
                    if (this.locationSettingsListener != null) this.locationSettingsListener.setFlag(true);
                } else {
                    if (this.locationSettingsListener != null) this.locationSettingsListener.setFlag(false);
                }
                this.locationSettingsPending = false;
                this.locationSettingsListener = null;
                break;

            /* FULL-SIZE IMAGE VIEWER */
            case 1:
                if (this.fullSizeImageListener != null) {
                    this.fullSizeImageListener.onFlagChanged(false);
                }
                this.fullSizeImageActivityStarted = false;
                this.fullSizeImageListener = null;
                break;

            /* GALLERY / ATTACHMENT PICKER */
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    if (this.imageListener != null) {
                        // data is dereferenced without a null check here; only the OK branch reads
                        // it, and it relies on the picker returning an intent.
                        Uri uri = data.getData();
                        String path = this.getPathFromUri(uri);
                        boolean rotate = data.getBooleanExtra("rotate", false);

                        // file name is the last path segment, if there is a path
                        String fileName = "tmp.jpeg";
                        if (!StringUtil.isBlank(path)) {
                            String[] parts = StringUtil.splitString(path, File.separator);
                            if (parts != null && parts.length > 0) {
                                fileName = parts[parts.length - 1];
                            }
                        }

                        this.imageListener.onTextResult(path, fileName, rotate);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (this.imageListener != null) {
                        // The error extra is read only while an in-app camera launch is recorded
                        // and data exists. In every other cancel case the listener gets
                        // onCompleted(false).
                        if (this.cameraIsLaunched && data != null) {
                            this.imageListener.onCompleted(data.getBooleanExtra("error", false));
                        } else {
                            this.imageListener.onCompleted(false);
                        }
                    }
                }
                // Flag and listener are reset for every result code, so no stale picker listener
                // survives.
                this.fileLoadPending = false;
                this.imageListener = null;
                break;

            /* CAMERA INTENT RESULT (bytes mode) */
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    if (this.imageListener != null) {
                        try {
                            // The camera app wrote the picture into the temp file given as
                            // EXTRA_OUTPUT. Its bytes are read and the file deleted before the
                            // listener sees the data. Any failure is reported as onCompleted(false).
                            File file = FileNameUtils.createTempImageFile(this.getAppContext());
                            new StringBuilder().append("tempImageFile").append(file.getAbsolutePath());
                            byte[] bytes = FileNameUtils.readBytes(file.getAbsolutePath());
                            FileNameUtils.deleteTempImageFile(this.getAppContext());

                            // The listener receives the raw file bytes under the name
                            // FileNameUtils reports, not a path.
                            this.imageListener.onDataResult(bytes, FileNameUtils.getTempImageName());
                        } catch (Exception e) {
                            new StringBuilder().append("Exception= ").append(e.getMessage());
                            if (this.imageListener != null) this.imageListener.onCompleted(false);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (this.imageListener != null) this.imageListener.onCompleted(false);
                }
                // The pending flag and listener are cleared even when reading the file fails.
                this.cameraIntentPending = false;
                this.imageListener = null;
                break;

            /* VELRORA */
            case 7:
                // -1 is the value of Activity.RESULT_OK. A missing forward-navigation extra counts
                // as forward and calls onStart.
                if (resultCode == -1) {
                    boolean isForwardNav = data.getBooleanExtra("METAIOACTIVITY_RESULT_ISFORWARDNAV_KEY", true);

                    if (this.velroraListener != null) {
                        if (isForwardNav) {
                            this.velroraListener.onStart();
                        } else {
                            this.velroraListener.onStop();
                        }
                    }
                } else {
                    // On any non-OK result, a blank or absent error string gives no listener call.
                    // This branch clears neither the listener nor a pending flag.
                    String error = data != null ? data.getStringExtra("METAIOACTIVITY_RESULT_ERROR") : null;
                    if (!StringUtil.isBlank(error)) {
                        if (this.velroraListener != null) {
                            this.velroraListener.onMessage(error);
                        }
                    }
                }
                break;

            /* RealWear barcode reader */
            case 1984:
                // The callback is called only for a non-blank result and cleared only on OK. After
                // a cancel it stays registered until removeBarcodeListener or the next scan
                // replaces it.
                if (resultCode == -1) {
                    String res = null;
                    if (data != null) {
                        res = data.getStringExtra("com.realwear.barcodereader.intent.extra.RESULT");
                    }

                    if (this.scanCallback != null && !StringUtil.isBlank(res)) {
                        this.scanCallback.onResult(res);
                    }
                    this.scanCallback = null;
                }
                break;

            // Both in-app camera activities share this path. Code 8 reports a rotation code (1, 2,
            // 3: 90, 180, 270 degrees); code 0 reports the boolean rotate extra as keepSize.
            case 8:
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    if (this.imageListener != null) {
                        String path = data.getStringExtra("imageData");
                        boolean keepSize = data.getBooleanExtra("rotate", false);
                        String fileName = data.getStringExtra("imageFileName");
                        int rotation = data.getIntExtra("rotate degree", 0);

                        if (requestCode == REQUEST_CAMERA_NEW) {
                            // the newer camera activity reports the rotation as a code
                            this.imageListener.onCodeResult(path, fileName, rotation);
                        } else {
                            this.imageListener.onTextResult(path, fileName, keepSize);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (this.imageListener != null) {
                        boolean flag;
                        // A cancel without any result intent counts as an error (true). With an
                        // intent, the error extra decides, defaulting to false.
                        if (data != null) flag = data.getBooleanExtra("error", false);
                        else flag = true;
                        this.imageListener.onCompleted(flag);
                    }
                }
                // Both in-app camera codes reset the launch flag and listener after any result
                // code.
                this.cameraIsLaunched = false;
                this.imageListener = null;
                break;


            case 1889:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The capture intent is started without EXTRA_OUTPUT, so the camera app
                    // returns only a small thumbnail Bitmap in the data extra. The listener stays
                    // set after this branch.
                    Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");
                    if (imageListener != null && bitmap != null)
                        imageListener.onImageResult(bitmap, "newImage.jpeg");
                }
                break;

            case REQUEST_FILEATTACHMENT:
                // Returning here only skips this branch; the registered listeners were already
                // notified above.
                if (fileChooserCallback == null) return; // nothing to deliver

                Uri result = null;

                // A cancelled or empty pick still calls the callback, with null, so the web side
                // is always answered once.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }

                fileChooserCallback.onReceiveValue(result);
                fileChooserCallback = null;
                break;

            default:
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only portrait and landscape notify the listener. Other orientation values, such as
        // undefined, do nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_LANDSCAPE:
                if (this.orientationListener != null) {
                    this.orientationListener.onNotify();
                }
            default:
                break;
        }
    }

    /**
     * Each call registers the same receiver again and replaces the listener. Only one listener
     * receives discovery events at a time.
     */
    public void registerBluetoothListener(DeviceListener deviceListener) {
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        this.activity.registerReceiver(this.bluetoothReceiver, filter);
        this.bluetoothListener = deviceListener;
    }

    public void setOrientationListener(NotifyListener notifyListener) {
        this.orientationListener = notifyListener;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setSession(ResultStore session) {
        this.session = session;
    }

    public void setScreenManager(ClientContext2 screenManager) {
        this.screenbuilder = screenManager;
    }

    /**
     * Only the listed ActivityInfo orientations are applied. Any other value, such as
     * SCREEN_ORIENTATION_UNSPECIFIED, is ignored without error.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                this.activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Meant for shutdown. The receiver is unregistered only while a Bluetooth listener is set, and
     * unregister errors (such as a receiver that was never registered) are swallowed.
     */
    public void release() {
        if (this.bluetoothListener != null) {
            try {
                this.activity.unregisterReceiver(this.bluetoothReceiver);
            } catch (Exception e) {
            }
        }

        // Passing the current listener makes the equality check succeed, so the orientation
        // listener is always cleared when set.
        this.removeOrientationListener(this.orientationListener);
    }

    public void requestBluetoothEnable(BluetoothEnableListener bluetoothEnableListener) {
        try {
            // Without the connect permission the call returns quietly and the listener is never
            // stored or called back.
            if (!ensureBluetoothConnectPermission()) return;

            this.bluetoothEnableListener = bluetoothEnableListener;
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            this.activity.startActivityForResult(intent, 2);
            // The pending flag is set only after startActivityForResult returns. If it throws, the
            // flag stays false, the error is only logged, and the listener, already stored, is
            // never called.
            this.btEnablePending = true;
        } catch (Exception e) {
            Log.e("BLUETOOTH", "Couldn't start bluetooth activity. Error: " + e.toString());
        }
    }

    /**
     * The listener is stored before any permission prompt, so a denied permission leaves it set
     * without calling it. With newLegacy true, the camera permission is requested and the system
     * camera writes to a file (code 6). With false, the in-app camera activity opens at once
     * without a permission request.
     */
    public void startCamera(ShareListener listener, boolean newLegacy) {
        this.imageListener = listener;
        if (newLegacy) {
            PermissionRequester.requestPermissions(new String[] {Manifest.permission.CAMERA}, getActivity(), new PermissionCallback() {
                @Override
                public void allPermissionsGranted() {
                    startImageCapture();
                }


                @Override
                public void permissionsDenied(String[] deniedPermissions) {
                    // A denial is reported through the host's startup delegate as a
                    // ProtocolException, not through the image listener.
                    getHostActivity().getStartupDelegate().handleException(new ProtocolException((short) 292, "Error on starting camera due to missing permission access!", (byte) 3));
                }
            });
        } else {
            startCameraActivity();
        }
    }

    public void showFullSizeImage(byte[] imageBytes, FlagListener fullSizeImageListener) {
        this.fullSizeImageListener = fullSizeImageListener;
        String imageFileName = FullSizeImageActivity.tempImageFileName;
        // The bytes go to the viewer's fixed temp file name. The boolean extra tells the viewer
        // whether writing succeeded, since storedPath is null on failure.
        String storedPath = AppDirs.writeFile(this.activity, imageBytes, imageFileName);
        Intent intent = new Intent(this.activity, FullSizeImageActivity.class);
        intent.putExtra("fullSizeImageStored", storedPath != null);
        this.activity.startActivityForResult(intent, 1);
        this.fullSizeImageActivityStarted = true;
    }

    /**
     * The listener receives true or false from the allowed-providers setting once the settings
     * screen returns with code 3.
     */
    public void requestLocationSettings(FlagSetter flagSetter) {
        this.locationSettingsListener = flagSetter;
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        this.activity.startActivityForResult(intent, 3);
        this.locationSettingsPending = true;
    }

    public void openFile(File file) {
        Intent i = new Intent("android.intent.action.VIEW");
        // The MIME type comes from the file extension alone. An unknown extension gives a null
        // type, leaving the viewer choice to the system.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.toURI().toString()));
        i.addCategory("android.intent.category.DEFAULT");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this.activity, this.getAppContext().getPackageName() + ".fileprovider", file);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        i.setDataAndType(uri, mimeType);
        // NEW_TASK lets the viewer open in its own task. No result is expected, so no listener is
        // involved.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(i);
    }

    /**
     * The mode parameter shadows the mode field and only selects symbologies: 24 enables QR, 22
     * enables Code 128 plus EAN/UPC, and 23 enables Data Matrix. Any other value adds no symbology
     * extra and leaves the choice to the scanner app.
     */
    public void startBarcodeScan(byte mode, ScanCallback callback) {
        this.scanCallback = callback;

        Intent intent = new Intent("com.realwear.barcodereader.intent.action.SCAN_BARCODE");

        switch (mode) {
            case 24:
                intent.putExtra("com.realwear.barcodereader.intent.extra.CODE_QR", true);
                break;

            case 22:
                intent.putExtra("com.realwear.barcodereader.intent.extra.CODE_128", true);
                intent.putExtra("com.realwear.barcodereader.intent.extra.CODE_EAN_UPC", true);
                break;

            case 23:
                intent.putExtra("com.realwear.barcodereader.intent.extra.CODE_DM", true);
                break;

            default:
                break;
        }

        activity.startActivityForResult(intent, 1984);
    }

    public synchronized void addActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener registered twice is still
        // notified once per result. Nothing in this class removes listeners.
        if (!this.activityResultListeners.contains(listener)) {
            this.activityResultListeners.add(listener);
        }
    }

    public void pickImage(ShareListener listener, String title) {
        imageListener = listener;
        // Only JPEG and PNG are offered, through the MIME_TYPES extra, while setType keeps the
        // generic image filter the chooser needs. The result arrives with code 5 and is handled by
        // the gallery branch.
        Intent pickIntent = new Intent("android.intent.action.PICK");
        String[] acceptTypes = {"image/jpeg", "image/png"};
        pickIntent.setType("image/*");
        pickIntent.putExtra("android.intent.extra.MIME_TYPES", acceptTypes);
        Intent chooser = Intent.createChooser(pickIntent, title);
        activity.startActivityForResult(chooser, REQUEST_ATTACHMENT);
        fileLoadPending = true;
    }

    public void startCameraActivity() {

        Intent cameraIntent = new Intent (Intent.ACTION_VIEW);

        int reqCode;
        // From API 21 the Camera2-based activity is used under code 8; older devices get the
        // legacy activity under code 0. The two codes differ in how onActivityResult reports
        // rotation.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            cameraIntent.setClassName(activity, Camera2Activity.class.getName());
            reqCode = REQUEST_CAMERA_NEW;
        } else {
            cameraIntent.setClassName(activity, CameraActivity.class.getName());
            reqCode = REQUEST_CAMERA;
        }
        // All labels are localized here and passed as extras, so the camera activities need no
        // access to the localizer. The generic feature-on and feature-off strings serve both flash
        // and autofocus.
        cameraIntent.putExtra("cameraOptionsFlashText", localizer.strip("camera-options-flash"));
        cameraIntent.putExtra("cameraOptionsAutoFocusText", localizer.strip("camera-options-autofocus"));
        cameraIntent.putExtra("cameraOptionsZoomText", localizer.strip("camera-options-zoom"));
        cameraIntent.putExtra("cameraOptionsBrightnessText", localizer.strip("camera-options-brightness"));
        cameraIntent.putExtra("cameraOptionsResolutionText", localizer.strip("camera-options-resolution"));

        cameraIntent.putExtra("cameraOptionsFlashOffText", localizer.strip("feature-off"));
        cameraIntent.putExtra("cameraOptionsFlashAutoText", localizer.strip("camera-options-flash-mode-auto"));
        cameraIntent.putExtra("cameraOptionsFlashOnText", localizer.strip("feature-on"));
        cameraIntent.putExtra("cameraOptionsFlashTorchText", localizer.strip("camera-options-flash-mode-torch"));
        cameraIntent.putExtra("cameraOptionsFlashRedEyeText", localizer.strip("camera-options-flash-mode-redeye"));

        cameraIntent.putExtra("cameraOptionsAutoFocusOnText", localizer.strip("feature-on"));
        cameraIntent.putExtra("cameraOptionsAutoFocusOffText", localizer.strip("feature-off"));

        activity.startActivityForResult(cameraIntent, reqCode);
        // Set after launch so cancelRequest and the picker's cancel branch know an in-app camera
        // is open.
        cameraIsLaunched = true;
    }

    public void startImageCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File photoFile = FileNameUtils.createTempImageFile(this.getAppContext());
            // If no camera app can handle the intent or no temp file was made, nothing starts and
            // the stored listener is never called. Only an exception falls back to the in-app
            // camera.
            if (intent.resolveActivity(activity.getPackageManager()) != null && photoFile != null) {
                Uri photoURI = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = getAppContext().getPackageName() + ".fileprovider";

                    photoURI = FileProvider.getUriForFile(
                            getInstance().getActivity(),
                            authority,
                            photoFile
                    );
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }

                if (photoURI != null) {
                    // With EXTRA_OUTPUT set, the camera app writes the full picture into the temp
                    // file, which the code 6 branch then reads and deletes.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivityForResult(intent, REQUEST_CAMERA_INTENT);
                    cameraIntentPending = true;
                } else {
                    startCameraActivity();
                }
            }
        } catch (Exception e) {
            // Any failure creating the file or the URI falls back to the in-app camera, which
            // reports through code 8 or 0 instead of 6.
            startCameraActivity();
        }
    }

    /**
     * finishActivity only runs while an enable request is pending. The listener is dropped either
     * way, so a late result is not reported.
     */
    public void cancelBluetoothRequest() {
        if (this.btEnablePending) {
            this.activity.finishActivity(REQUEST_BLUETOOTH);
        }
        this.bluetoothEnableListener = null;
    }

    /**
     * Uses the thumbnail path (code 1889): no output file is given, and the result handler reads
     * the Bitmap from the data extra. As in startCamera, a denial leaves the listener set and
     * reports through the startup delegate.
     */
    public void requestImageCapture(ShareListener listener) {
        imageListener = listener;
        PermissionRequester.requestPermissions(new String[] {Manifest.permission.CAMERA}, getActivity(), new PermissionCallback() {
            @Override
            public void allPermissionsGranted() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                activity.startActivityForResult(intent, 1889);
            }

            @Override
            public void permissionsDenied(String[] deniedPermissions) {
                getHostActivity().getStartupDelegate().handleException(new ProtocolException((short) 292, "Error on starting camera due to missing permission access!", (byte) 3));
            }
        });
    }

    /**
     * Expects the same request codes as onActivityResult. Each case finishes the activity only if
     * its flag shows a launch, then drops the listener so a late result is not delivered. Codes
     * without a case, such as the barcode and thumbnail codes, do nothing.
     */
    public void cancelRequest(int requestCode) {
        switch (requestCode) {
            case 2:
                this.cancelBluetoothRequest();
                break;

            case 0:
                if (this.cameraIsLaunched) {
                    this.activity.finishActivity(REQUEST_CAMERA);
                }
                this.imageListener = null;
                break;

            case 1:
                if (this.fullSizeImageActivityStarted) {
                    this.activity.finishActivity(REQUEST_FULLSIZE);
                }
                this.fullSizeImageListener = null;
                // The viewer's temp file is deleted on cancel, because the normal result branch
                // for code 1 does not remove it.
                AppDirs.deleteFile(this.activity, FullSizeImageActivity.tempImageFileName);
                break;

            case 5:
                if (this.fileLoadPending) {
                    this.activity.finishActivity(REQUEST_ATTACHMENT);
                }

                this.imageListener = null;
                this.fileLoadPending = false;
                break;

            case 6:
                if (this.cameraIntentPending) {
                    this.activity.finishActivity(REQUEST_CAMERA_INTENT);
                }

                this.imageListener = null;
                this.cameraIntentPending = false;
                break;

            case 3:
                if (this.locationSettingsPending) {
                    this.activity.finishActivity(REQUEST_LOCATION);
                }
                this.locationSettingsListener = null;
                break;

            case 7:
                if (this.velroraPending) {
                    this.activity.finishActivity(REQUEST_VELRORA_CHECK);
                }
                this.velroraListener = null;
                break;

            case 8:
                if (this.cameraIsLaunched) {
                    this.activity.finishActivity(REQUEST_CAMERA_NEW);
                }
                this.imageListener = null;
                break;

            default:
        }
    }

    public void removeBarcodeListener(ScanCallback scanCallback) {
        // The callback is cleared only when it equals the one passed in, so a stale caller cannot
        // remove a newer scan's callback.
        if (this.scanCallback != null && this.scanCallback.equals(scanCallback)) {
            this.scanCallback = null;
        }
    }

    public void unregisterBluetoothListener(DeviceListener deviceListener) {
        // The listener is cleared only if it matches, but the receiver is unregistered in every
        // case. A mismatched caller therefore still stops discovery events for the current
        // listener.
        if (this.bluetoothListener != null && this.bluetoothListener.equals(deviceListener)) {
            this.bluetoothListener = null;
        }

        try {
            if (this.bluetoothReceiver != null) {
                this.activity.unregisterReceiver(this.bluetoothReceiver);
            }
        } catch (Exception e) {
            ;
        }

    }

    public void removeOrientationListener(NotifyListener notifyListener) {
        // Cleared only when the given listener equals the current one. Null or a different
        // listener leaves it in place.
        if (this.orientationListener != null && this.orientationListener.equals(notifyListener)) {
            this.orientationListener = null;
        }

    }

    public BaseSplashActivity getHostActivity() {
        // The cast always holds because the stored activity is a BaseSplashActivity.
        return (BaseSplashActivity) this.getActivity();
    }

    public Context getBaseContext() {
        return this.activity.getBaseContext();
    }

    public byte getMode() {
        return this.mode;
    }

    public Context getAppContext() {
        // Returns the activity's base context, not the application context, so it follows the
        // activity's configuration.
        return this.getBaseContext();
    }

    public int getBoundedScreenSize() {
        // Capped at UiDimens.dialogMaxWidth. For example, a 1080-pixel short side with a smaller
        // cap returns the cap.
        return Math.min(this.getSmallerScreenDimension(), UiDimens.dialogMaxWidth);
    }

    /** The screen density in dots per inch. */
    public int getDpi() {
        return getDisplayMetrics().densityDpi;
    }

    public Size2 getScreenSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        return new Size2(metrics.widthPixels, metrics.heightPixels);
    }

    public DisplayMetrics getDisplayMetrics() {
        // A fresh DisplayMetrics is filled on each call, so callers see current values after
        // rotation and may modify the object freely.
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this.getActivity());
    }
    public Activity getActivity() {
        return this.activity;
    }
    public Context getActivityContext() {
        return this.getActivity();
    }

    public ResultStore getSession() {
        return this.session;
    }

    public PropertyStore getPrefs() {
        return this.prefs;
    }
}
