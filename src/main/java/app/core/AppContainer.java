/*
 * Builds the app's platform services for the ServiceLocator interface and binds them to the
 * activity held by the ZenlaroClientProxy singleton. The constructor creates most services once,
 * and their getters return those same objects on every call. The upgrade provider and record store
 * are built on first request from fields the constructor has already set. Lifecycle methods act on
 * the proxy's activity: reset closes the lifecycle callbacks and finishes it, finishWithResult
 * sets a result code and finishes it, and start posts a WebView cache clear to the main thread.
 * shutdown and stop do nothing.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.core2.ZenlaroClientProxy;
import app.db.AssetDatabaseContext;
import app.error.Connection;
import app.events.TextListener;
import app.events3.ManagerCallbacks;
import app.events3.EventOptions;
import app.license.Archive;
import app.license.LicenseInfo;
import app.map.MapState;
import app.masterdata.db.SqliteStorage;
import app.synevel.ErrorRecord;
import app.quiz.listener.QuizListener;
import app.signal.ValueHandler;
import storage2.FileSpi;
import app.store2.TableSource;
import app.store3.FieldTable;
import app.store3.Profile;
import app.store4.CachedRecordStore;
import app.store4.ObjectStore;
import app.text2.TextCodec;
import app.transfer.FileTransfer;
import app.transport.ConfigStore;
import app.transport.TransportDriver;
import callbacks2.AnalyticsTracker;
import callbacks2.EventCallback;
import codec.Codec;
import gps.GpsModule;
import services.ServiceLocator;
import settings.StorageSettings;
import tiles2.TileFetcher;
import transfer.TransferChannel;
import transfer.TransferSession;

/**
 * Services are built once in the constructor. The exceptions are getUpgradeProvider and
 * getRecordStore, which create theirs on first call and reuse them. Several getters return null.
 */
public class AppContainer implements ServiceLocator {
    /**
     * Event options from the constructor, reused later when the upgrade provider and record store
     * are built on demand.
     */
    protected final EventOptions environment;
    protected final Context context;
    private final TransportDriver transportDriver;
    private final app.codec2.Codec compressionCodec;
    private final TransferChannel httpConnection;
    private final StorageSettings networkInfo;
    private final TransferSession session;
    private final ConfigStore propertyStore;
    private final Profile profile;
    private final Codec imageConverter;
    private final FieldTable options;
    private final TileFetcher barcodeRenderer;
    private final AndroidFileSpi fileSpi;
    private final TextCodec localizer;
    private final TextListener fontProvider;
    private final FileTransfer fileLogger;
    private final ManagerCallbacks lifecycle;
    private final TableSource location;
    private final LicenseInfo deviceInfo;
    private final Archive ringerState;
    /**
     * Null until the first getRecordStore call, then kept and returned by every later call.
     */
    private CachedRecordStore recordStore;
    /**
     * Likewise null until getUpgradeProvider first runs.
     */
    private ValueHandler upgradeProvider;

    /**
     * ZenlaroClientProxy must already hold the activity, its localizer and its settings. Every
     * context-based service here is bound to that activity.
     */
    public AppContainer(SplashScreenPrefs splashScreenPrefs, EventOptions eventOptions) {
        this.environment = eventOptions;
        // The connection from the event options is passed to both the network session and the
        // property store built below.
        Connection client = eventOptions.getClient();
        // The activity is read once here and kept as context. reset, launchApp and
        // finishWithResult fetch the proxy's activity again rather than use this field.
        this.context = ZenlaroClientProxy.getInstance().getActivity();
        this.transportDriver = new ConnectModule(eventOptions, this.context);
        this.compressionCodec = new DeflateCompressionCodec();
        this.httpConnection = new HttpDataConnection();

        this.networkInfo = new NetworkInfoProvider(this.context);
        this.session = new NetworkConnection(client, this.context);
        this.propertyStore = new PropertiesStore(this.context, eventOptions.getClient());
        // The splash screen prefs object itself serves as the profile, with no wrapper around it.
        this.profile = splashScreenPrefs;
        this.imageConverter = new ImageConverter(this.context);
        this.options = new OptionsStore();
        this.barcodeRenderer = new BarcodeImageRenderer(eventOptions, this.context);
        this.fileSpi = new AndroidFileSpi(this.context);
        // The localizer and, below, the lifecycle callbacks are taken from the proxy rather than
        // created here, so they are the objects the proxy held at construction.
        this.localizer = ZenlaroClientProxy.getInstance().getLocalizer();
        this.fontProvider = new AssetFontProvider(ZenlaroClientProxy.getInstance().getActivity().getAssets());
        this.fileLogger = new FileLogger(ZenlaroClientProxy.getInstance().getActivity());
        this.lifecycle = ZenlaroClientProxy.getInstance().getManagerCallbacks();
        // "location" is the platform's location service name, so the cast yields the
        // LocationManager handed to GpsModule.getInstance.
        this.location = GpsModule.getInstance((LocationManager) this.context.getSystemService("location"));
        this.deviceInfo = new DeviceInfo(ZenlaroClientProxy.getInstance().getActivity());
        this.ringerState = new RingerState(ZenlaroClientProxy.getInstance().getActivity());
    }

