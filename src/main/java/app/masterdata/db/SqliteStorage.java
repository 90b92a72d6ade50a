/*
 * Provides the app's storage over two SQLite files, TS.db and MD.db, plus file-backed document,
 * file and archive sources. The constructor only gathers table definitions; openDatabases must run
 * before any data method, because it opens both files, wraps the TS handle in per-table stores and
 * builds the file sources. Most overrides delegate to static table helpers on the TS handle. A
 * transaction started by openStore is committed by beginTransaction or rolled back by
 * endTransaction. Restoring a file through renameEntry or renameFile swaps the handle and rebuilds
 * the wrappers. unlock measures disk space into fields that three getters later return.
 */
package app.masterdata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.codec2.Codec;
import app.core2.HostWrapper;
import app.core2.ViewUtils;
import app.db.ImportEntry;
import app.events3.EventOptions;
import app.events3.ResultStore;
import app.synevel.Synevel;
import app.synevel.ReplySet;
import remote.CredentialStore;
import remote.RemoteSession;
import remote.SettingsStore;
import app.storage2.AppDirs;
import app.storage2.ExternalStorage;
import app.storage2.FileUtils;
import app.store3.EventSink;
import app.store4.ByteBlockStore;
import app.store4.CachedRecordStore;
import app.store4.ChainStore;
import app.store4.ConnectionStore;
import app.store4.FileStore;
import app.store4.ListStore;
import app.store4.ObjectStore;
import app.store4.Database;
import app.store4.SessionStore;
import app.store4.TreeStore;

public class SqliteStorage extends CachedRecordStore {
	private final Context context;
	private ErrorTableStorage docStore;
	private CustomIconStore iconStore;
	/**
	 * CREATE entries handed to DatabaseHelper for TS.db and for MD.db respectively.
	 */
	private final List<ImportEntry> tsTables;
	private final List<ImportEntry> mdTables;
	private DatabaseHelper mdHelper;
	private DatabaseHelper tsHelper;
	private SQLiteDatabase tsDatabase, mdDatabase;
	private final String dbPrefix;
	private SettingsStore archiveStore;
	private CredentialStore docDataSource;
	private RemoteSession fileDataSource;
	private final EventOptions storageHelper;
	/**
	 * Byte counts filled only by unlock and zero until it runs; the free-space values come from
	 * getAvailableBytes, which caps them at Integer.MAX_VALUE.
	 */
	private int minSpace = 0, maxSpace = 0, usedSpace = 0;
	private MasterdataStore metadataStore = null;
	private ClientUpdateStore fileMetaStore = null;
	private ResultStore registry;
	private HostWrapper settings;
	private ObjectStore config;
	private final Map<String, SQLiteStatement> statementCache;

	/**
	 * No database is opened here; the constructor only records which tables each file needs, with
	 * the data tables going to TS.db and the master data tables to MD.db.
	 */
	public SqliteStorage(Context context, EventOptions storageHelper,
			Codec codec, ResultStore registry,
			HostWrapper settings, ObjectStore config) {
		super(codec);
		this.context = context;
		this.storageHelper = storageHelper;
		this.settings = settings;
		this.config = config;
		this.registry = registry;
		this.storageHelper.getClient();
		dbPrefix = "data_V16";
		tsTables = new ArrayList<>();
		statementCache = new HashMap<>();
		DataContainerStore.createTable(tsTables);
		ErrorTableStorage.createErrorTable(tsTables);
		VariableTableStorage.createVariableTables(tsTables);
		SynevelDataAccess.defineTables(tsTables);
		PropertyAccess.defineTable(tsTables);
		ReplyDataAccess.addTableDefinitions(tsTables);
		CustomIconStore.createTable(tsTables);
		ClientUpdateStore.createTable(tsTables);
		mdTables = new ArrayList<ImportEntry>();
		MasterdataStore.createTables(mdTables);
	}

	/**
	 * Delegates to the helper's backup with the given file name; deleteFile sends the MD helper
	 * here and removeEntry the TS helper.
	 */
	private void deleteDatabaseFile(DatabaseHelper dh, Context ctx,
			String filename) throws Exception {
		dh.backup(context, filename);
	}

