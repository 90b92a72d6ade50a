/*
 * Implements the Index facade by wiring SQLite-backed stores and file storages together. The
 * constructor only gathers table definitions from each store class, open() builds the databases
 * and store objects, and reset() closes them again. Most methods delegate to a store class using
 * the TS.db connection. The getters hand out instances made in open(), so they return null before
 * it. Transactions on TS.db begin with beginTransaction and end either with flushAll, which
 * commits, or with finishTransaction, which rolls back.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec2.Codec;
import app.core2.HostWrapper;
import storage.AbstractStore;
import storage.Cursor2;
import storage.EntryStore;
import storage.FileSystem;
import storage.Index;
import storage.Initializable;
import storage.Locator;
import storage.Node;
import storage.RecordStore;
import storage.Session;
import app.db.ImportEntry;
import app.events3.EventOptions;
import app.events3.ResultStore;
import app.masterdata.db.SynevelDatabaseHelper;
import app.model.ExtendedSynevelRecord;
import app.model.SynevelRecord;
import app.model.ReplySet;
import app.storage2.AppDirs;
import app.storage2.ExternalStorage;
import app.storage2.FileUtils;
import app.store3.EventSink;
import remote.CredentialStore;
import remote.RemoteSession;
import remote.SettingsStore;

/**
 * Index backed by two SQLite databases: TS.db holds containers, variables, movelets, properties,
 * replies, errors, icons and client updates, and MD.db holds masterdata. It also owns file-based
 * storages. open() must run before any accessor, because it creates the databases and the stores.
 */
public class SqliteDataAccess extends AbstractStore implements Index {
   private final String dbPrefix;
   private final EventOptions dbConfig;
   private ResultStore observers;
   private HostWrapper platformOptions;
   private final List<ImportEntry> containerSchemas;
   private final List<ImportEntry> metadataSchemas;
   private final Context context;
   private final Map<String, SQLiteStatement> statementCache;
   private SQLiteDatabase database;
   private DatabaseHelper primaryHelper;
   private SQLiteDatabase secondaryDatabase;
   private DatabaseHelper secondaryHelper;
   private RemoteSession documentStorage;
   private SettingsStore externalStorage;
   private CredentialStore internalStorage;
   private ErrorStore errorStore;
   private CustomIconStore iconStore;
   private ClientUpdateStore settingsStore;
   private MasterdataSchema metadataStore = null;
   private int pendingCount;
   private int retryCount;
   private int errorCount;

   public SqliteDataAccess(Context context, EventOptions dbConfig, Codec codec, ResultStore observers, HostWrapper platformOptions) {
      super(codec);
      this.pendingCount = 0;
      this.retryCount = 0;
      this.errorCount = 0;
      this.metadataStore = null;
      this.settingsStore = null;
      this.context = context;
      this.dbConfig = dbConfig;
      this.platformOptions = platformOptions;
      this.observers = observers;
      dbConfig.getClient();
      this.dbPrefix = "data_V15";
      this.containerSchemas = new ArrayList<>();
      this.statementCache = new HashMap<>();
      // Each store class appends its table definitions. This first list feeds TS.db and the second
      // feeds MD.db when open() creates the helpers.
      DataContainerStore.addSchema(this.containerSchemas);
      ErrorStore.addTable(this.containerSchemas);
      VariableStore.addTables(this.containerSchemas);
      SynevelStore.addTables(this.containerSchemas);
      PropertyStore.addTables(this.containerSchemas);
      ReplyStore.createTables(this.containerSchemas);
      CustomIconStore.addSchema(this.containerSchemas);
      ClientUpdateStore.addTables(this.containerSchemas);
      this.metadataSchemas = new ArrayList<>();
      MasterdataSchema.addTables(this.metadataSchemas);
   }

