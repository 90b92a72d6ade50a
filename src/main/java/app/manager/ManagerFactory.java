package app.manager;

import java.security.MessageDigest;
import java.security.SecureRandom;

import push.PushManager;

import app.core2.ZenlaroClientProxy;
import app.crypto.Cipher;
import app.customization.CustomizationManager;
import app.events3.CancelGroup;
import app.events3.ClientContext;
import app.events3.ClientContext2;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ManagerCallbacks;
import app.events3.ResultStore;
import app.events3.StartupHooks;
import app.events3.StateMachine;
import app.mel.ConnectionSlots;
import app.mel.KeyIndex;
import app.controller.MainMenuState;
import app.menu.model.ItemKey;
import app.util.StringUtil;
import directions.RouteRegistry;
import app.menu.model.ListManager;
import app.store4.CachedRecordStore;
import app.synevel.ExtendedRecord;
import app.synevel.MasterdataCBO;
import app.synevel.StoredMelVariable;
import app.synevel.Synevel;
import app.text2.TextCodec;
import services.ServiceLocator;
import sync.SyncManager;

/**
 * The hub built at start-up (StartupDelegate): it holds the configuration, the platform services,
 * the settings and the managers, and the login session and encryption keys of the running client.
 */
public class ManagerFactory implements AppEnvironment, ManagerCallbacks {

    /** Number of encryption password slots (MEL setEncryptionPassword). */
    private static final int KEY_SLOTS = 3;

    private final EventOptions config;
    private final ServiceLocator platform;
    private final ClientContext2 client;
    private final StartupHooks hooks;
    private final CancelGroup group;
    private final ErrorLog errorLog;
    private final StateMachine dispatcher;
    private final ResultStore results;
    private final ClientContext parent;

    private final AppSettings options;
    private final CustomizationManager customization;
    private final KeyIndex cache;
    private ConnectionSlots synevelRegistry;
    private final ListManager synevelManager;
    private final SyncManager syncManager;
    private final RouteRegistry routes = new RouteRegistry();

    private String sessionNamespace;
    private long sessionDuration;
    private long sessionEnd;
    private byte[] sessionData;
    private int sessionOwner;

    private String mdBackupPath;
    private String mdRestorePath;
    private String tsBackupPath;
    private String tsRestorePath;

    public ManagerFactory(EventOptions config, ServiceLocator platform, ClientContext2 client, StartupHooks hooks,
            CancelGroup group, ErrorLog errorLog, StateMachine dispatcher, ResultStore results, ClientContext parent) {
        this.config = config;
        this.platform = platform;
        this.client = client;
        this.hooks = hooks;
        this.group = group;
        this.errorLog = errorLog;
        this.dispatcher = dispatcher;
        this.results = results;
        this.parent = parent;
        this.options = new AppSettings(platform.getConfigStore(), platform.getRecordStore());
        this.options.setPlatformOptions(platform.getOptionsStore(), results);
        this.customization = new CustomizationManager(platform, hooks, errorLog);
        this.customization.setTarget(options);
        this.cache = new KeyIndex();
        this.synevelManager = new ListManager(this, platform.getRecordStore(), errorLog, config, platform, dispatcher,
                client, parent);
        // SyncManager reads the managers above in its constructor.
        this.syncManager = new SyncManager(this);
    }

    public EventOptions getConfig() {
        return config;
    }

    public ServiceLocator getPlatform() {
        return platform;
    }

    public AppSettings getOptionStore() {
        return options;
    }

    public ListManager getSynevelManager() {
        return synevelManager;
    }

    public CustomizationManager getCustomizationManager() {
        return customization;
    }

    public TextCodec getResourceProvider() {
        return platform.getLocalizer();
    }

    public ErrorLog getErrorLog() {
        return errorLog;
    }

    public StartupHooks getStartupHooks() {
        return hooks;
    }

    public CachedRecordStore getDataAccess() {
        return platform.getRecordStore();
    }