    @Override
    public ConfigStore getConfigStore() {
        return this.propertyStore;
    }

    @Override
    public void reset() {
        this.lifecycle.markClosed();
        ZenlaroClientProxy.getInstance().getActivity().finish();
    }

    @Override
    public void reportError(Throwable outer, Throwable inner, ErrorRecord record) {
        // Only stack frames are recorded, never exception messages. Frames of inner come before
        // frames of outer, and a null throwable is skipped.
        if (inner != null) {
            for (int i = 0; i < inner.getStackTrace().length; i++) {
                record.addEvent(inner.getStackTrace()[i].toString());
            }
        }
        if (outer != null) {
            for (int i = 0; i < outer.getStackTrace().length; i++) {
                record.addEvent(outer.getStackTrace()[i].toString());
            }
        }
    }

    @Override
    public void start() {
        // WebView must be created on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // clearCache(true) also removes disk files, and the WebView cache belongs to the
                // whole app, so one throwaway instance clears it for every WebView. start returns
                // at once, and the clear runs later on the main thread.
                new WebView(ZenlaroClientProxy.getInstance().getActivity()).clearCache(true);
            }
        });
    }

    @Override
    public ValueHandler getUpgradeProvider() {
        if (this.upgradeProvider == null) {
            // Depends on compressionCodec and profile, which the constructor has already set.
            this.upgradeProvider = new UpgradeProvider(new AssetDatabaseContext(this.context), this.environment, this.compressionCodec, this.profile);
        }
        return this.upgradeProvider;
    }

    @Override
    public Codec getImageConverter() {
        return this.imageConverter;
    }

    @Override
    public app.codec2.Codec getCompressionCodec() {
        return this.compressionCodec;
    }

    @Override
    public FieldTable getOptionsStore() {
        return this.options;
    }

    @Override
    public CachedRecordStore getRecordStore() {
        if (this.recordStore == null) {
            // The proxy's activity is cast to ObjectStore, so it must implement that interface or
            // this throws ClassCastException. The session passed here is the proxy's, not this
            // container's session field.
            this.recordStore = new SqliteStorage(this.context, this.environment, this.compressionCodec, ZenlaroClientProxy.getInstance().getSession(), ZenlaroClientProxy.getInstance().getHostWrapper(), (ObjectStore) ZenlaroClientProxy.getInstance().getActivity());
        }
        return this.recordStore;
    }

    @Override
    public StorageSettings getNetworkInfo() {
        return this.networkInfo;
    }

    @Override
    public boolean launchApp(String packageName) {
        // If the package has a launch intent, that app is started and true is
        // returned. Otherwise nothing happens and false is returned.
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher entry.
        Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage == null) {
            return false;
        }
        activity.startActivity(launchIntentForPackage);
        return true;
    }

    @Override
    public void finishWithResult(int resultCode) {
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();
        // The result is set before finish so that the calling activity receives it.
        activity.setResult(resultCode);
        activity.finish();
    }

    @Override
    public TextListener getFontProvider() {
        return this.fontProvider;
    }

    @Override
    public TransportDriver getTransportDriver() {
        return this.transportDriver;
    }

    @Override
    public FileTransfer getFileLogger() {
        return this.fileLogger;
    }

    @Override
    public TableSource getGpsModule() {
        return this.location;
    }

    @Override
    public LicenseInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    @Override
    public TransferChannel getHttpConnection() {
        return this.httpConnection;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Archive getRingerState() {
        return this.ringerState;
    }

    @Override
    public TileFetcher getBarcodeRenderer() {
        return this.barcodeRenderer;
    }

    @Override
    public Profile getProfile() {
        return this.profile;
    }

    @Override
    public TextCodec getLocalizer() {
        return this.localizer;
    }

    @Override
    public TransferSession getSession() {
        return this.session;
    }

    @Override
    public FileSpi getFileSpi() {
        return this.fileSpi;
    }

    /**
     * getMapState, getQuizListener, getTracker and getEventCallback all return null, so callers
     * must check before use.
     */
    @Override
    public MapState getMapState() {
        return null;
    }

    @Override
    public QuizListener getQuizListener() {
        return null;
    }

    @Override
    public void stop() {
    }

    @Override
    public AnalyticsTracker getTracker() {
        return null;
    }

    @Override
    public EventCallback getEventCallback() {
        return null;
    }
}