   private void initStorages() {
      // On the first external storage check, leftover docdata and webapps folders in the external
      // files dir are deleted before the storages are built.
      if (ExternalStorage.isFirstExternalStorageCheck(this.context)) {
         this.deleteStaleDirectories();
      }

      try {
         // The sandbox and document storages are created only once and survive repeated calls.
         // WebAppStorage is rebuilt each time with the current base directory.
         if (this.internalStorage == null) {
            this.internalStorage = new SandboxStorage(this.context);
         }

         File baseDir;
         if (ExternalStorage.isExternalStorageEnabled(this.context)) {
            baseDir = ExternalStorage.getExternalFilesDirChecked(this.context);
         } else {
            baseDir = AppDirs.getInternalStorageDir(this.context);
         }

         if (this.documentStorage == null) {
            // Document storage is rooted at the internal files dir, whatever the external storage
            // setting chosen above.
            this.documentStorage = new DocumentFileStorage(this.context, this.context.getFilesDir(), this.platformOptions);
         }

         this.externalStorage = new WebAppStorage(this.context, baseDir);
      } catch (Exception exception) {
         this.documentStorage = null;
         this.externalStorage = null;
         this.internalStorage = null;
         throw new RuntimeException("DocumentDataaccess / WebappsDataaccces could not be initialized: " + exception.getMessage());
      }
   }

   private void deleteStaleDirectories() {
      try {
         File externalDir = ExternalStorage.getExternalFilesDirChecked(this.context);
         // Deletes only when the path contains the package name, so a directory outside the app's
         // own area is left alone. Errors are ignored.
         if (externalDir != null && externalDir.getAbsolutePath().contains(this.context.getPackageName())) {
            FileUtils.deleteRecursively(new File(externalDir, "docdata"));
            FileUtils.deleteRecursively(new File(externalDir, "webapps"));
         }
      } catch (Exception ignored) {
      }

   }

   @Override
   public Node openNamed(String name) throws Exception {
      return this.openFileEntry(name);
   }

   @Override
   public Node openById(int index) throws Exception {
      return this.openFileIndexed(index);
   }

   @Override
   public Session openSession(SynevelRecord record) throws Exception {
      return SynevelStore.insert(this.database, record);
   }

   @Override
   public Cursor2 openHandle(ReplySet replySet) throws Exception {
      // The reply set is saved before the store is returned, so the caller gets a handle to rows
      // already written.
      ReplyStore replyStore = new ReplyStore(this.database, replySet.getMuid(), replySet.getMatchCount());
      replyStore.saveSynevel(replySet);
      return replyStore;
   }

   @Override
   public String[] listNames() throws Exception {
      return DataContainerStore.listNamespaces(this.database);
   }

   @Override
   public String[] listKeys() throws Exception {
      return VariableStore.getGlobalNamespaces(this.database);
   }

   @Override
   public int[] listIndices() throws Exception {
      return VariableStore.getLocalNamespaces(this.database);
   }

   @Override
   public int[] parseIndices(byte[] data) throws Exception {
      return SynevelStore.findMatchingUids(this.database, data);
   }

   @Override
   public void persistBytes(int key, byte[] value) throws Exception {
      PropertyStore.setProperty(this.database, key, value);
   }

   @Override
   public void flushAll() throws Exception {
      try {
         // Commits by marking success and then ending the transaction that beginTransaction
         // opened. endTransaction still runs if marking fails, and releaseMemory afterwards lets
         // SQLite free cache memory.
         this.database.setTransactionSuccessful();
      } catch (Exception exception) {
         throw exception;
      } finally {
         this.database.endTransaction();
         SQLiteDatabase.releaseMemory();
      }

   }

   @Override
   public void beginTransaction() throws Exception {
      this.database.beginTransaction();
   }

   public void finishTransaction() throws Exception {
      // Ending without setTransactionSuccessful makes SQLite roll back all work since
      // beginTransaction.
      this.database.endTransaction();
   }

   @Override
   public ExtendedSynevelRecord[] listFolders() throws Exception {
      ArrayList<ImportEntry> schemas = new ArrayList<>();
      NotificationStore.addTables(schemas);
      // Each call opens a separate database with the notification tables at version 15. The
      // database and its helper are closed afterwards, even when loading fails.
      SQLiteOpenHelper helper = new SynevelDatabaseHelper(this.context, schemas, 15);
      SQLiteDatabase writableDatabase = helper.getWritableDatabase();

      ExtendedSynevelRecord[] folders;
      try {
         folders = NotificationStore.loadAll(writableDatabase);
      } catch (Exception exception) {
         throw exception;
      } finally {
         writableDatabase.close();
         helper.close();
      }

      return folders;
   }