    public StateMachine getDispatcher() {
        return dispatcher;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    /** The push client of the running application. */
    public PushManager getPushManager() {
        return new PushManager(ZenlaroClientProxy.getInstance().getAppContext());
    }

    /** The script connections in use, one slot per connection the transport driver offers. */
    public synchronized ConnectionSlots getConnectionSlots() {
        if (synevelRegistry == null) {
            synevelRegistry = new ConnectionSlots(platform.getTransportDriver().getSlotCount());
        }
        return synevelRegistry;
    }

    public KeyIndex getCache() {
        return cache;
    }

    /** The routes fetched from the directions endpoint in this run. */
    public RouteRegistry getRoutes() {
        return routes;
    }

    /** Shows the main menu at a category path such as "orders/open" (script opcode showScreen). */
    public void showScreen(String path) {
        dispatcher.start(new MainMenuState(this, new ItemKey(StringUtil.splitString(path, "/"))));
    }

    /** The listeners told when the application closes. */
    public CancelGroup getListenerRegistry() {
        return group;
    }

    public ClientContext2 getClient() {
        return client;
    }

    public ResultStore getResults() {
        return results;
    }

    /**
     * The stored key of an encryption password slot (store byte settings 16 to 18); empty when
     * the slot is not set.
     */
    public byte[] getKey(int index) {
        byte[] key = platform.getRecordStore().getBytes(16 + index);
        return key != null ? key : new byte[0];
    }

    /**
     * Sets an encryption password slot; an empty password clears it.
     */
    public void setKey(int index, String password) {
        platform.getRecordStore().setBytes(16 + index, password == null || password.length() == 0 ? null : deriveKey(password));
    }

    public byte[][] getKeys() {
        byte[][] copy = new byte[KEY_SLOTS][];
        for (int i = 0; i < KEY_SLOTS; i++) {
            copy[i] = getKey(i);
        }
        return copy;
    }

    /**
     * The client's language as the sync request reports it: the position of the current language
     * among the available ones, 0 when it is not listed.
     */
    public int getLanguageId() {
        TextCodec texts = getResourceProvider();
        String[] languages = texts.getAliases();
        for (int i = 0; languages != null && i < languages.length; i++) {
            if (languages[i] != null && languages[i].equals(texts.getName())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The ids of the services the client offers through the sync server; it registers none.
     */
    public java.util.Vector getServiceIds() {
        return new java.util.Vector();
    }

    /**
     * The key stored for a password: its SHA-256 digest.
     */
    public byte[] deriveKey(String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cipher of an encrypted record under the first password key that is set; type 0 (none)
     * for a record that is not encrypted. Null when the record is encrypted and no password key is
     * set (the menu then asks for the password).
     */
    public static Cipher createCipher(ExtendedRecord record, byte[] key, byte[][] keys) {
        if (!record.getEncrypted()) {
            return new Cipher(0, null);
        }
        if (key == null && keys != null) {
            for (byte[] k : keys) {
                if (k != null && k.length > 0) {
                    key = k;
                    break;
                }
            }
        }
        return key != null && key.length > 0 ? new Cipher(1, key) : null;
    }

    /** The cipher of a synevel (see createCipher). */
    public Cipher cipherFor(Synevel synevel) {
        if (synevel instanceof ExtendedRecord) {
            return createCipher((ExtendedRecord) synevel, null, getKeys());
        }
        return new Cipher(0, null);
    }

    /** The pool cipher of master data: the first password key that is set, else none. */
    public Cipher cipherFor(MasterdataCBO record) {
        return passwordCipher();
    }

    /** The cipher of a stored MEL variable: the first password key that is set, else none. */
    public Cipher cipherFor(StoredMelVariable variable) {
        return passwordCipher();
    }

    private Cipher passwordCipher() {
        for (byte[] k : getKeys()) {
            if (k.length > 0) {
                return new Cipher(1, k);
            }
        }
        return new Cipher(0, null);
    }

    /** The cipher of a synevel's data written under a nonce: its key followed by the nonce. */
    public Cipher decodeWithKey(Synevel synevel, byte[] nonce) {
        Cipher cipher = cipherFor(synevel);
        if (cipher == null || cipher.getType() == 0) {
            return cipher;
        }
        byte[] key = new byte[cipher.getKey().length + nonce.length];
        System.arraycopy(cipher.getKey(), 0, key, 0, cipher.getKey().length);
        System.arraycopy(nonce, 0, key, cipher.getKey().length, nonce.length);
        return new Cipher(cipher.getType(), key);
    }

    public byte[] generateNonce() {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    /**
     * Opens a login session of a namespace for the given time; the data is what the login script
     * kept.
     */
    public void startSession(String namespace, long durationMillis, byte[] data, int owner) {
        this.sessionNamespace = namespace;
        this.sessionDuration = durationMillis;
        this.sessionEnd = System.currentTimeMillis() + durationMillis;
        this.sessionData = data;
        this.sessionOwner = owner;
    }

    public boolean isSessionFor(String namespace) {
        return sessionNamespace != null && sessionNamespace.equals(namespace);
    }

    public boolean hasSession() {
        return sessionNamespace != null;
    }

    public long getSessionTimeRemaining() {
        return hasSession() ? Math.max(0L, sessionEnd - System.currentTimeMillis()) : 0L;
    }

    /** Minutes left until the session logs out. */
    public long getLogoutTime() {
        return (getSessionTimeRemaining() + 59999L) / 60000L;
    }

    public boolean isLogoutTimerRunning() {
        return getSessionTimeRemaining() > 0L;
    }

    /** Any activity in the session's namespace starts its time again. */
    public void restartLogoutTimer(String namespace) {
        if (isSessionFor(namespace)) {
            sessionEnd = System.currentTimeMillis() + sessionDuration;
        }
    }

    /** Lets the session run out now; the states log out on their next timer event. */
    public void triggerLogout() {
        sessionEnd = System.currentTimeMillis();
    }

    public void logout() {
        sessionNamespace = null;
        sessionEnd = 0L;
        sessionData = null;
        sessionOwner = 0;
    }

    public void setMdBackupPath(String path) {
        this.mdBackupPath = path;
    }

    public void setMdRestorePath(String path) {
        this.mdRestorePath = path;
    }

    public void setTsBackupPath(String path) {
        this.tsBackupPath = path;
    }

    public void setTsRestorePath(String path) {
        this.tsRestorePath = path;
    }

    public String getMdBackupPath() {
        return mdBackupPath;
    }

    public String getMdRestorePath() {
        return mdRestorePath;
    }

    public String getTsBackupPath() {
        return tsBackupPath;
    }

    public String getTsRestorePath() {
        return tsRestorePath;
    }

    /** Work a script asked for, carried out when its synevel ends (ControllerStatePendingMelTrigger). */
    public static final int PENDING_HARD_RESET = 0x01;
    public static final int PENDING_SOFT_RESET = 0x02;
    public static final int PENDING_MASTERDATA_RESET = 0x04;
    public static final int PENDING_DOCUMENTS_RESET = 0x08;
    public static final int PENDING_SESSION_REFRESH = 0x10;
    public static final int PENDING_ERROR_HANDLER_REFRESH = 0x20;

    private int pending;

    public void setPending(int flags) {
        pending |= flags;
    }

    /** Whether the work was asked for; asking clears the request. */
    private boolean takePending(int flag) {
        boolean set = (pending & flag) != 0;
        pending &= ~flag;
        return set;
    }

    public boolean isHardResetPending() {
        return takePending(PENDING_HARD_RESET);
    }

    public boolean isSoftResetPending() {
        return takePending(PENDING_SOFT_RESET);
    }

    public boolean isMasterdataResetPending() {
        return takePending(PENDING_MASTERDATA_RESET);
    }

    public boolean isDocumentsResetPending() {
        return takePending(PENDING_DOCUMENTS_RESET);
    }

    public boolean isSessionRefreshPending() {
        return takePending(PENDING_SESSION_REFRESH);
    }

    public boolean isErrorHandlerRefreshPending() {
        return takePending(PENDING_ERROR_HANDLER_REFRESH);
    }

    /**
     * The application closes: the session ends and a running sync is cancelled.
     */
    public void markClosed() {
        logout();
        syncManager.setCancelled(true);
    }
}
