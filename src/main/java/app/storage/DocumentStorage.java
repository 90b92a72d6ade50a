/*
 * Stores document files on disk, one subfolder per pool named "P" plus the pool id in hex, under a
 * docdata folder that lives either in the given base directory or on removable storage. Media
 * broadcasts and the option callbacks onEvent and dispatch update externalAvailable and
 * useExternal, and updateActiveDir then points docDir at the chosen folder, so every pool path
 * follows that switch. A document is opened with createRecord, which returns a RandomAccessFile
 * handle that upload writes into and release closes. The info record is serialized to I.dat, which
 * stays in the internal folder whatever the active location.
 */
package app.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;

import app.core2.HostWrapper;
import app.files.KeyFileFilter;
import app.files2.FileCopier;
import app.model3.NameTimestamp;
import app.store.EntryTable;
import app.store3.EventSink;
import app.storage2.ExternalStorage;
import app.storage2.FileCrypto;
import app.storage2.FileUtils;
import app.util.StringUtil;
import remote.RemoteSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DocumentStorage implements RemoteSession, EventSink {
	/**
	 * Constant returned unchanged by getStatus.
	 */
	private final int bufferSize = 524288;
	private final Context context;
	private File baseDir = null;
  private File internalDocDir = null;
  private File externalDocDir = null;
  private File externalBaseDir = null;
  /**
   * Active folder that every pool path is built from; it starts as the internal folder and
   * updateActiveDir reassigns it from useExternal.
   */
  private File docDir;
  private HostWrapper syncCallback;
  /**
   * Set by media broadcasts and by updateExternalDir; while useExternal is on and this is false,
   * checkExternalAvailable makes pool access throw.
   */
  private boolean externalAvailable = false;
  private boolean useExternal;
  /**
   * Fixed under the internal folder at construction, so saveRecord and currentRecord keep using
   * the same file after a switch to external storage.
   */
  private File infoFile;

  private BroadcastReceiver mediaReceiver;
  private Intent stickyIntent;

  public DocumentStorage(Context context, File dir, HostWrapper callback) throws Exception {
    super();
    if (!dir.exists()) {
      throw new FileNotFoundException(
          "Base directory missing: " + dir.getPath());
    }
    if (!dir.isDirectory()) {
      throw new FileNotFoundException(
          "Base directory not a directory: " + dir.getPath());
    }
    
    this.context = context;
    this.baseDir = dir;
    this.syncCallback = callback;
    this.docDir = new File(this.baseDir, "docdata");
    this.infoFile = new File(this.docDir, "I.dat");
	  // internalDocDir keeps this path even after docDir moves to the card, so copies back and
	  // disconnect can still reach it.
	  this.internalDocDir = this.docDir;
		
	  // Register for Intent broadcasts about external SD card.
      this.mediaReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		  	  String action = intent.getAction();
		      if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) || 
		    		 action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) ||
		    		 action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
		    		 action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)){
		    		 onMediaUnmounted();
		      } else if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)){
		          onMediaMounted();
		      }
		  }
	  };
	
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
	intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
	intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	intentFilter.addDataScheme("file");
	// Without a callback no receiver is registered; close still tries to unregister and swallows
	// the resulting exception.
	if (callback != null) {
		this.stickyIntent = context.registerReceiver(this.mediaReceiver, intentFilter);
	}
	
	// In case the folder does not exist yet, we need to create it
	// and fill it with the assets shipped with the APK.
	if (!this.docDir.exists()) {
		// Only a freshly created folder is filled from assets; an existing folder is left as it
		// is.
		this.docDir.mkdir();
		try {
			copyAssetsToDocDir();
		} catch (IllegalStateException e) {
			// A partly filled folder is removed so the next start copies the assets again.
			FileUtils.deleteRecursively(this.docDir);
			throw e;
		}
	} else if(this.docDir.isFile()){
		throw new IllegalStateException("Northwind documents location " + this.docDir.getAbsolutePath() + " is a file");
	}
  }

	  private void checkExternalAvailable() throws Exception{
		  if (this.useExternal && !this.externalAvailable) {
			  throw new Exception("DocumentStorage configured for use with external SDCard. No external SDCard is available.");
		  }
	  }
	  
	  private File findEntryFile(long remotePoolId, String remoteId) throws Exception{
		  File poolDir = getPoolDir(remotePoolId);
		  File entryFile = null;
		  // KeyFileFilter decides which names belong to remoteId; subfolders that pass it are
		  // skipped by the isFile check.
		  for(File oldFile: poolDir.listFiles(new KeyFileFilter(remoteId))) {
			  if (oldFile.exists() && oldFile.isFile()) {
				  // The last matching file wins.
				  entryFile = oldFile;
			  }
		  }
		  return entryFile;
	  }
	  
	  private static boolean isInsideDir(File dir, File file) throws IOException {
		  // The trailing separator stops sibling prefixes from matching: for dir /d/P1 the base is
		  // /d/P1/, so /d/P10/x is rejected, and a name with ../ is rejected once it is
		  // canonicalized.
		  String base = dir.getCanonicalPath() + File.separator;
		  return file.getCanonicalPath().startsWith(base);
	  }

	  private void onMediaUnmounted() {
		  this.externalAvailable = false;
	  }
	
	  /**
	   * Recomputing the external folder and then the active one lets pool access resume on the
	   * card once it is mounted again.
	   */
	  private void onMediaMounted() {
		  this.externalAvailable = true;
		  updateExternalDir();
		  updateActiveDir();
	  }
	  
	  /**
	   * Throws first when external storage is selected but missing. The folder is created on
	   * demand, so any lookup through here leaves an empty pool folder behind.
	   */
	  private File getPoolDir(long remotePoolId) throws Exception {
		  this.checkExternalAvailable();
		  String dirname = "P" + StringUtil.longToHex(remotePoolId);
		  File poolDir = new File(this.docDir, dirname);
		  if (!poolDir.exists()){
			  boolean ok = poolDir.mkdir();
			  if (!ok){ 
				  throw new IllegalStateException("Could not create dir: " + poolDir.getPath());
			  }
		  }
		  return poolDir;
	  }
	  
	  private void updateExternalDir() {
		  try {
			  // The card path is resolved only once; later calls just recheck that the resolved
			  // base folder still exists.
			  if (this.externalBaseDir == null) {
				  File androidfiles = ExternalStorage.getExternalFilesDirChecked(this.context);
				  String andpath = androidfiles.getAbsolutePath();
				  String platformPath = (new StringBuilder("Android")).append(File.separator).append("data").append(File.separator).toString();
				  // The app path is cut from its Android/data/ segment and placed under the
				  // removable root: /a/b/Android/data/pkg/files with root /r gives
				  // /r/Android/data/pkg/files. Without that segment indexOf gives -1, substring
				  // throws, and the catch marks the card unavailable.
				  int idx = andpath.indexOf(platformPath);
				  String mypart = andpath.substring(idx);
				  String exepath = ExternalStorage.findRemovableStoragePath(this.context);
				  // A null root means no removable storage, so the card is marked unavailable and
				  // nothing is created.
				  if (exepath == null) {
					  this.externalAvailable = false;
					  return;
				  }
				  if (!StringUtil.isBlank(exepath)) {
					  this.externalBaseDir = new File((new StringBuilder(String.valueOf(ExternalStorage.findRemovableStoragePath(context)))).append(File.separator).append(mypart).toString());
					  if (!this.externalBaseDir.exists()) {
						  this.externalBaseDir.mkdirs();
					  }
					  this.externalDocDir = new File(this.externalBaseDir, "docdata");
					  if (!this.externalDocDir.exists()){
						  this.externalDocDir.mkdir();
					  }
				  }
			  } 
			  // A blank root leaves externalBaseDir null, so this throws and the catch below
			  // clears externalAvailable.
			  this.externalAvailable = this.externalBaseDir.exists();
			  new StringBuilder("InternalSDCardDir: ").append(this.internalDocDir);
			  new StringBuilder("ExternalSDCardBaseDir: ").append(this.externalBaseDir);
			  new StringBuilder("ExternalSDCardDir: ").append(this.externalDocDir);
		  } catch (Exception e) {
			  this.externalAvailable = false;
		  }
	  }
	  
	  private void updateActiveDir() {
		  File activeDir = null;
		  if (this.useExternal) {
			  activeDir = this.externalDocDir;
		  } else {
			  activeDir = this.internalDocDir;
		  }
		  this.docDir = activeDir;
		  // Folder creation is skipped whenever no card is available, even when the internal
		  // folder is active.
		  if (!this.externalAvailable){
			  return;
		  }
		  if(!this.docDir.exists()){
			  this.docDir.mkdirs();
		  }
		  new StringBuilder("DocDir: ").append(this.docDir.getAbsolutePath());
		  if (this.infoFile != null){
			  new StringBuilder("InfoDir: ").append(this.infoFile.getAbsolutePath());
		  }
	  }
  

	public void close() {
		try {
			this.context.unregisterReceiver(this.mediaReceiver);
		} catch(Exception ex) {
			// Don't care. If the receiver could be unregistered or not is not important.
		}
  }

  public void copyAssetsToDocDir()
  {
	  AssetManager manager = this.context.getAssets();
	  try {
		  // Without docdata assets there is nothing to copy. Copy failures are printed and rethrown
		  // unchecked, so the constructor does not succeed with a partly filled folder.
		  String[] names = manager.list("docdata");
		  if (names == null || names.length == 0) {
			  return;
		  }
		  // Assets go into docDir, which during construction is still the internal folder.
		  FileUtils.copyAssets(manager, "docdata", this.docDir);
	  } catch (IOException e) {
		  e.printStackTrace();
		  throw new IllegalStateException("Could not copy assets to " + this.docDir.getAbsolutePath(), e);
	  }
  }
  
	@Override
  	public void disconnect() throws Exception {
    	// Deletes the active folder, plus the internal one when the card is in use, so both
    	// locations are cleared.
    	if (this.docDir.exists()) {
    		FileUtils.deleteRecursively(this.docDir);
    	}
        if (this.useExternal) {
          FileUtils.deleteRecursively(this.internalDocDir);
        }
  	}

    @Override
    public boolean renameEntry(long remotePoolId, String docId, String name) throws Exception {
        File source = this.findEntryFile(remotePoolId, docId);
        if (source == null) {
            return false;
        }
        String oldname = source.getName();
        // Keeps the text after the last dot: report.pdf renamed to memo becomes memo.pdf. With no
        // dot, lastIndexOf gives -1 and the whole old name becomes the extension, so abc turns
        // into memo.abc.
        String extension = oldname.substring(oldname.lastIndexOf('.') + 1);
        File dest = new File(source.getParentFile(), name + "." + extension);
        // A new name with path parts that leave the pool folder makes the rename return false
        // instead of moving the file.
        if (!isInsideDir(source.getParentFile(), dest)) {
            return false;
        }
        boolean ok = source.renameTo(dest);
        // On the card, files whose extension FileCopier marks as encryptable also get encrypted
        // output written to the same path plus .enc.
        if (ok && this.useExternal && FileCopier.hasEncryptableExtension(dest)) {
            File encoded = new File(dest.getAbsolutePath() + ".enc");
            FileCrypto.encryptFile(this.context, dest, encoded, true);
        }
        return ok;
    }

    @Override
  	public void upload(Object obj, long offset, byte[] in) throws Exception {
  		this.checkExternalAvailable();
		RandomAccessFile data = (RandomAccessFile) obj;
		// Seeking only when the pointer differs lets back-to-back chunks, such as 1000 bytes at
		// offset 0 and then at offset 1000, be written without a seek.
		if (data.getFilePointer() != offset) {
			data.seek(offset);
		}
		data.write(in);
  	}

    @Override
  	public NameTimestamp[] fetchAttachments(long remotePoolId) throws Exception {
  		File poolDir = getPoolDir(remotePoolId);
  		// The result has one slot per folder entry; slots for subfolders stay null, so callers
  		// must skip nulls.
  		File[] entries = poolDir.listFiles();
  		int count = entries.length;
  		NameTimestamp[] docs = new NameTimestamp[count];
    	for (int i=0; i < count; i++){
    		File entry = entries[i];
    		if (entry.isFile()) {
    			String fileName = entry.getName();
    			String remoteId = FileUtils.keyFromFileName(fileName);
    			long size = entry.length();
    			// The key comes from FileUtils.keyFromFileName, and the size is the file length in
    			// bytes.
    			NameTimestamp nidv = new NameTimestamp(remoteId, size);
    			docs[i] = nidv;
    		}
    	}
    	return docs;
  	}

    @Override
  	public void deleteRecord(long remotePoolId) throws Exception {
		// getPoolDir creates a missing folder first, so the existence check passes and the folder
		// ends up deleted either way.
		File poolDir = getPoolDir(remotePoolId);
        new StringBuilder("deleteDocumentPool: ").append(poolDir);
        if (poolDir.exists() && poolDir.isDirectory()) { // Sanity
			FileUtils.deleteRecursively(poolDir);
		}
  	}

	@Override
	public void saveRecord(EntryTable documentInfo) throws Exception {
        new StringBuilder("updateDocumentInfo ").append(documentInfo);
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// The whole record is serialized in memory first, then written in one call to I.dat in the
    	// internal folder.
    	documentInfo.write(new DataOutputStream(out));
    	FileUtils.writeBytes(this.infoFile, out.toByteArray());
	}

    @Override
    public String readValue(long remotePoolId, String remoteId) throws Exception {
        new StringBuilder("key: ").append(remoteId);
        File oldFile = this.findEntryFile(remotePoolId, remoteId);
        if (oldFile != null) {
            // Returns the canonical path of the last matching file, or null when the key has no
            // file.
            return oldFile.getCanonicalPath();
        }
        return null;
    }

    @Override
	public void writeValue(long remotePoolId, String remoteId) throws Exception {
		File poolDir = getPoolDir(remotePoolId);
        new StringBuilder("deleteDocumentEntry: ").append(poolDir);
		File[] oldFiles = poolDir.listFiles(new KeyFileFilter(remoteId));
		// Every file matching the key is deleted; a failed delete throws after the earlier matches
		// are already gone.
		for(File oldFile: oldFiles) {
			if (oldFile.exists() && oldFile.isFile()) {
				new StringBuilder("deleteDocumentEntry: ").append(oldFile.getAbsolutePath());
				if (!oldFile.delete())
					throw new IllegalStateException("Could not delete: " + oldFile.getCanonicalPath());
			}
		}
	}

    @Override
	public String getServerUrl() {
		// Reports the active folder, so the value changes when the storage location switches.
		return this.docDir.getAbsolutePath();
	}

    @Override
  	public Object createRecord(long remotePoolId, String remoteId, String op, boolean lowPriority, Long size) throws Exception {
  	    File poolDir = getPoolDir(remotePoolId);
  	    // The file name is the key, a dot, then op; for key 42 and op pdf the file is 42.pdf in
  	    // the pool folder.
  	    String filename = remoteId + "." + op;
  	    new StringBuilder("openDocumentUpdatable: key=").append(remoteId).append(" suffix=").append(op);
        File file = new File(poolDir, filename);
        // Rejects keys or ops that resolve outside the pool folder, such as ../x.
        if (!isInsideDir(poolDir, file)) {
        	throw new IllegalStateException("Invalid document name: " + filename);
        }
        if (file.exists()) {
        	if (file.isDirectory()) {
        		throw new IllegalStateException();
        	}
        } else {
        	// A lowPriority call only opens existing files read-only and never creates one;
        	// otherwise a missing file is created empty and opened read-write. The handle must be
        	// passed to release to be closed.
        	if (lowPriority) {
        		// no file here -> nothing to retrieve
        		return null;
        	}
        	file.createNewFile();
        }
        return new RandomAccessFile(file, lowPriority ? "r" : "rw");
  	}

    @Override
  	public long findId(long remotePoolId, String remoteId) throws Exception {
  		File entry = this.findEntryFile(remotePoolId, remoteId);
    	if (entry != null) {
    		// Gives the stored size in bytes, so an empty file and a missing one both yield 0.
    		return entry.length();
    	}
		return 0;
  	}
  
	@Override
	public EntryTable currentRecord() throws Exception  {
        new StringBuilder("getDocumentInfo extSDCardAvailable= ").append(this.externalAvailable);
		if (!this.infoFile.exists()) {
			return null;
		}
		byte[] data = FileUtils.readBytes(this.infoFile);
		// A missing file or a null read both give null instead of an empty record.
		if (data == null){
			return null;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream reader = new DataInputStream(in);
		return new EntryTable(reader);
	}
	
	@Override
	public void onEvent(int id, Object value){
        new StringBuilder("onPlatformOptionValueInitialized id=").append(id).append(" value:").append(value);
        // value must be a Boolean. This only records the choice and recomputes the folders; unlike
        // dispatch, it moves no files.
        boolean useSdCard = (Boolean) value;
        this.useExternal = useSdCard;
        this.updateExternalDir();
        this.updateActiveDir();
	}
	
	@Override
	public void dispatch(int id, Object value) throws Exception {
		// Moves the stored documents to match the new choice; useExternal is only set after the
		// copy succeeds.
		boolean useSDcard = (Boolean) value;
        Log.i("sdcardd", "(DocumentDataaccessFileIO)  onPlatformOptionValueChanged: " + useSDcard);
        try {
          this.updateExternalDir();
          if (useSDcard) {
        	  if (!this.externalAvailable) {
                throw new Exception("Cannot move documents to external SDCard. No external SDCard available!");
          	  }
              // The card folder is emptied first so that it ends up holding only the copied
              // internal files.
              FileUtils.deleteRecursively(this.externalDocDir);
              FileCopier.copyFiles(this.context, this.internalDocDir, this.externalDocDir, true);
              this.useExternal = true;
              // Makes sure the internal folder exists, since I.dat is always kept there.
              FileUtils.ensureDir(this.internalDocDir);
          } else {
              FileUtils.ensureDir(this.internalDocDir);
              // Files are copied back only when the card is present and its folder holds entries;
              // the card folder is deleted only after that copy succeeds.
              if (this.externalAvailable && FileUtils.countEntries(this.externalDocDir) != 0) {
                  // External exists....
                  FileCopier.copyFiles(this.context, this.externalDocDir, this.internalDocDir, false);
                  this.useExternal = false;
                  FileUtils.deleteRecursively(this.externalDocDir);
              } else {
                  // With nothing to copy back, the info record is dropped and the callback, if
                  // any, is told to refresh its state.
                  this.infoFile.delete();
                  if (this.syncCallback != null) {
                      this.syncCallback.refreshState();
                  }
                  this.useExternal = false;
              }
          }
        } catch (Exception e2) {
          try {
              // Cleanup undoes the half-done target: a partial card copy is deleted, or the
              // internal folder is recreated.
              if (useSDcard) {
            	  // Removing external
            	  FileUtils.deleteRecursively(this.externalDocDir);
              } else {
            	  FileUtils.ensureDir(this.internalDocDir);
          	  }
          } catch (Exception e) {
            // Problem deleting/creating
          }
          // Keep the previous storage location on failure
          this.useExternal = !((Boolean) value).booleanValue();
          throw e2;
        } finally {
          // Runs on success and failure alike, so docDir always matches the final useExternal
          // value.
          this.updateActiveDir();
        }
	}

    @Override
	public void release(Object ticket) throws Exception {
    	// With a missing card this throws after the ticket is closed. A null ticket is allowed.
    	RandomAccessFile obj = (RandomAccessFile) ticket;
		if (obj != null){
			obj.close();
		}
    	this.checkExternalAvailable();
	}
	
	@Override
	public int getStatus() {
		// Returns the constant bufferSize rather than anything read from storage.
		return this.bufferSize;
	}
}
