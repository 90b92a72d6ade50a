/*
 * Stores document files on disk under a docdata directory, with one subfolder per pool id and an
 * info record serialized to I.dat. The documents can live either in internal app storage or on
 * removable storage. A media broadcast receiver and the option callbacks onEvent and dispatch keep
 * externalSdAvailable and externalSdEnabled current, and updateDocDir repoints docDir from them.
 * Pool lookups go through getPoolDir, which refuses to work when the external option is on but no
 * card is available. Files are handed out as RandomAccessFile handles by createRecord, written by
 * upload and closed by release.
 */
package app.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.core2.HostWrapper;
import app.core2.PropertyStore;
import app.files.KeyFileFilter;
import app.files2.FileCopier;
import app.model3.NameTimestamp;
import app.storage2.ExternalStorage;
import app.storage2.FileCrypto;
import app.storage2.FileUtils;
import app.store.EntryTable;
import app.store3.EventSink;
import app.util.DataUtils;
import app.util.StringUtil;
import remote.RemoteSession;

public class DocumentFileStorage implements RemoteSession, EventSink {
   private final Context context;
   private final int chunkSize = 524288;
   private BroadcastReceiver mediaReceiver;
   private HostWrapper options;
   private File infoFile;
   private File baseDir = null;
   private File internalDir = null;
   private File externalDir = null;
   private File externalBaseDir = null;
   /**
    * This is the current root for pool folders. It starts as internalDir, and updateDocDir
    * switches it between internalDir and externalDir.
    */
   private File docDir;
   /**
    * Whether documents should live on removable storage; it is false until onEvent or dispatch
    * sets it.
    */
   private boolean externalSdEnabled;
   /**
    * Whether removable storage is usable right now; the media receiver and updateExternalPaths
    * keep it updated.
    */
   private boolean externalSdAvailable = false;
   private Intent stickyIntent;