   @Override
   public Object readRecord(String name) throws Exception {
      // Returns a File path, not contents; for example, name "TS.db" gives the database path for
      // "data_V15TS.db".
      return this.context.getDatabasePath(this.dbPrefix + name);
   }

   @Override
   public void open() {
      // TS.db opens first because the error, icon and client update stores all share its
      // connection.
      this.primaryHelper = new DatabaseHelper(this.context, this.dbPrefix, "TS.db", this.containerSchemas, 15);
      this.database = this.primaryHelper.getWritableDatabase();
      this.errorStore = new ErrorStore(this.database);
      this.iconStore = new CustomIconStore(this.database);
      this.settingsStore = new ClientUpdateStore(this.database);
      this.secondaryHelper = new DatabaseHelper(this.context, this.dbPrefix, "MD.db", this.metadataSchemas, 15);
      this.secondaryDatabase = this.secondaryHelper.getWritableDatabase();
      // Makes LIKE on MD.db case-sensitive; TS.db keeps SQLite's default case-insensitive ASCII
      // matching.
      this.secondaryDatabase.execSQL("PRAGMA case_sensitive_like = true");
      this.metadataStore = new MasterdataSchema(this.secondaryDatabase);
      // Runs after both databases exist; if it fails, it throws and leaves the storages null.
      this.initStorages();
      if (this.documentStorage != null && this.observers != null) {
         // Registers the document storage as the listener for event id 5, so the option callbacks
         // reach it. The cast holds because initStorages creates a DocumentFileStorage.
         this.observers.storeResult((EventSink) this.documentStorage, new int[]{5});
      }

   }

   @Override
   public void reset() {
      if (this.database != null && this.primaryHelper != null) {
         try {
            // Ends any open transaction without marking it successful, so pending work is rolled
            // back. The exception thrown when no transaction is open is ignored.
            this.finishTransaction();
         } catch (Exception ignored) {
         }

         this.primaryHelper.close();
      }

      if (this.secondaryDatabase != null && this.secondaryHelper != null) {
         this.secondaryHelper.close();
      }

      // Unregisters the media receiver so broadcasts stop reaching a storage whose databases are
      // closed.
      if (this.documentStorage != null) {
         ((DocumentFileStorage) this.documentStorage).unregisterMediaReceiver();
      }

   }

   @Override
   public Cursor2[] listHandles() throws Exception {
      return ReplyStore.loadAll(this.database);
   }

   @Override
   public FileSystem openRecord(String namespace) throws Exception {
      // Makes a new store object on each call, bound to the given namespace and sharing the TS.db
      // connection.
      return new DataContainerStore(this.database, namespace);
   }

   @Override
   public Node openFileEntry(String name) throws Exception {
      return new VariableStore(this.database, name);
   }

   @Override
   public Node openFileIndexed(int index) throws Exception {
      return new VariableStore(this.database, index);
   }

   @Override
   public Session openSessionIndexed(int index) throws Exception {
      return SynevelStore.load(this.database, index);
   }

   @Override
   public RecordStore getAdapter() {
      // Like the other store getters, this returns the instance created in open(), or null before
      // open() has run.
      return this.iconStore;
   }

   @Override
   public RemoteSession getFactory() {
      return this.documentStorage;
   }

   @Override
   public EntryStore getRoot() throws Exception {
      return this.errorStore;
   }

   @Override
   public Locator getContext() {
      return this.settingsStore;
   }

   @Override
   public Initializable getRegistry() {
      return this.metadataStore;
   }

   @Override
   public byte[] fetchBytes(int key) throws Exception {
      return PropertyStore.getProperty(this.database, key);
   }

   @Override
   public CredentialStore getLocator() {
      return this.internalStorage;
   }

   @Override
   public SettingsStore getTypeInfo() {
      return this.externalStorage;
   }

   @Override
   public FileSystem openNamedRecord(String namespace) throws Exception {
      return this.openRecord(namespace);
   }

   @Override
   public Index getSettings() {
      // Returns this same instance, so settings calls reach the same databases.
      return this;
   }
}