	/**
	 * The document and file sources are built only when they are still null, but the archive
	 * source is rebuilt on every call. The archive root is the external files directory when
	 * external storage is enabled, otherwise internal storage. On any failure all three sources
	 * are reset to null and a RuntimeException is thrown.
	 */
	private void initStorage() {
		// Remove legacy directories on the first external storage check
		if (ExternalStorage.isFirstExternalStorageCheck(context)) {
			deleteLegacyDirs();
		}

		try {
			// Initialize sandbox
			if (docDataSource == null) {
				docDataSource = new SandboxDirectory(context);
			}

			// Set root directory
			File rootDir;

			if (ExternalStorage.isExternalStorageEnabled(context)) {
				rootDir = ExternalStorage.getExternalFilesDirChecked(context);
			} else {
				rootDir = AppDirs.getInternalStorageDir(context);
			}

			// Initialize file manager
			if (fileDataSource == null) {
				fileDataSource = new DocumentFileStorage(context, context.getFilesDir(), settings);
			}

			// Initialize archive storage
			archiveStore = new WebAppsDirectory(context, rootDir);
		} catch (Exception e) {
			fileDataSource = null;
			archiveStore = null;
			docDataSource = null;
			throw new RuntimeException("DocumentDataaccess / WebappsDataaccces could not be initialized: "
					+ e.getMessage());
		}
	}

	private void deleteLegacyDirs() {
		try {
			File rootDir;
			rootDir = ExternalStorage.getExternalFilesDirChecked(context);
			// Deletion runs only when the directory path contains the app's package name. Errors
			// in this method are ignored.
			if (rootDir != null && rootDir.getAbsolutePath().contains(context.getPackageName())) {
				FileUtils.deleteRecursively(new File(rootDir, "docdata"));
				FileUtils.deleteRecursively(new File(rootDir, "webapps"));
			}
		} catch (Exception e) { }
	}


	private SQLiteDatabase openDatabaseFile(DatabaseHelper dh, Context ctx,
			String filename) throws Exception {
		// The handle returned by the helper's restore becomes the caller's new database handle.
		return dh.restore(context, filename);
	}

	/**
	 * Block size times available blocks, clamped to int. For example, 4096 × 1,000,000 =
	 * 4,096,000,000 becomes 2,147,483,647. A non-positive product gives 0.
	 */
	private int getAvailableBytes(String path) {
		StatFs sf = new StatFs(path);
		long blockSize = ViewUtils.getBlockSizeLong(sf);
		long nBlocks = ViewUtils.getAvailableBlocksLong(sf);
		long result = blockSize * nBlocks;
		return result > 0 ? (int) Math.min(result, Integer.MAX_VALUE) : 0;
	}

	/**
	 * Recursively adds file lengths below the path, capping each at Integer.MAX_VALUE; a path that
	 * is not a directory gives 0.
	 */
	private int getDirectorySize(String path) {
		int usedSpace = 0;
		File dir = new File(path);
		if (dir.isDirectory()) {
			File entries[] = dir.listFiles();
			for (File entry : entries) {
				if (entry.isDirectory()) {
					usedSpace += getDirectorySize(entry.getAbsolutePath());
				}
				else {
					usedSpace += Math.min(entry.length(), Integer.MAX_VALUE);
				}
			}
		}
		return usedSpace;
	}

	@Override
	public RemoteSession getOptions() {
		return fileDataSource;
	}

	@Override
	public void openStore() throws Exception {
		// Must later be closed by beginTransaction, which commits, or endTransaction, which rolls
		// back.
		tsDatabase.beginTransaction();
	}

	@Override
	public TreeStore getTrees() throws Exception {
		return docStore;
	}

	/**
	 * Runs the full closeStore reset first, then also clears properties, the error table and the
	 * custom icons.
	 */
	@Override
	public void commitChanges() throws Exception {
		closeStore();
		PropertyAccess.clearProperties(tsDatabase);
		ErrorTableStorage.dropErrorTable(tsDatabase);
		CustomIconStore.clearIcons(tsDatabase);
	}

