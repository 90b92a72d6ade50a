/*
 * Builds and owns the app's two SQLite databases, TS.db and MD.db, along with file-based stores,
 * and hands out repository objects bound to them. The constructor only collects each table's
 * schema entry into two lists. open then creates the database helpers from those lists, builds the
 * stores that wrap the open databases, sets up the file stores and registers one of them with the
 * result store. The getters read fields that open sets, so open must run first, and close releases
 * what open created.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec2.Codec;
import app.core2.HostWrapper;
import app.db.ImportEntry;
import app.events3.EventOptions;
import app.events3.ResultStore;
import remote.CredentialStore;
import remote.RemoteSession;
import remote.SettingsStore;
import app.repo.ContainerRepository;
import app.repo.DataStore;
import app.repo.ErrorRepository;
import app.repo.IconRepository;
import app.repo.SynevelRepository;
import app.repo.ReplySource;
import app.repo.VariableRepository;
import app.store3.EventSink;
import app.storage2.AppDirs;
import app.storage2.ExternalStorage;
import app.storage2.FileUtils;

public class AppDataStore extends DataStore {
   private DatabaseHelper tsHelper;
   private DatabaseHelper mdHelper;
   private MasterdataSchema mdSchema;
   private ErrorStore settingsStore;
   private IconStore iconStore;
   private RemoteSession webStore;
   private CredentialStore sharedStore;
   private SettingsStore rawStore;
   /**
    * Set by open from tsHelper; each repository and DAO call in this class runs against it.
    */
   private SQLiteDatabase writableDb;
   private SQLiteDatabase mdDb;
   private final Context context;
   private final EventOptions appConfig;
   private ResultStore eventBus;
   private final String dbPrefix;
   private final List<ImportEntry> tsTables;
   private final Map<String, SQLiteStatement> statementCache;
   private final List<ImportEntry> mdTables;
   private int writeCount = 0;
   private int readCount = 0;
   private int syncCount = 0;
   private HostWrapper pathProvider;

   public AppDataStore(Context context, EventOptions config, Codec codec, ResultStore resultStore, HostWrapper hostWrapper) {
      super(codec);
      this.mdSchema = null;
      this.context = context;
      this.appConfig = config;
      this.pathProvider = hostWrapper;
      this.eventBus = resultStore;
      config.getClient();
      // readRecord prefixes names with this, e.g. "TS.db" gives "data_V14TS.db".
      this.dbPrefix = "data_V14";
      this.tsTables = new ArrayList<>();
      this.statementCache = new HashMap<>();
      // Every table added to tsTables goes into TS.db; only the masterdata tables go into MD.db.
      DataContainerStore.addSchema(this.tsTables);
      ErrorStore.addErrorTable(this.tsTables);
      VariableStore.addVariableTables(this.tsTables);
      SynevelStore.addSynevelTables(this.tsTables);
      PropertyDao.addSchema(this.tsTables);
      ReplyDao.addSchema(this.tsTables);
      IconStore.addSchema(this.tsTables);
      this.mdTables = new ArrayList<>();
      MasterdataSchema.addMasterdataTables(this.mdTables);
   }

   private void initWebStores() {
      // On the first check of external storage, the old docdata and webapps folders are removed
      // before the new stores are made.
      if (ExternalStorage.isFirstExternalStorageCheck(this.context)) {
         this.clearLegacyDirs();
      }

      try {
         // sharedStore and webStore are kept once built, so later calls reuse them, while rawStore
         // is rebuilt for the chosen directory on every call.
         if (this.sharedStore == null) {
            this.sharedStore = new SandboxDirectory(this.context);
         }

         File webappsDir;
         // Webapp files go to external storage when it is enabled and to internal storage
         // otherwise; the document store always uses the app's files directory.
         if (ExternalStorage.isExternalStorageEnabled(this.context)) {
            webappsDir = ExternalStorage.getExternalFilesDirChecked(this.context);
         } else {
            webappsDir = AppDirs.getInternalStorageDir(this.context);
         }

         if (this.webStore == null) {
            this.webStore = new DocumentStorage(this.context, this.context.getFilesDir(), this.pathProvider);
         }

         this.rawStore = new WebappDirectory(this.context, webappsDir);
      } catch (Exception e) {
         this.webStore = null;
         this.rawStore = null;
         this.sharedStore = null;
         throw new RuntimeException(
            "DocumentDataaccess / WebappsDataaccces could not be initialized: " + e.getMessage()
         );
      }
   }

   private void clearLegacyDirs() {
      try {
         File externalDir = ExternalStorage.getExternalFilesDirChecked(this.context);
         // Deletes only when the directory path contains the package name, so only this app's own
         // folder is touched; any error is swallowed, so a failed cleanup does not stop
         // initWebStores.
         if (externalDir != null && externalDir.getAbsolutePath().contains(this.context.getPackageName())) {
            FileUtils.deleteRecursively(new File(externalDir, "docdata"));
            FileUtils.deleteRecursively(new File(externalDir, "webapps"));
         }
      } catch (Exception ignored) {
      }
   }

   public void close() {
      // Each helper is closed only if its database was opened, so calling close before open leaves
      // them alone.
      if (this.writableDb != null && this.tsHelper != null) {
         this.tsHelper.close();
      }

      if (this.mdDb != null && this.mdHelper != null) {
         this.mdHelper.close();
      }

      // webStore is only ever built as a DocumentStorage in initWebStores, which is what the cast
      // below relies on.
      if (this.webStore != null) {
         ((DocumentStorage)this.webStore).close();
      }
   }

   public Object readRecord(String name) throws Exception {
      return this.context.getDatabasePath(this.dbPrefix + name);
   }

   /**
    * Order matters: the stores need writableDb and mdDb to exist, and the registration at the end
    * needs webStore from initWebStores.
    */
   public void open() {
      this.tsHelper = new DatabaseHelper(this.context, this.dbPrefix, "TS.db", this.tsTables, 14);
      this.writableDb = this.tsHelper.getWritableDatabase();
      this.settingsStore = new ErrorStore(this.writableDb);
      this.iconStore = new IconStore(this.writableDb);
      this.mdHelper = new DatabaseHelper(this.context, this.dbPrefix, "MD.db", this.mdTables, 14);
      this.mdDb = this.mdHelper.getWritableDatabase();
      this.mdSchema = new MasterdataSchema(this.mdDb);
      this.initWebStores();
      // Skipped when the constructor was given no result store.
      if (this.webStore != null && this.eventBus != null) {
         this.eventBus.storeResult((EventSink)this.webStore, new int[]{5});
      }
   }

   public ReplySource[] getReplySources() throws Exception {
      return ReplyDao.loadAll(this.writableDb);
   }

   /**
    * Each call returns a new store bound to the namespace; nothing is cached.
    */
   public ContainerRepository getContainerRepository(String namespace) throws Exception {
      return new DataContainerStore(this.writableDb, namespace);
   }

   public VariableRepository getGlobalVariableRepository(String namespace) throws Exception {
      return new VariableStore(this.writableDb, namespace);
   }

   /**
    * Local variables are keyed by an int namespace and global ones by a String, both in the same
    * database.
    */
   public VariableRepository getLocalVariableRepository(int namespace) throws Exception {
      return new VariableStore(this.writableDb, namespace);
   }

   public SynevelRepository getSynevelRepository(int synevelId) throws Exception {
      return SynevelStore.findSynevel(this.writableDb, synevelId);
   }

   /**
    * Returns null until open has run, as does getErrorRepository.
    */
   public IconRepository getIconRepository() {
      return this.iconStore;
   }

   public RemoteSession getRemoteSession() {
      return this.webStore;
   }

   public ErrorRepository getErrorRepository() throws Exception {
      return this.settingsStore;
   }

   public byte[] getPropertyValue(int propertyId) throws Exception {
      return PropertyDao.getPropertyValue(this.writableDb, propertyId);
   }

   public String[] getContainerNamespaces() throws Exception {
      return DataContainerStore.listNamespaces(this.writableDb);
   }

   public String[] getGlobalVariableNamespaces() throws Exception {
      return VariableStore.getGlobalNamespaces(this.writableDb);
   }

   public int[] getLocalVariableNamespaces() throws Exception {
      return VariableStore.getLocalNamespaces(this.writableDb);
   }

   public int[] findSynevelUids(byte[] filter) throws Exception {
      return SynevelStore.findSynevelUidsByFilter(this.writableDb, filter);
   }
}
