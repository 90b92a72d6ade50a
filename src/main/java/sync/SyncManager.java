/*
 * Runs a synchronization loop on a background thread. startSync resets the counters, records the
 * mode, ids and timeouts, decides whether a full refresh is needed, and starts run. Each round of
 * run builds a request payload, posts it to the current sync URL through the transfer channel,
 * reads the reply with a DownloadSession, and persists the received and deleted records so a later
 * round can continue from them. The same object takes progress and outcome callbacks from the
 * transfer and payload code, keeping counters, a numeric state and a list of messages that
 * getStatusText turns into localized text. Cancellation is cooperative through cancelLevel, which
 * is checked at the top of each round and during the wait countdown.
 */
package sync;

import app.data.DataAccessManager;
import app.error.ProtocolException;
import app.events3.EventOptions;
import app.events3.ErrorLog;
import app.events3.StartupHooks;
import app.kinds.Tier;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.menu.model.ListManager;
import app.synevel.CodeLabel;
import app.synevel.Synevel;
import app.quiz.listener.QuizListener;
import app.store.EntryTable;
import app.store4.CachedRecordStore;
import app.store4.Database;
import app.zentarix.ZentaRixController;
import app.text2.TextCodec;
import app.util.DataUtils;
import app.util.StringUtil;
import remote.RemoteSession;
import services.ServiceLocator;
import settings.StorageSettings;
import transfer.TransferChannel;

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SyncManager implements Runnable, ProgressListener, transfer.ProgressListener {

	/**
	 * Last status passed to onProgress, or -1 since reset; after a failed open, run reads it to
	 * tell a network failure (2) from an HTTP error (3).
	 */
	private int lastStatusCode = -1;
	/**
	 * Set at the start of each round; setCancelled reports the milliseconds elapsed since then.
	 */
	private long startTime = 0L;

	// config
	final private EventOptions config;
	final private boolean failFast;

	// data
	final private CachedRecordStore dataStore;
	final private ManagerFactory session;
	final private ListManager synevelManager;
	final private AppSettings settings;
	final private StartupHooks properties;
	final private ErrorLog errorReporter;

	// remote
	final private TransferChannel httpClient;
	final private ServiceLocator networkContext;
	final private QuizListener lockHandle;
	final private TextCodec localizer;
	/**
	 * After a network or HTTP failure, urlIndex advances modulo the URL count, so with two URLs
	 * later rounds use index 0, 1, 0.
	 */
	final private String[] syncUrls; // remote sync url
	private int urlIndex;
	final private RemoteSession syncKeyStore;
	final private ZentaRixController qosController;

	// sync data
	private Vector deletedIds;
	private Hashtable receivedTable;

	/**
	 * Loaded lazily by updateSyncKey and saved after each round and in commitSession; clearSyncKey
	 * drops it so the next check reloads it from syncKeyStore.
	 */
	private EntryTable syncKey = null;
	/**
	 * Non-null from startSync until run ends; isStopped and startSync read it from other threads,
	 * hence volatile.
	 */
	private volatile Thread thread;
	private int[] pendingIds;
	/**
	 * Mode 49 is push: longer timeouts, no limit checks, and data access cleared; modes 1 and 17
	 * let commitSession clear the whole upload queue.
	 */
	private byte mode;
	/**
	 * When true, the payload is built from the store's full table instead of receivedTable, and
	 * finishRound writes the limits and sync key back.
	 */
	private boolean forceRefresh;

	// state information
	private int failureCount;
	private int errorCount;
	private int ioErrorCount;

	private long bytesTransferred;
	private int attemptCount;
	private int retryCount;
	private int skipCount;
	private int conflictCount;
	private int ignoredCount;
	private int successCount;
	private int startTimeoutSec;
	private int endTimeoutSec;
	private int cancelCount;

	final private Vector tiers = new Vector();

	// current status of algorithm
	private int state;
	private String statusText;
	private String waitStatus;
	private String countdownText;
	private boolean completed = true;
	/**
	 * 0 means not cancelled; each setCancelled call raises it, and above 1 setState and run stop
	 * reporting errors.
	 */
	private int cancelLevel = 0;

	private DataAccessManager dataAccess;
	private ProtocolException cancelError = null;

	public SyncManager(ManagerFactory session) {
		this.config = session.getConfig();
		this.config.initialize();
		this.failFast = true & false;
		this.dataStore = session.getDataAccess();
		this.session = session;
		this.synevelManager = session.getSynevelManager();
		this.settings = session.getOptionStore();
		this.properties = session.getStartupHooks();
		this.errorReporter = session.getErrorLog();

		this.networkContext = session.getPlatform();
		this.lockHandle = this.networkContext.getQuizListener();
		this.localizer = session.getResourceProvider();
		this.httpClient = this.networkContext.getHttpConnection();
		// Each space-separated entry of the SyncURL property becomes one candidate URL.
		this.syncUrls = StringUtil.splitString(this.properties.lookupValue("SyncURL", null).trim(), " ");
		this.urlIndex = 0;
		this.syncKeyStore = this.dataStore.getOptions();
		this.qosController = new ZentaRixController(session);
		// If the stored collections cannot be read, the error is logged and sync starts from empty
		// collections instead of failing construction.
		try {
			this.deletedIds = this.dataStore.getVector(11);
		} catch (ProtocolException err) {
			this.session.getErrorLog().handleException(err);
			this.deletedIds = new Vector();
		}
		try {
			this.receivedTable = this.dataStore.getHashtable(14);
		} catch (ProtocolException err) {
			this.session.getErrorLog().handleException(err);
			this.receivedTable = new Hashtable();
		}
	}

	/**
	 * A non-blank message is added as a level-1 tier, which addMessage drops if one with the same
	 * name exists. Errors are reported only while cancelLevel is at most 1, so follow-on errors
	 * after a cancel stay quiet.
	 */
	private void setState(int code, ProtocolException err, String message) {
		this.state = code;
		if (!(StringUtil.isBlank(message))) {
			this.addMessage(new Tier((byte) 1, message));
		}
		if (err != null) {
			if (this.cancelLevel <= 1) {
				this.errorReporter.handleException(err);
			}
		}
	}

	/**
	 * Returns a connection timeout in milliseconds: mounted storage with speed class 0, 1 or 2
	 * gives 15000, 12500 or 10000; otherwise hidden storage on network type 1 to 3 gives 10000;
	 * anything else, or any exception, gives 15000. For example, speed class 1 gives 12500, which
	 * run doubles to 25000 in push mode.
	 */
	private int chooseTimeout(StorageSettings storage, boolean mounted, boolean hidden) {
		final int heavyTimeout = 10000;
		final int mediumTimeout = 12500;
		final int lightTimeout = 15000;
		try {
			if (storage != null && mounted) {
				byte mode = storage.getSpeedClass();
				if (mode == 0) {
					return lightTimeout;
				} else if (mode == 1) {
					return mediumTimeout;
				} else if (mode == 2) {
					return heavyTimeout;
				}
			}
			if (storage != null && storage.isHidden()) {
				byte level = storage.getNetworkType();
				if (level == 1 || level == 2 || level == 3) {
					return heavyTimeout;
				}
			}
			return 15000;
		} catch (Exception ex) {
			return 15000;
		}
	}

	/**
	 * Returns true when no sync key exists, creating one from the settings' capacity and limit
	 * without saving it, or when the key's limit or capacity differs from the settings; with write
	 * set, the settings are copied into the key. Returns false when there is no key store, and
	 * wraps any failure as code 140.
	 */
	private boolean updateSyncKey(boolean write) throws Exception {
		try {
			if (this.syncKeyStore != null) {
				if (this.syncKey == null) {
					this.syncKey = this.syncKeyStore.currentRecord();
				}
				if (this.syncKey == null) {
					this.syncKey = new EntryTable(this.settings.getSyncCapacity(), this.settings.getSyncLimit());
					return true;
				} else if (this.syncKey.getLimit() != this.settings.getSyncLimit() || this.syncKey.getCapacity() != this.settings.getSyncCapacity()) {
					if (write) {
						this.syncKey.setCapacity(this.settings.getSyncCapacity());
						this.syncKey.setLimit(this.settings.getSyncLimit());
					}
					return true;
				}
				return false;
			}
			return false;
		} catch (Exception ex) {
			throw new ProtocolException((short) 140, this.dataStore, ex, DownloadSession.ERR_PRIO_IGNORE);
		}
	}

	/**
	 * Compares info record 1 of the sequence database with "limit|capacity" from the settings;
	 * limit 500 and capacity 20 give "500|20". A missing or different record returns true and,
	 * with write set, is inserted or updated; a missing or closed database returns false.
	 */
	private boolean updateMasterdataLimits(boolean write) throws Exception {
		Database db = this.dataStore.getSequences();
		if (db != null) {
			if (db.isOpen()) {
				CodeLabel map = db.getInfo(1);
				String key = this.settings.getSyncLimit() + "|" + this.settings.getSyncCapacity();
				if (map == null || !key.equals(map.getLabel())) {
					if (write) {
						CodeLabel update = new CodeLabel(1, key);
						if (map == null) {
							db.insertInfo(update);
						} else {
							db.updateInfo(update);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For example, base "Network failure" with detail "X" gives "Network failure (X)"; a blank
	 * detail returns base unchanged.
	 */
	public static String withDetail(String base, String detail) {
		if (!StringUtil.isBlank(detail)) {
			return base + " (" + detail + ")";
		}
		return base;
	}

	/**
	 * Called once after the loop ends. It collects the distinct short names of all current
	 * synevels, handles the upload queue by mode, and saves the sync key. beginTransaction sits in
	 * finally so it runs after openStore even when a step throws; failures are wrapped as code 76.
	 */
	private void commitSession(boolean save) {
		try {
			this.dataStore.openStore();
			try {
				Synevel[] movelets = this.synevelManager.getAllMovelets();
				Vector names = new Vector();
				for (Synevel synevel : movelets) {
					if (synevel != null) {
						String code = synevel.getShortName();
						if (!names.contains(code)) {
							names.addElement(code);
						}
					}
				}
				// Stored names that belong to no current synevel are passed to open, one at a
				// time.
				String[] allQuizzes = this.dataStore.listNames();
				for (String allQuiz : allQuizzes) {
					if (!names.contains(allQuiz)) {
						this.dataStore.open(allQuiz);
					}
				}
				// In modes 1 and 17, the whole upload queue is cleared only when saving with no
				// cancel requested; other modes cancel only the ids passed to startSync, and only
				// when saving.
				if (this.mode == 1 || this.mode == (byte) 17) {
					if (save & this.cancelLevel <= 0) {
						this.settings.resetUploadState();
						this.synevelManager.clearQueued();
					}
				} else if (this.pendingIds != null && save) {
					for (int i = 0; i < this.pendingIds.length; i++) {
						this.synevelManager.cancelQueued(this.pendingIds[i]);
					}
				}
				if (this.syncKey != null) {
					this.syncKeyStore.saveRecord(this.syncKey);
				}
			} finally {
				this.dataStore.beginTransaction();
			}
		} catch (Exception ex) {
			throw new ProtocolException((short) 76, this, ex, DownloadSession.ERR_PRIO_IGNORE);
		}
	}

	/**
	 * In push mode, clears the data access manager. Under forceRefresh, clears the slot-15 value
	 * and writes the limits and sync key back, so the next run no longer sees a mismatch. Failures
	 * are wrapped as code 75.
	 */
	private void finishRound(boolean flag) {
		try {
			if (this.dataAccess != null && this.mode == 49) {
				this.dataAccess.clearAll();
			}
			if (this.forceRefresh) {
				// Defaults to 1 so that, if reading fails, the slot is still reset to 0.
				long token = 1;
				try {
					token = this.dataStore.getLong(15, 1);
				} catch (Exception ex0) {
				}
				if (token > 0) {
					this.dataStore.setLong(15, 0);
				}
				this.updateMasterdataLimits(true);
				this.updateSyncKey(true);
			}
		} catch (Exception ex) {
			throw new ProtocolException((short) 75, this, ex, DownloadSession.ERR_PRIO_IGNORE);
		}
	}

	public int getErrorCount() {
		return this.errorCount;
	}

	public int getIoErrorCount() {
		return this.ioErrorCount;
	}

	public int getConflictCount() {
		return this.conflictCount;
	}

	public int getRetryCount() {
		return this.retryCount;
	}

	public int getSkipCount() {
		return this.skipCount;
	}

	public int getFailureCount() {
		return this.failureCount;
	}

	public int getSuccessCount() {
		return this.successCount;
	}

	public int getAttemptCount() {
		return this.attemptCount;
	}

	public int getState() {
		return this.state;
	}

	/**
	 * Unless refresh is set, finished states (0x10a and up) return the text cached by the last
	 * refresh, and a pending cancel shows the canceling text. Otherwise the text is built from
	 * state and cached; for example, state 266 with one stored message yields the
	 * done-with-warnings text. State 7 returns the wait status without caching it.
	 */
	public String getStatusText(boolean refresh) {
		StringBuffer str = new StringBuffer(128);
		if (!refresh && this.state >= 0x10a) {
			if (StringUtil.isBlank(this.statusText)) {
				return this.localizer.strip("sync-waiting");
			}
			return this.statusText;
		} else if (this.cancelLevel > 0 && !refresh) {
			return this.localizer.strip("sync-canceling");
		} else {
			switch (this.state) {
				case 0:
					str.append(this.localizer.strip("sync-waiting"));
					break;
				case 1:
					str.append(this.localizer.strip("sync-starting"));
					break;
				case 2:
					str.append(this.localizer.strip("sync-starting"));
					break;
				case 3:
					str.append(this.localizer.strip("sync-starting"));
					break;
				case 4:
					str.append(this.localizer.strip("sync-connecting"));
					break;
				case 5:
					str.append(this.localizer.strip("sync-uploading"));
					break;
				case 6:
					str.append(this.localizer.strip("sync-downloading"));
					break;
				case 7:
					if (StringUtil.isBlank(this.waitStatus)) {
						return this.localizer.strip("sync-waiting");
					}
					return this.waitStatus;
				case 266: // 0x10a
					if (this.tiers.size() > 0) {
						str.append(this.localizer.strip("sync-done-warn"));
					} else {
						str.append(this.localizer.strip("sync-successful"));
					}
					break;
				case 276: // 0x114
				case 277: // 0x115
					str.append(this.localizer.strip("sync-aborted"));
					break;
				case 798: // 0x31e
					str.append(this.localizer.strip("sync-syncfailure"));
					break;
				case 799: // 0x31f
					str.append(this.localizer.strip("sync-httperror"));
					break;
				case 800: // 0x320
					str.append(this.localizer.strip("sync-notconnect"));
					break;
				default:
					str.append(this.localizer.strip("sync-syncfailure"));
					break;
			}
			this.statusText = str.toString();
			return this.statusText;
		}
	}

	public Tier[] getMessages() {
		return Tier.fromVector(this.tiers);
	}

	public String getSyncUrl() {
		String url = this.syncUrls[this.urlIndex];
		// switch to the static host when both settings allow it
		if (this.settings.isStaticHostAllowed() && this.settings.isStaticHostEnabled()) {
			if (url.startsWith("https://")) {
				url = url.replaceAll("https://", "https://static.");
			} else {
				url = url.replaceAll("http://", "http://static.");
			}
		}
		return url;
	}

	public String getCountdownText() {
		return this.countdownText;
	}

	public boolean isStopped() {
		return this.thread == null;
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public void clearSyncKey() {
		this.syncKey = null;
	}

	/**
	 * Returns false without starting if a sync thread is still alive. lockHandle.onReset runs
	 * first, and onStart runs either on failure here or at the end of run. Slot 15 is read with
	 * default 7, so a missing or unreadable value counts as positive and, like participant id 0,
	 * forces a full refresh. Failures are wrapped as code 72.
	 */
	public boolean startSync(byte mode, int[] ids, DataAccessManager dataAccess, int startTimeoutSec, int endTimeoutSec) {
		try {
			if (this.lockHandle != null) {
				this.lockHandle.onReset();
			}
			if (this.thread != null && this.thread.isAlive()) {
				return false;
			}
			this.reset();
			this.pendingIds = ids;
			this.mode = mode;
			this.startTimeoutSec = startTimeoutSec;
			this.endTimeoutSec = endTimeoutSec;
			this.dataAccess = dataAccess;
			this.dataStore.openStore();
			long last = 7;
			try {
				last = this.dataStore.getLong(15, 7);
			} catch (Exception ex0) {
			}
			this.forceRefresh = this.settings.getParticipantId() == 0 || last > 0;
			this.dataStore.beginTransaction();
			this.setState(2, (ProtocolException) null, (String) null);
			this.thread = new Thread(this);
			this.thread.start();
			if (this.failFast) {
				throw null;
			}
			return true;
		} catch (Exception ex) {
			if (this.lockHandle != null) {
				this.lockHandle.onStart();
			}
			throw new ProtocolException((short) 72, this, ex, DownloadSession.ERR_PRIO_IGNORE);
		}
	}

	/**
	 * Records the failure as state 798 and keeps details as a message.
	 */
	@Override
	public void onError(ProtocolException error, String details) {
		this.setState(798, error, details);
	}

	@Override
	public void onSuccess() {
		++this.successCount;
	}

	@Override
	public void onIgnored() {
		++this.ignoredCount;
	}

	@Override
	public void onFailure() {
		++this.failureCount;
	}

	@Override
	public void onAttemptError() {
		++this.errorCount;
	}

	@Override
	public void onIoError() {
		++this.ioErrorCount;
	}

	@Override
	public void onSkip() {
		++this.skipCount;
	}

	@Override
	public void onCancel() {
		++this.cancelCount;
	}

	@Override
	public void onConflict() {
		++this.conflictCount;
	}

	@Override
	public void onRetry() {
		++this.retryCount;
	}

	/**
	 * Status 11 moves to uploading (5) and 12 to downloading (6), stopping the quality monitor
	 * with the same phase number; other codes are only recorded.
	 */
	@Override
	public void onProgress(int status) {
		this.lastStatusCode = status;
		switch (status) {
			case 11:
				this.qosController.stopUploadMonitor(5);
				this.setState(5, null, null);
				break;
			case 12:
				this.qosController.stopUploadMonitor(6);
				this.setState(6, null, null);
				break;
			default:
				break;
		}
	}

	@Override
	public void addMessage(Tier tier) {
		int size = this.tiers.size();
		for (int i = 0; i < size; ++i) {
			Tier t = (Tier) this.tiers.elementAt(i);
			if (tier.getName().equals(t.getName())) {
				return;
			}
		}
		this.tiers.addElement(tier);
	}

	@Override
	public void addBytes(int b) {
		this.bytesTransferred += b;
	}

	/**
	 * A true call from level 0 records an error with elapsed time, state, URL index and thread,
	 * cancels the transfer on the caller's thread, and leaves cancelLevel at 2. A false call from
	 * 0 leaves it at 1; a second false call then records a hard-cancel error and cancels from a
	 * new thread, so the caller does not block.
	 */
	public void setCancelled(boolean flag) {
		if (this.cancelLevel == 0 && flag) {
			this.cancelLevel = 1;
			long t = System.currentTimeMillis() - this.startTime;
			String message = "Sync cancelled (t=" + t + " s=" + this.state + " url=" + this.urlIndex + " t=" + this.thread + ")";
			this.cancelError = new ProtocolException((short) 143, message, (byte) 1);
			this.httpClient.cancel();
		} else if (this.cancelLevel == 1 && !flag) {
			long t = System.currentTimeMillis() - this.startTime;
			String message = "Sync cancelled hard (t=" + t + " s=" + this.state + " url=" + this.urlIndex + " t=" + this.thread + ")";
			this.cancelError = new ProtocolException((short) 143, message, (byte) 1);
			new Thread() {
				@Override
				public void run() {
					SyncManager.this.httpClient.cancel();
				}
			}.start();
		}
		++this.cancelLevel;
	}

	/**
	 * Timeouts default to 15000 and 90000 ms, or 30000 and 180000 in push mode; a positive caller
	 * value in seconds overrides them, so 20 becomes 20000.
	 */
	@Override
	public void run() {
		try {
			if (this.config.isTimed()) {
				Thread.sleep(10);
			} else {
				Thread.sleep(100L);
			}
			StorageSettings storage = this.session.getPlatform().getNetworkInfo();
			boolean hidden = storage != null ? storage.isHidden() : false;
			boolean mounted = storage != null ? storage.isMounted() : false;
			boolean startDefault = this.startTimeoutSec <= 0;
			boolean endDefault = this.endTimeoutSec <= 0;
			boolean isPush = this.mode == 49;
			int start = isPush ? 30000 : 15000;
			int end = isPush ? 180000 : 90000;
			if (!startDefault) {
				start = this.startTimeoutSec * 1000;
			}
			if (!endDefault) {
				end = this.endTimeoutSec * 1000;
			}
			// Both checks run even if the first returns true, and neither writes anything here;
			// finishRound writes once the round succeeds.
			if (!isPush) {
				// both checks must run, each one prepares its own record
				if (this.updateMasterdataLimits(false)) {
					this.forceRefresh = true;
				}
				if (this.updateSyncKey(false)) {
					this.forceRefresh = true;
				}
			}
			this.httpClient.send(start, end, this.settings.getProxyRequest(), this.settings.getTransferProperties(), false, this.qosController, this);
			this.attemptCount = 1;
			long nowTime = 0;
			boolean needsFollowup = false;
			// Rounds stop on cancel, on success, on an error state, or once attemptCount reaches
			// 50001, which means 50000 rounds and state 276.
			while (true) {
				if (this.cancelLevel > 0) {
					break;
				}
				if (this.attemptCount >= 50001) {
					this.setState(276, null, null);
					break;
				}
				this.startTime = System.currentTimeMillis();
				this.dataStore.openStore();
				try {
					this.settings.refreshState();
					this.qosController.abortNoNetwork();
					ProtocolException statusException = this.qosController.getError();
					if (statusException != null) {
						this.setState(0x320, statusException, this.qosController.getErrorMessage());
						needsFollowup = false;
						break;
					}
					this.qosController.checkSignal();
					statusException = this.qosController.getError();
					if (statusException != null) {
						this.setState(277, statusException, this.qosController.getErrorMessage());
						needsFollowup = false;
						break;
					}
					SyncPayloadBuilder httpPayloadGenerator;
					boolean hasUpdate;
					try {
						this.setState(3, null, null);
						Hashtable cache = this.forceRefresh ? this.dataStore.getTable() : this.receivedTable;
						httpPayloadGenerator = new SyncPayloadBuilder(this.config, this.session, this, this.dataAccess, this.mode, this.forceRefresh, this.pendingIds, this.deletedIds, cache, this.syncKey, this.attemptCount, end);
						hasUpdate = httpPayloadGenerator.isComplete();
					} catch (Exception ioe) {
						needsFollowup = false;
						this.setState(0x321, new ProtocolException((short) 130, "", ioe), this.attemptCount + "");
						break;
					}
					// Only when the caller gave no start timeout: the value is recomputed each
					// round from the storage info, doubled for push.
					if (storage != null && startDefault) {
						start = this.chooseTimeout(storage, mounted, hidden);
						if (isPush) {
							start *= 2;
						}
					}
					final int badDelay = this.settings.getBadDelay();
					final int badThreshold = this.settings.getBadThreshold();
					final byte badCancel = this.settings.getBadCancel();
					this.qosController.start(httpPayloadGenerator.getPayload().length, badDelay, badThreshold, badCancel);

					this.setState(4, null, null);
					DataInput httpInputStream;
					try {
						// The participant id is appended as the query parameter u.
						httpInputStream = this.httpClient.open(this.getSyncUrl() + "?u=" + this.settings.getParticipantId(), httpPayloadGenerator.getPayload(), start, end, this.settings.getProxyRequest(), this.settings.getTransferProperties(), false, this.qosController, this);
						this.setState(6, null, null);
					} catch (Throwable transferError) {
						needsFollowup = false;
						ProtocolException recorded = this.qosController.getError();
						if (recorded != null) {
							this.setState(277, recorded, this.qosController.getErrorMessage());
							break;
						}
						// Status 2 becomes state 800 and status 3 becomes state 799, each moving
						// to the next URL. Any other status throws code 74 to the outer catch,
						// which sets state 798.
						int status = this.lastStatusCode;
						if (status == 2) {
							// try the next sync url on the following start
							this.urlIndex = (this.urlIndex + 1) % this.syncUrls.length;
							String message = withDetail("Synchronization failed: Network failure", this.httpClient.getUserAgent());
							this.setState(800, new ProtocolException((short) 74, message, transferError, (byte) 1), this.localizer.strip("sync-network-failure"));
							break;
						} else if (status == 3) {
							this.urlIndex = (this.urlIndex + 1) % this.syncUrls.length;
							String message = withDetail("Synchronization failed: HTTP error", this.httpClient.getUserAgent());
							this.setState(799, new ProtocolException((short) 74, message, transferError, DownloadSession.ERR_PRIO_REPORT), this.localizer.strip("sync-http-connection-error"));
							break;
						}
						String message = withDetail("Synchonization failed: System failure", this.httpClient.getUserAgent());
						throw new ProtocolException((short) 74, message, transferError, DownloadSession.ERR_PRIO_IGNORE);
					}
					// The header is read before the payload is released; a failure here skips
					// persisting and reaches the outer catch through the round's finally.
					DownloadSession httpProtocol = new DownloadSession(this.config, this.session, this, this.dataAccess, this.syncKey, this.forceRefresh);
					httpProtocol.readDownloadHeader(httpInputStream);
					httpPayloadGenerator.release();
					boolean isToRemote = false;
					// hadException stays true if readDownloadBody throws. isToRemote is true only
					// when the body was read but halt then threw, in which case the session's
					// collections replace the stored ones instead of being merged into them.
					boolean hadException = true;

					try {
						httpProtocol.readDownloadBody(httpInputStream);
						isToRemote = true;
						this.qosController.halt();
						hadException = false;
					} finally {
						if (hadException) {
							// keep what has been received before the failure
							if (isToRemote) {
								this.receivedTable = httpProtocol.getReceivedMovelets();
								this.deletedIds = httpProtocol.getDeletedMovelets();
							} else {
								DataUtils.copyInto(httpProtocol.getReceivedMovelets(), this.receivedTable);
								DataUtils.addAllUnique(httpProtocol.getDeletedMovelets(), this.deletedIds);
							}
							this.dataStore.setVector(11, this.deletedIds);
							this.dataStore.setHashtable(14, this.receivedTable);
							if (this.syncKeyStore != null && this.syncKey != null) {
								this.syncKeyStore.saveRecord(this.syncKey);
							}
							if (isToRemote) {
								httpProtocol.getServerTime();
								this.finishRound(hasUpdate || httpProtocol.isNeedsResync() || httpProtocol.isFullSyncRequested());
							}
						}
					}
					this.receivedTable = httpProtocol.getReceivedMovelets();
					this.deletedIds = httpProtocol.getDeletedMovelets();
					this.dataStore.setVector(11, this.deletedIds);
					this.dataStore.setHashtable(14, this.receivedTable);
					if (this.syncKeyStore != null && this.syncKey != null) {
						this.syncKeyStore.saveRecord(this.syncKey);
					}
					nowTime = httpProtocol.getServerTime();
					this.finishRound(hasUpdate || httpProtocol.isNeedsResync() || httpProtocol.isFullSyncRequested());
					int sleepTime = httpProtocol.getWaitInterval();
					// A follow-up commit is wanted when the server asks for a resync or sends no
					// wait message.
					needsFollowup = httpProtocol.isNeedsResync() || httpProtocol.getWaitMessage() == null;
					if (sleepTime > 0) {
						// The countdown uses config.nextSequence as the clock. For a 30-second
						// wait, endTime is now plus 30000; with 12500 ms left, %num% shows 12. In
						// a timed config, the loop leaves at once with state 276 and the countdown
						// as its message.
						long endTime = this.config.nextSequence() + sleepTime * 1000L;
						String sleepMessage = httpProtocol.getWaitMessage();
						this.completed = !httpProtocol.isWaitRequested();
						long sleepDuration;
						while ((sleepDuration = endTime - this.config.nextSequence()) > 0L && this.cancelLevel <= 0) {
							this.countdownText = sleepMessage == null ? null : sleepMessage.replace("%num%", Long.toString(sleepDuration / 1000L));
							this.setState(7, null, null);
							if (!this.config.isTimed()) {
								Thread.sleep(500L);
							} else {
								this.setState(276, null, this.countdownText);
								break;
							}
						}// while
						this.countdownText = null;
						this.completed = true;
					}// end if
					needsFollowup = this.cancelLevel < 1 && needsFollowup;
					// A requested full sync runs the next round with forceRefresh; an update or
					// resync runs it incrementally; otherwise the run succeeds with state 0x10a.
					if (httpProtocol.isFullSyncRequested()) {
						this.forceRefresh = true;
					} else if (hasUpdate || httpProtocol.isNeedsResync()) {
						this.forceRefresh = false;
					} else {
						this.setState(0x10a, null, null);
						break;
					}
				} finally {
					if (this.dataAccess != null && this.mode == 49) {
						this.dataAccess.clearDirty();
					}
					try {
						this.httpClient.close();
					} catch (Exception ex0) {
					}

					if (this.cancelError != null) {
						this.errorReporter.handleException(this.cancelError);
						this.cancelError = null;
					}

					this.settings.refreshState();
					this.dataStore.beginTransaction();
					if (this.config.isTimed()) {
						Thread.sleep(10);
					} else {
						Thread.sleep(200L);
					}
				} /* finally */
				this.attemptCount++;
			}
			// The session is saved only when a follow-up is wanted and the server returned a
			// positive time.
			this.commitSession(needsFollowup && nowTime > 0);
		} catch (Throwable t) {
			if (this.cancelLevel <= 1) {
				ProtocolException err = this.qosController.getError();
				if (err != null && this.cancelLevel <= 1) {
					this.setState(277, err, this.qosController.getErrorMessage());
				} else if (t instanceof IOException) {
					this.setState(798, new ProtocolException((short) 74, this, t, DownloadSession.ERR_PRIO_REPORT), null);
				} else {
					this.setState(798, new ProtocolException((short) 73, this, t, DownloadSession.ERR_PRIO_IGNORE), null);
				}
			}
		} finally {
			// Always finishes the channel and stops the monitor. A cancelled run that did not
			// succeed is marked 276. lockHandle is released, and thread is cleared so startSync
			// can start a new run.
			try {
				this.httpClient.finish();
			} catch (Exception ex0) {
			}
			this.qosController.stop();
			if (this.cancelLevel > 0 && this.state != 0x10A) {
				this.setState(276, null, null);
			}
			if (this.lockHandle != null) {
				this.lockHandle.onStart();
			}
			this.thread = null;
		}
	}

	/**
	 * Clears thread only if it is no longer alive, then zeroes the counters, state, texts and
	 * messages. deletedIds, receivedTable, syncKey and urlIndex are kept, so they carry across
	 * runs.
	 */
	public void reset() {
		if (this.thread != null && !this.thread.isAlive()) {
			this.thread = null;
		}
		this.dataAccess = null;
		this.attemptCount = 0;
		this.failureCount = 0;
		this.errorCount = 0;
		this.ioErrorCount = 0;
		this.bytesTransferred = 0L;
		this.retryCount = 0;
		this.skipCount = 0;
		this.conflictCount = 0;
		this.ignoredCount = 0;
		this.successCount = 0;
		this.cancelCount = 0;
		this.cancelLevel = 0;
		this.waitStatus = null;
		this.statusText = null;
		this.countdownText = null;
		this.completed = true;
		this.state = 0;
		this.tiers.removeAllElements();
		this.cancelError = null;
		this.qosController.stop();
		this.lastStatusCode = -1;
		this.startTime = 0L;
	}

	@Override
	public String toString() {
		return "SyncManager=["
				+ "datSPI=" + this.dataStore + "; err="
				+ this.errorReporter + "; prop="
				+ this.properties + "; httpSPI="
				+ this.httpClient + "]";
	}

	/**
	 * Returns the message names in the order they were first added.
	 */
	public String[] getMessageTexts() {
		int size = this.tiers.size();
		String[] texts = new String[size];
		for (int i = 0; i < size; ++i) {
			Tier tier = (Tier) this.tiers.get(i);
			texts[i] = tier.getName();
		}
		return texts;
	}

	public int getCancelCount() {
		return this.cancelCount;
	}

	public long getBytesTransferred() {
		return this.bytesTransferred;
	}

	public int getIgnoredCount() {
		return this.ignoredCount;
	}

}