	@Override
	public SessionStore getIndexes() {
		return fileMetaStore;
	}

	@Override
	public Database getSequences() {
		return metadataStore;
	}

	/**
	 * Empties every TS table group and all master data, resets external storage use and the three
	 * file sources, then rebuilds the sources through initStorage, which may throw.
	 */
	@Override
	public void closeStore() throws Exception {
		ReplyDataAccess.deleteAllReplies(tsDatabase);
		SynevelDataAccess.deleteAllMovelets(tsDatabase);
		VariableTableStorage.dropVariableTables(tsDatabase);
		DataContainerStore.clearContainers(tsDatabase);
		ClientUpdateStore.clearAll(tsDatabase);

		MasterdataStore.clearAll(mdDatabase);

		ExternalStorage.clearExternalStorageSetting(context);
		deleteLegacyDirs();
		if (docDataSource != null) {
			docDataSource.logout();
		}
		if (fileDataSource != null) {
			fileDataSource.disconnect();
		}
		if (archiveStore != null) {
			archiveStore.clear();
		}
		initStorage();
	}

	/**
	 * Returns the larger of internal and external free bytes as measured by the last unlock;
	 * getFreeCount returns the smaller one.
	 */
	@Override
	public int getNodeCount() throws Exception {
		return maxSpace;
	}
	@Override
	public int getFreeCount() throws Exception {
		return minSpace;
	}
	@Override
	public ObjectStore getRecordLists() {
		return config;
	}

	@Override
	public byte[] loadValue(int id) throws Exception {
		return PropertyAccess.getValue(tsDatabase, id);
	}

	@Override
	public CredentialStore getKeyStore() {
		return docDataSource;
	}

	@Override
	public int getRecordCount() throws Exception {
		return usedSpace;
	}

	@Override
	public SettingsStore getCryptoSettings() {
		return archiveStore;
	}

	@Override
	public FileStore openFile(String name) throws Exception {
		return getFile(name);
	}
	@Override
	public ListStore openTree(String id) throws Exception {
		return getTree(id);
	}
	@Override
	public ListStore getTreeById(int id) throws Exception {
		return getTreeEntry(id);
	}
	@Override
	public ChainStore getEntryStore(Synevel synevel) throws Exception {
		return SynevelDataAccess.insertSynevel(tsDatabase, synevel);
	}
	@Override
	public Object[] listEntries() throws Exception {
		return ReplyDataAccess.loadReplySummaries(tsDatabase);
	}
	@Override
	public ConnectionStore getRecordStore(ReplySet replySet) throws Exception {
		ReplyDataAccess rda = new ReplyDataAccess(tsDatabase, replySet.getMuid(), replySet.getMessageCount());
		rda.insertReplySet(replySet);
		return rda;
	}
	@Override
	public Object readRecord(String name) throws Exception {
		// Returns a File for the database path named by the prefix followed by name, for example
		// "data_V16" + "TS.db"; the file need not exist.
		return context.getDatabasePath(dbPrefix + name);
	}
	@Override
	public Object[] readRecords(int purpose) throws Exception {
		// The sign of purpose picks the upload-priority group of containers across all namespaces.
		return DataContainerStore.listContainersByPrio(tsDatabase, purpose);
	}