   public DocumentFileStorage(Context context, File baseDir, HostWrapper options) throws Exception {
      this.externalSdAvailable = false;
      // The base directory must already exist and be a directory; otherwise FileNotFoundException
      // is thrown before any field is set.
      if (!baseDir.exists()) {
         throw new FileNotFoundException("Base directory missing: " + baseDir.getPath());
      } else if (!baseDir.isDirectory()) {
         throw new FileNotFoundException("Base directory not a directory: " + baseDir.getPath());
      } else {
         this.context = context;
         this.baseDir = baseDir;
         this.options = options;
         this.docDir = new File(this.baseDir, "docdata");
         this.infoFile = new File(this.docDir, "I.dat");
         this.internalDir = this.docDir;
         // Tracks whether removable storage is mounted.
         this.mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
               String action = intent.getAction();
               // Removal, unmount, bad removal and eject all mark the card unavailable. A mount
               // marks it available and recomputes the paths and docDir.
               if (!action.equalsIgnoreCase("android.intent.action.MEDIA_REMOVED") && !action.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED") && !action.equalsIgnoreCase("android.intent.action.MEDIA_BAD_REMOVAL") && !action.equalsIgnoreCase("android.intent.action.MEDIA_EJECT")) {
                  if (action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {
                     DocumentFileStorage.this.onSdCardMounted();
                  }
               } else {
                  DocumentFileStorage.this.onSdCardUnmounted();
               }

            }
         };
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.intent.action.MEDIA_REMOVED");
         filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
         filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
         filter.addAction("android.intent.action.MEDIA_EJECT");
         filter.addAction("android.intent.action.MEDIA_MOUNTED");
         // Media broadcasts carry file: URIs, so without this data scheme the filter would match
         // none of them.
         filter.addDataScheme("file");
         // The receiver is registered only when options are given; unregisterMediaReceiver copes
         // with the case where it never was.
         if (options != null) {
            this.stickyIntent = context.registerReceiver(this.mediaReceiver, filter);
         }

         // Default documents are copied from the assets only when docdata is first created, so
         // existing documents are not overwritten here.
         if (!this.docDir.exists()) {
            this.docDir.mkdir();
            this.copyDefaultDocs();
         } else if (this.docDir.isFile()) {
            throw new IllegalStateException("Contoso documents location " + this.docDir.getAbsolutePath() + " is a file");
         }

      }
   }

   /**
    * Precondition for pool access: this fails only when the external option is on and no card is
    * currently available.
    */
   private void checkSdCardAvailable() throws Exception {
      if (this.externalSdEnabled && !this.externalSdAvailable) {
         throw new Exception("DocumentStorage configured for use with external SDCard. No external SDCard is available.");
      }
   }

   /**
    * Scans every file the key filter accepts and keeps the last regular file in listing order;
    * returns null when none match.
    */
   private File findEntryFile(long poolId, String key) throws Exception {
      File found = null;

      for (File candidate : this.getPoolDir(poolId).listFiles(new KeyFileFilter(key))) {
         if (candidate.exists() && candidate.isFile()) {
            found = candidate;
         }
      }

      return found;
   }

   private void onSdCardUnmounted() {
      this.externalSdAvailable = false;
   }

   private void onSdCardMounted() {
      this.externalSdAvailable = true;
      this.updateExternalPaths();
      this.updateDocDir();
   }

   /**
    * Names the folder "P" followed by the hex form of the pool id and creates it on demand under
    * the current docDir. The same id therefore maps to a different folder after docDir switches.
    */
   private File getPoolDir(long poolId) throws Exception {
      this.checkSdCardAvailable();
      String dirName = "P" + StringUtil.longToHex(poolId);
      File poolDir = new File(this.docDir, dirName);
      if (!poolDir.exists() && !poolDir.mkdir()) {
         throw new IllegalStateException("Could not create dir: " + poolDir.getPath());
      } else {
         return poolDir;
      }
   }

   /**
    * Mirrors the app's external files path onto the removable storage and creates its document folder.
    */
   private void updateExternalPaths() {
      try {
         // The paths are computed only once; later calls just recheck whether the stored base
         // directory still exists.
         if (this.externalBaseDir == null) {
            String absolutePath = ExternalStorage.getExternalFilesDirChecked(this.context).getAbsolutePath();
            String separator = File.separator;
            // Keeps the part of the path from Android/data/ onwards and appends it to the
            // removable storage root, so the card mirrors the internal layout. If that segment is
            // missing, substring(-1) throws and the catch marks the card unavailable.
            String relativePath = absolutePath.substring(absolutePath.indexOf("Android" + separator + "data" + separator));
            String removablePath = ExternalStorage.findRemovableStoragePath(this.context);
            // A null removable path means there is no card, so availability is cleared and the
            // paths stay unset.
            if (removablePath == null) {
               this.externalSdAvailable = false;
               return;
            }

            if (!StringUtil.isBlank(removablePath)) {
               this.externalBaseDir = new File(ExternalStorage.findRemovableStoragePath(this.context) + separator + relativePath);
               if (!this.externalBaseDir.exists()) {
                  this.externalBaseDir.mkdirs();
               }

               this.externalDir = new File(this.externalBaseDir, "docdata");
               if (!this.externalDir.exists()) {
                  this.externalDir.mkdir();
               }
            }
         }

         this.externalSdAvailable = this.externalBaseDir.exists();
         new StringBuilder().append("InternalSDCardDir: ").append(this.internalDir);
         new StringBuilder().append("ExternalSDCardBaseDir: ").append(this.externalBaseDir);
         new StringBuilder().append("ExternalSDCardDir: ").append(this.externalDir);
      } catch (Exception exception) {
         // Any failure while resolving the paths leaves the card marked unavailable.
         this.externalSdAvailable = false;
      }

   }

   private void updateDocDir() {
      // docDir changes only while a card is available; otherwise it keeps its previous value.
      if (this.externalSdAvailable) {
         this.docDir = this.externalSdEnabled ? this.externalDir : this.internalDir;
         if (!this.docDir.exists()) {
            this.docDir.mkdirs();
         }

         new StringBuilder().append("DocDir: ").append(this.docDir.getAbsolutePath());
         if (this.infoFile != null) {
            new StringBuilder().append("InfoDir: ").append(this.infoFile.getAbsolutePath());
         }

      }
   }

   public void unregisterMediaReceiver() {
      try {
         // unregisterReceiver throws when the receiver was never registered, which happens when
         // options was null; that exception is swallowed.
         this.context.unregisterReceiver(this.mediaReceiver);
      } catch (Exception ignored) {
      }

   }

   public void copyDefaultDocs() {
      AssetManager assets = this.context.getAssets();

      try {
         FileUtils.copyAssets(assets, "docdata", this.docDir);
      } catch (IOException exception) {
         exception.printStackTrace();
      }

   }

   @Override
   public void disconnect() throws Exception {
      // Deletes the current document root. When the external option is on, docDir is the card
      // folder, so the internal folder is also removed separately.
      if (this.docDir.exists()) {
         FileUtils.deleteRecursively(this.docDir);
      }

      if (this.externalSdEnabled) {
         FileUtils.deleteRecursively(this.internalDir);
      }

   }

   @Override
   public boolean renameEntry(long poolId, String key, String newKey) throws Exception {
      File file = this.findEntryFile(poolId, key);
      if (file == null) {
         return false;
      } else {
         String fileName = file.getName();
         // Character 46 is '.', so the extension is the text after the last dot. For example,
         // "scan.v2.pdf" with newKey "x" becomes "x.pdf". A name without a dot keeps its whole
         // name as the extension, so "notes" becomes "x.notes".
         String extension = fileName.substring(fileName.lastIndexOf(46) + 1);
         File renamed = new File(file.getParentFile(), newKey + "." + extension);
         boolean success = file.renameTo(renamed);
         // When the option is on and the extension qualifies, an encrypted copy is written next to
         // the renamed file with an extra ".enc" suffix.
         if (success && this.externalSdEnabled && FileCopier.hasEncryptableExtension(renamed)) {
            File encrypted = new File(renamed.getAbsolutePath() + ".enc");
            FileCrypto.encryptFile(this.context, renamed, encrypted, true);
         }

         return success;
      }
   }

   @Override
   public void upload(Object handle, long offset, byte[] data) throws Exception {
      this.checkSdCardAvailable();
      RandomAccessFile file = (RandomAccessFile)handle;
      // Seeks only when the handle is not already at offset, so back-to-back sequential writes
      // skip the seek.
      if (file.getFilePointer() != offset) {
         file.seek(offset);
      }

      file.write(data);
   }

   @Override
   public NameTimestamp[] fetchAttachments(long poolId) throws Exception {
      // The result has one slot per directory entry, and slots for anything that is not a regular
      // file stay null. Each filled slot pairs the key taken from the file name with the file
      // length.
      File[] files = this.getPoolDir(poolId).listFiles();
      int length = files.length;
      NameTimestamp[] entries = new NameTimestamp[length];

      for (int index = 0; index < length; index++) {
         File file = files[index];
         if (file.isFile()) {
            String fileName = file.getName();
            entries[index] = new NameTimestamp(FileUtils.keyFromFileName(fileName), file.length());
         }
      }

      return entries;
   }

   @Override
   public void deleteRecord(long poolId) throws Exception {
      File poolDir = this.getPoolDir(poolId);
      new StringBuilder().append("deleteDocumentPool: ").append(poolDir);
      if (poolDir.exists() && poolDir.isDirectory()) {
         FileUtils.deleteRecursively(poolDir);
      }

   }

   @Override
   public void saveRecord(EntryTable info) throws Exception {
      new StringBuilder().append("updateDocumentInfo ").append(info);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      info.write(new DataOutputStream(stream));
      FileUtils.writeBytes(this.infoFile, stream.toByteArray());
   }

   @Override
   public String readValue(long poolId, String key) throws Exception {
      new StringBuilder().append("key: ").append(key);

      // Returns the canonical path of the matching file, not its contents, or null when no file
      // matches the key.
      File file = this.findEntryFile(poolId, key);
      if (file != null) {
         String path = file.getCanonicalPath();
         System.out.println(path);
         return path;
      }
      return null;
   }

   @Override
   public void writeValue(long poolId, String key) throws Exception {
      File poolDir = this.getPoolDir(poolId);
      new StringBuilder().append("deleteDocumentEntry: ").append(poolDir);

      // Deletes every regular file the key filter accepts and fails on the first one that cannot
      // be deleted. Having no match is not an error.
      for (File file : poolDir.listFiles(new KeyFileFilter(key))) {
         if (file.exists() && file.isFile()) {
            new StringBuilder().append("deleteDocumentEntry: ").append(file.getAbsolutePath());
            if (!file.delete()) {
               throw new IllegalStateException("Could not delete: " + file.getCanonicalPath());
            }
         }
      }

   }

   @Override
   public String getServerUrl() {
      try {
         // Reports the current document root, falling back to the absolute path when canonical
         // resolution fails.
         return this.docDir.getCanonicalPath();
      } catch (Exception exception) {
         return this.docDir.getAbsolutePath();
      }
   }

   /**
    * Opens the document file; a missing file yields null when read-only and is created otherwise.
    */
   @Override
   public Object createRecord(long poolId, String key, String suffix, boolean readOnly, Long lengthHint) throws Exception {
      File poolDir = this.getPoolDir(poolId);
      String fileName = key + "." + suffix;
      new StringBuilder().append("openDocumentUpdatable: key=").append(key).append(" suffix=").append(suffix);
      File file = new File(poolDir, fileName);
      // An existing directory with the file's name is rejected, and a missing file is created only
      // for writable opens. For example, key "a" with suffix "pdf" opens a.pdf in the pool folder.
      if (file.exists()) {
         if (file.isDirectory()) {
            throw new IllegalStateException();
         }
      } else {
         if (readOnly) {
            return null;
         }

         file.createNewFile();
      }

      return new RandomAccessFile(file, readOnly ? "r" : "rw");
   }

   @Override
   public long findId(long poolId, String key) throws Exception {
      // Returns the matching file's length in bytes. The result is 0 both when no file matches and
      // when the file is empty.
      File file = this.findEntryFile(poolId, key);
      long length;
      if (file != null) {
         length = file.length();
      } else {
         length = 0L;
      }

      return length;
   }

   @Override
   public EntryTable currentRecord() throws Exception {
      new StringBuilder().append("getDocumentInfo extSDCardAvailable= ").append(this.externalSdAvailable);
      // A missing info file, a null read and empty content all yield null instead of an exception.
      if (this.infoFile.exists()) {
         byte[] data = FileUtils.readBytes(this.infoFile);
         if (data == null || DataUtils.isEmptyBytes(data)) {
            return null;
         } else {
            return new EntryTable(new DataInputStream(new ByteArrayInputStream(data)));
         }
      } else {
         return null;
      }
   }

   @Override
   public void onEvent(int id, Object value) {
      new StringBuilder().append("onPlatformOptionValueInitialized id=").append(id).append(" value:").append(value);
      // value must be a non-null Boolean, or the unboxing cast throws. The setting is persisted
      // only after the paths and docDir follow the new value.
      this.externalSdEnabled = (Boolean)value;
      this.updateExternalPaths();
      this.updateDocDir();
      PropertyStore.writeSetting("prop.DocumentStorageExtSD", String.valueOf(this.externalSdEnabled));
   }

   /**
    * Moves the documents between internal storage and the external SD card when the option changes.
    */
   @Override
   public void dispatch(int id, Object value) throws Exception {
      // value must be a non-null Boolean here as well.
      boolean enabled = (Boolean)value;
      Log.i("sdcardd", "(DocumentDataaccessFileIO)  onPlatformOptionValueChanged: " + enabled);
      try {
         try {
            this.updateExternalPaths();
            if (enabled) {
               if (!this.externalSdAvailable) {
                  throw new Exception("Cannot move documents to external SDCard. No external SDCard available!");
               }

               // To enable, the card folder is emptied, the internal files are copied onto it, and
               // the internal folder is cleared. I.dat is read before the clear and written back
               // afterwards, so the info record stays in internal storage.
               FileUtils.deleteRecursively(this.externalDir);
               FileCopier.copyFiles(this.context, this.internalDir, this.externalDir, true);
               this.externalSdEnabled = true;
               byte[] infoData = this.infoFile.exists() ? FileUtils.readBytes(this.infoFile) : null;
               FileUtils.clearDirectory(this.internalDir);
               if (infoData != null) {
                  FileUtils.writeBytes(this.infoFile, infoData);
               }
            } else {
               // To disable, the internal folder is cleared first; the card contents are then
               // copied back if there are any, and the card folder is removed.
               FileUtils.clearDirectory(this.internalDir);
               if (this.externalSdAvailable && FileUtils.countEntries(this.externalDir) != 0) {
                  FileCopier.copyFiles(this.context, this.externalDir, this.internalDir, false);
                  this.externalSdEnabled = false;
                  FileUtils.deleteRecursively(this.externalDir);
               } else {
                  // With no card or an empty card folder there is nothing to restore. The info
                  // file is dropped, infoFile is reset to internalDir/I.dat, the host state is
                  // refreshed and the setting is saved before returning early.
                  this.infoFile.delete();
                  this.infoFile = new File(this.internalDir, "I.dat");
                  this.options.refreshState();
                  this.externalSdEnabled = false;
                  PropertyStore.writeSetting("prop.DocumentStorageExtSD", String.valueOf(enabled));
                  return;
               }
            }

            PropertyStore.writeSetting("prop.DocumentStorageExtSD", String.valueOf(enabled));
         } catch (Exception exception) {
            // On failure, the partly written target folder is cleaned up, the flag is set to the
            // opposite of the requested value, and the original exception is rethrown.
            try {
               if (enabled) {
                  FileUtils.deleteRecursively(this.externalDir);
               } else {
                  FileUtils.clearDirectory(this.internalDir);
               }
            } catch (Exception ignored) {
            }

            this.externalSdEnabled = !(Boolean)value;
            throw exception;
         }
      } finally {
         // Runs on every exit, including the early return and exceptions, so docDir follows the
         // final flag whenever a card is available.
         this.updateDocDir();
      }

   }

   @Override
   public void release(Object handle) throws Exception {
      // A null handle is tolerated, but with the option on and no card mounted this throws after
      // closing.
      RandomAccessFile file = (RandomAccessFile)handle;
      if (file != null) {
         file.close();
      }
      this.checkSdCardAvailable();

   }

   @Override
   public int getStatus() {
      // Returns the same constant as the chunkSize field.
      return 524288;
   }
}