	@Override
	public void openDatabases() {
		tsHelper = new DatabaseHelper(context, dbPrefix, "TS.db", tsTables, 16);
		tsDatabase = tsHelper.getWritableDatabase();

		docStore = new ErrorTableStorage(tsDatabase);
		iconStore = new CustomIconStore(tsDatabase);
		fileMetaStore = new ClientUpdateStore(tsDatabase);

		mdHelper = new DatabaseHelper(context, dbPrefix, "MD.db", mdTables, 16);
		mdDatabase = mdHelper.getWritableDatabase();
		mdDatabase.execSQL("PRAGMA case_sensitive_like = true");
		metadataStore = new MasterdataStore(mdDatabase);

		initStorage();
		// Register the file data source at the registry for event type 5
		if (fileDataSource != null && registry != null) {
			registry.storeResult(
					(EventSink) fileDataSource, new int[]{5});
		}
	}
	@Override
	public String[] listNames() throws Exception {
		return VariableTableStorage.listGlobalNamespaces(tsDatabase);
	}
	@Override
	public void deleteFile(String name) throws Exception {
		deleteDatabaseFile(mdHelper, context, name);
	}
	@Override
	public Hashtable getTable() throws Exception {
		return SynevelDataAccess.getAckTimestamps(tsDatabase);
	}
	@Override
	public void removeEntry(String name) throws Exception {
		deleteDatabaseFile(tsHelper, context, name);
	}
	@Override
	public int[] decodeInts(byte[] data) throws Exception {
		return SynevelDataAccess.findMatchingUids(tsDatabase, data);
	}
	@Override
	public void flush() {
		if (tsDatabase != null && tsHelper != null) {
			// Ends any open transaction without marking it successful, so uncommitted work is
			// rolled back. The exception raised when no transaction is open is ignored.
			try { endTransaction(); } catch (Exception e) {
			}
			tsHelper.close();
		}
		if (mdDatabase != null  && mdHelper != null) {
			mdHelper.close();
		}
		if (fileDataSource != null) {
			((DocumentFileStorage) fileDataSource).unregisterMediaReceiver();
		}
	}
	@Override
	public boolean canOptimizeMainDb() {
		return tsDatabase != null;
	}
	@Override
	public boolean canOptimizeMasterdataDb() {
		return mdDatabase != null;
	}
	@Override
	public void compact() throws Exception {
		tsDatabase.execSQL("ANALYZE");
	}
	@Override
	public int size() throws Exception {
		return ReplyDataAccess.countReplyMovelets(tsDatabase);
	}
	@Override
	public void lock() throws Exception {
		mdDatabase.execSQL("ANALYZE");
	}
	@Override
	public int count() throws Exception {
		return DataContainerStore.countContainers(tsDatabase);
	}
	/**
	 * Internal storage supplies free and used bytes, and external storage adds its own when
	 * reachable. With internal 500 and external 2000, minSpace is 500 and maxSpace 2000. If
	 * external fails, maxSpace stays 0, so minSpace becomes 0 and maxSpace 500. The local
	 * variables shadow the fields until the final assignments.
	 */
	@Override
	public void unlock() throws Exception {
		int minSpace = getAvailableBytes(AppDirs.getInternalStorageDir(context).getAbsolutePath());
		int usedSpace = getDirectorySize(AppDirs.getInternalStorageDir(context).getAbsolutePath());

		int maxSpace = 0;
		try {
			int externalSpace = getAvailableBytes(ExternalStorage.getExternalFilesDirChecked(context).getAbsolutePath());
			usedSpace += getDirectorySize(ExternalStorage.getExternalFilesDirChecked(context).getAbsolutePath());
			maxSpace = externalSpace;
		} catch (Exception e) { }

		this.minSpace = Math.min(minSpace, maxSpace);
		this.maxSpace = Math.max(minSpace, maxSpace);
		this.usedSpace = usedSpace;
	}
	@Override
	public void sync() throws Exception {
		ErrorTableStorage.dropErrorTable(tsDatabase);
	}
	@Override
	public void renameFile(String name) throws Exception {
		mdDatabase = openDatabaseFile(mdHelper, context, name);
		mdDatabase.execSQL("PRAGMA case_sensitive_like = true");
		metadataStore = new MasterdataStore(mdDatabase);
	}
	@Override
	public void open(String namespace) throws Exception {
		VariableTableStorage.deleteGlobalNamespace(tsDatabase, namespace);
	}
	@Override
	public void renameEntry(String name) throws Exception {
		// docStore, iconStore and fileMetaStore are rebuilt so they wrap the restored handle rather
		// than the old one.
		tsDatabase = openDatabaseFile(tsHelper, context, name);
		docStore = new ErrorTableStorage(tsDatabase);
		iconStore = new CustomIconStore(tsDatabase);
		fileMetaStore = new ClientUpdateStore(tsDatabase);
	}
	@Override
	public void deleteId(int id) throws Exception {
		VariableTableStorage.deleteLocalNamespace(tsDatabase, id);
	}
	@Override
	public void selectId(int muid) throws Exception {
		SynevelDataAccess.deleteSynevel(tsDatabase, muid);
	}
	@Override
	public void storeValue(int id, byte[] data) throws Exception {
		PropertyAccess.setValue(tsDatabase, id, data);
	}
	@Override
	public void moveId(int muid, int messageSeq) throws Exception {
		ReplyDataAccess.deleteReply(tsDatabase, muid, messageSeq);
	}
	@Override
	public void removeId(int muid) throws Exception {
		ReplyDataAccess.deleteRepliesBySynevel(tsDatabase, muid);
	}
	@Override
	public ConnectionStore[] listAll() throws Exception {
		return ReplyDataAccess.loadAllReplies(tsDatabase);
	}
	@Override
	public FileStore getFile(String compressedDataName) throws Exception {
		// The argument becomes the store's namespace, not a container name; the returned store
		// lists and opens containers within it.
		return new DataContainerStore(tsDatabase, compressedDataName);
	}
	@Override
	public Object[] readObjects(int muid) throws Exception {
		return ReplyDataAccess.queryReplyKeys(tsDatabase, muid);
	}
	@Override
	public Object[] readOptions(int muid) throws Exception {
		return ReplyDataAccess.queryReplyKeysByPriority(muid, tsDatabase);
	}
	@Override
	public ListStore getTree(String namespace) throws Exception {
		return new VariableTableStorage(tsDatabase, namespace);
	}
	@Override
	public ListStore getTreeEntry(int userId) throws Exception {
		return new VariableTableStorage(tsDatabase, userId);
	}
	@Override
	public ChainStore getIndexEntry(int muid) throws Exception {
		return SynevelDataAccess.findSynevel(tsDatabase, muid);
	}
	@Override
	public ConnectionStore getNode(int muid) throws Exception {
		return ReplyDataAccess.findReply(tsDatabase, muid);
	}
	@Override
	public ConnectionStore getRange(int muid, int messageSeq) throws Exception {
		// Only wraps the key; unlike getRecordStore, nothing is inserted.
		return new ReplyDataAccess(tsDatabase, muid, messageSeq);
	}
	@Override
	public ConnectionStore findRecord(Object other) throws Exception {
		return new ReplyDataAccess(tsDatabase, other);
	}
	@Override
	public ByteBlockStore getEncoder() {
		return iconStore;
	}
	@Override
	public void beginTransaction() throws Exception {
		// Marks the TS transaction successful so the endTransaction in finally commits everything
		// since openStore. The finally block ends the transaction and frees SQLite memory even
		// when marking throws.
		try {
			tsDatabase.setTransactionSuccessful();
		} catch (Exception ie) {
			throw ie;
		}
		finally {
			tsDatabase.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
	}
	@Override
	public String getName() throws Exception {
		return ExternalStorage.getExternalFilesDirChecked(context).getAbsolutePath();
	}
	@Override
	public void endTransaction() throws Exception {
		// Ends without marking success, so the open transaction's changes are rolled back.
		tsDatabase.endTransaction();
	}
	@Override
	public boolean isSqlBased() {
		return true;
	}
	@Override
	public void close() throws Exception {
		flush();
	}
	/**
	 * Open while TS.db is open.
	 */
	@Override
	public boolean isOpen() {
		return tsDatabase != null && tsDatabase.isOpen();
	}
	/**
	 * Locked while TS.db is open (the store self-test's record sizes are those of an open store,
	 * whether or not a round's transaction is running).
	 */
	@Override
	public boolean isLocked() {
		return isOpen();
	}
	/**
	 * Empty while no synevel is stored.
	 */
	@Override
	public boolean isEmpty() {
		// Any exception from the acknowledgement lookup is treated as an empty store.
		try {
			return SynevelDataAccess.getAckTimestamps(tsDatabase).isEmpty();
		} catch (Exception e) {
			return true;
		}
	}
	@Override
	public boolean isReadOnly() {
		return false;
	}
	@Override
	public boolean supportsTransactions() {
		return true;
	}
	@Override
	public boolean supportsFileStorage() {
		return true;
	}
}
