/*
 * Stores documents as files under a "docdata" directory: each pool gets a subdirectory named "P"
 * plus the hex form of its ID, and an I.dat info file holds one serialized EntryTable. Entries are
 * looked up by key with KeyFileFilter. createRecord opens them as RandomAccessFile handles, upload
 * writes through a handle, and release closes it. A media broadcast receiver and the option
 * callbacks onEvent and dispatch keep externalAvailable and useExternal current and point docDir
 * at the internal or the external directory; dispatch also moves the stored files between the two.
 * Pool-directory operations, upload and release call checkExternalAvailable, so they throw while
 * external storage is selected but missing.
 */
package app.masterdata.db;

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
import app.store.EntryTable;
import app.store3.EventSink;
import app.storage2.ExternalStorage;
import app.storage2.FileCrypto;
import app.storage2.FileUtils;
import app.util.DataUtils;
import app.util.StringUtil;
import remote.RemoteSession;

/**
 * A filesystem implementation of a document server.
 */
public class DocumentFileStorage implements RemoteSession, EventSink {

	private final Context context;

	/**
	 * 512 * 1024 = 524,288 bytes; getStatus reports this value.
	 */
	private final int BUFFER_SIZE = 512 * 1024;

	private File baseDir = null;

	private File docDir;

	private File infoFile;

	private File internalDir = null;

	/**
	 * Stays null until resolveExternalDirs finds a removable storage path; the same holds for
	 * externalBaseDir.
	 */
	private File externalDir = null;

	private File externalBaseDir = null;

	private HostWrapper callback;

	private boolean externalAvailable = false;

	private BroadcastReceiver mediaReceiver;

	private Intent stickyIntent;

	/**
	 * Set by onEvent and dispatch; while true and externalAvailable is false,
	 * checkExternalAvailable throws.
	 */
	private boolean useExternal;

	/**
	 * dataDir must already exist and be a directory; otherwise FileNotFoundException is thrown
	 * before any field is set.
	 */
	public DocumentFileStorage(final Context context, File dataDir, HostWrapper aCallback) throws Exception {
		if (!dataDir.exists()) {
			throw new FileNotFoundException("Base directory missing: " + dataDir.getPath());
		}

		if (!dataDir.isDirectory()) {
			throw new FileNotFoundException("Base directory not a directory: " + dataDir.getPath());
		}

		this.context = context;
		this.baseDir = dataDir;
		this.callback = aCallback;

		docDir = new File(baseDir, "docdata");
		infoFile = new File(docDir, "I.dat");
		this.internalDir = docDir;

		// Removal, unmount, bad removal and eject mark external storage unavailable; a mount
		// re-resolves the external directories and re-points docDir.
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
						|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
						|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
						|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {

					onMediaUnavailable();

				} else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {

					onMediaMounted();
				}
			}
		};

		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);

		// Media intents carry a file URI, and an IntentFilter without a data scheme matches only
		// intents that have no data, so without this line the receiver would never fire.
		filter.addDataScheme("file");

		// With a null callback the receiver is never registered; registerReceiver returns the
		// current matching sticky intent, or null.
		if (aCallback != null) {
			stickyIntent = context.registerReceiver(mediaReceiver, filter);
		}

		// Bundled assets are copied only when docdata is first created; an existing directory is
		// left as it is.
		if (!docDir.exists()) {
			docDir.mkdir();
			copyDefaultDocData();
		} else {
			if (docDir.isFile()) {
				throw new IllegalStateException(
						"Exampleapp documents location " + docDir.getAbsolutePath() + " is a file");
			}
		}
	}

	private void checkExternalAvailable() throws Exception {
		if (this.useExternal && !this.externalAvailable) {
			throw new Exception(
					"DocumentStorage configured for use with external SDCard. No external SDCard is available.");
		}
	}

	/**
	 * When several files match the key, the last one in the listing wins; returns null when none
	 * match.
	 */
	private File findEntryFile(long dataDirID, String idx) throws Exception {
		File dataDir = poolDir(dataDirID);
		File[] files = dataDir.listFiles(new KeyFileFilter(idx));

		File entryFile = null;
		for (File file : files) {
			if (file.exists() && file.isFile()) {
				entryFile = file;
			}

		}
		return entryFile;
	}

	private void onMediaUnavailable() {
		this.externalAvailable = false;

	}

	private void onMediaMounted() {
		this.externalAvailable = true;
		resolveExternalDirs();
		updateDocDir();
	}

	/**
	 * The directory is created on demand, so asking for an unknown pool yields a new empty
	 * directory rather than an error.
	 */
	private File poolDir(long poolID) throws Exception {
		checkExternalAvailable();

		String poolDirKey = "P" + StringUtil.longToHex(poolID);
		File poolDir = new File(docDir, poolDirKey);

		if (!poolDir.exists()) {
			if (!poolDir.mkdir()) {
				throw new IllegalStateException("Could not create dir: " + poolDir.getPath());
			}
		}

		return poolDir;
	}

	/**
	 * Runs its full resolution only while externalBaseDir is null; later calls just refresh
	 * externalAvailable from the directory's existence, and any exception marks external storage
	 * unavailable.
	 */
	private void resolveExternalDirs() {
		try {
			if (this.externalBaseDir == null) {

				String appDataDir = ExternalStorage.getExternalFilesDirChecked(this.context).getAbsolutePath();
				// Keeps the part starting at "Android/data/", e.g.
				// "/storage/emulated/0/Android/data/pkg/files" becomes "Android/data/pkg/files",
				// which is then placed under the removable storage root.
				String relativePathToAppData = appDataDir
						.substring(appDataDir.indexOf("Android" + File.separator + "data" + File.separator));

				String sdcardPath = ExternalStorage.findRemovableStoragePath(this.context);
				if (sdcardPath == null) {
					externalAvailable = false;
					return;
				}

				// A blank path leaves externalBaseDir null, so the existence check below throws
				// into the catch and external storage is marked unavailable.
				if (!StringUtil.isBlank(sdcardPath)) {
					this.externalBaseDir = new File(
							ExternalStorage.findRemovableStoragePath(context) + File.separator + relativePathToAppData);
					if (!this.externalBaseDir.exists()) {
						this.externalBaseDir.mkdirs();
					}

					this.externalDir = new File(this.externalBaseDir, "docdata");
					if (!externalDir.exists()) {
						externalDir.mkdir();
					}
				}
			}

			this.externalAvailable = this.externalBaseDir.exists();

			new StringBuilder()
				.append("InternalSDCardDir: ")
				.append(this.internalDir);

			new StringBuilder()
				.append("ExternalSDCardBaseDir: ")
				.append(this.externalBaseDir);

			new StringBuilder()
				.append("ExternalSDCardDir: ")
				.append(this.externalDir);

		} catch (Exception e) {
			this.externalAvailable = false;
		}


	}

	/**
	 * While external storage is selected but unavailable docDir is left as it was; otherwise
	 * useExternal chooses between the two directories.
	 */
	private void updateDocDir() {
		if (this.useExternal && !this.externalAvailable) {
			return;
		}

		this.docDir = this.useExternal ? this.externalDir : this.internalDir;

		if (!this.docDir.exists()) {
			this.docDir.mkdirs();
		}

		new StringBuilder()
		.append("DocDir: ")
		.append(this.docDir.getAbsolutePath());

		// infoFile stays at the path set in the constructor; switching docDir does not move it.
		if (this.infoFile != null) {
			new StringBuilder()
			.append("InfoDir: ")
			.append(this.infoFile.getAbsolutePath());
		}
	}

	/**
	 * Unregistering a receiver that was never registered (a null callback at construction) throws,
	 * and that exception is swallowed here.
	 */
	public void unregisterMediaReceiver() {
		try {
			this.context.unregisterReceiver(this.mediaReceiver);
		} catch (Exception e) {
			// ignored
		}

	}

	/**
	 * An IOException is only printed, so a failed copy can leave docDir partly filled.
	 */
	public void copyDefaultDocData() {
		AssetManager am = context.getAssets();
		try {
			FileUtils.copyAssets(am, "docdata", this.docDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disconnect() throws Exception {
		// When external storage is in use, the internal directory is cleared as well, since it
		// still holds I.dat.
		if (this.docDir.exists()) {
			FileUtils.clearDirectory(this.docDir);
		}

		if (this.useExternal) {
			FileUtils.clearDirectory(this.internalDir);
		}
	}

	@Override
	public boolean renameEntry(long dataDirID, String oldInternalKey, String newInternalKey) throws Exception {
		File entryFile = findEntryFile(dataDirID, oldInternalKey);
		if (entryFile == null) {
			return false;
		}

		String fileName = entryFile.getName();
		// The extension is everything after the last dot: "abc.pdf" renamed to "xyz" becomes
		// "xyz.pdf"; with no dot lastIndexOf gives -1, so "abc" becomes "xyz.abc".
		int extStart = fileName.lastIndexOf('.');
		String extension = fileName.substring(extStart + 1);

		File newFile = new File(entryFile.getParentFile(), newInternalKey + "." + extension);
		boolean renameSuccessful = entryFile.renameTo(newFile);

		// On external storage a renamed file with an encryptable extension also gets an encrypted
		// copy at its path plus ".enc".
		if (renameSuccessful && this.useExternal && FileCopier.hasEncryptableExtension(newFile)) {
			File encryptedFile = new File(newFile.getAbsolutePath() + ".enc");
			FileCrypto.encryptFile(context, newFile, encryptedFile, true);
		}

		return renameSuccessful;
	}

	@Override
	public void upload(Object handle, long offset, byte[] data) throws Exception {
		checkExternalAvailable();

		RandomAccessFile fileHandle = ((RandomAccessFile) handle);
		// Seeks only when the pointer differs, so chunks written in order simply append.
		if (fileHandle.getFilePointer() != offset) {
			fileHandle.seek(offset);
		}
		fileHandle.write(data);
	}

	@Override
	public NameTimestamp[] fetchAttachments(long poolID) throws Exception {
		File poolDir = poolDir(poolID);

		File[] files = poolDir.listFiles();
		// The array has one slot per directory entry; slots for entries that are not files stay
		// null.
		NameTimestamp[] info = new NameTimestamp[files.length];

		for (int i = 0; i < info.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				String fileName = file.getName();
				info[i] = new NameTimestamp(FileUtils.keyFromFileName(fileName), file.length());
			}
		}
		return info;
	}

	@Override
	public void deleteRecord(long poolID) throws Exception {

		File poolDir = poolDir(poolID);

		new StringBuilder()
			.append("deleteDocumentPool: ")
			.append(poolDir);

		if (poolDir.exists() && poolDir.isDirectory()) {
			FileUtils.deleteRecursively(poolDir);
		}

	}

	@Override
	public void saveRecord(EntryTable header) throws Exception {
		new StringBuilder()
			.append("updateDocumentInfo ")
			.append(header);

		ByteArrayOutputStream infoBaos = new ByteArrayOutputStream();

		// The whole header is serialized into memory first and then handed to FileUtils.writeBytes
		// in one call.
		header.write(new DataOutputStream(infoBaos));

		FileUtils.writeBytes(infoFile, infoBaos.toByteArray());
	}

	@Override
	public String readValue(long poolID, String field) throws Exception {

		new StringBuilder()
			.append("key: ")
			.append(field);

		File entry = findEntryFile(poolID, field);

		if (entry != null) {

			// Returns the canonical path of the matched file, or null when no file has that key.
			String path = entry.getCanonicalPath();
			System.out.println(path);
			return path;
		}

		return null;
	}

	@Override
	public void writeValue(long poolID, String field) throws Exception {

		File poolDir = poolDir(poolID);

		new StringBuilder()
			.append("deleteDocumentEntry: ")
			.append(poolDir);

		// Every file matching the key is deleted; the first failed delete throws and leaves
		// earlier deletions in place.
		for (File file : poolDir.listFiles(new KeyFileFilter(field))) {
			if (file.exists() && file.isFile()) {
				new StringBuilder()
					.append("deleteDocumentEntry: ")
					.append(file.getAbsolutePath());

				if (!file.delete()) {
					throw new IllegalStateException("Could not delete: " + file.getCanonicalPath());
				}
			}
		}
	}

	@Override
	public String getServerUrl() {
		try {
			return docDir.getCanonicalPath();
		} catch (Exception e) {
			return docDir.getAbsolutePath();
		}
	}

	@Override
	public Object createRecord(long poolID, String prefix, String suffix, boolean readonly, Long expectedSize)
			throws Exception {

		File poolDir = poolDir(poolID);

		// Prefix "report" with suffix "pdf" gives the file name "report.pdf".
		String key = prefix + "." + suffix;

		new StringBuilder()
			.append("openDocumentUpdatable: key=")
			.append(prefix)
			.append(" suffix=")
			.append(suffix);

		File entry = new File(poolDir, key);
		if (entry.exists()) {
			if (entry.isDirectory()) {
				throw new IllegalStateException();
			}
		} else {
			// A missing file opened read-only yields null; in write mode an empty file is created
			// first.
			if (readonly) {
				return null;
			}
			entry.createNewFile();
		}

		return new RandomAccessFile(entry, readonly ? "r" : "rw");
	}

	@Override
	public long findId(long poolID, String field) throws Exception {
		// The result is the file length in bytes, so a missing entry and an empty file both give
		// 0.
		long length = 0;

		File entry = findEntryFile(poolID, field);

		if (entry != null) {
			length = entry.length();
		}

		return length;
	}

	@Override
	public EntryTable currentRecord() throws Exception {
		new StringBuilder()
			.append("getDocumentInfo extSDCardAvailable= ")
			.append(this.externalAvailable);

		if (!infoFile.exists()) {
			return null;
		}

		byte infoBytes[] = FileUtils.readBytes(infoFile);
		// Returns null when I.dat is missing, unreadable as bytes or all zero; otherwise an
		// EntryTable is parsed from it.
		return infoBytes == null || DataUtils.isEmptyBytes(infoBytes) ? null
				: new EntryTable(new DataInputStream(new ByteArrayInputStream(infoBytes)));
	}

	@Override
	public void onEvent(int optionId, Object value) {

		new StringBuilder()
			.append("onPlatformOptionValueInitialized id=")
			.append(optionId)
			.append(" value:")
			.append(value);

		// Unlike dispatch, this applies the option without moving any files and then persists it;
		// a null value fails on unboxing.
		this.useExternal = (Boolean) value;

		resolveExternalDirs();

		updateDocDir();

		PropertyStore.writeSetting("prop.DocumentStorageExtSD", String.valueOf(this.useExternal));

	}

	@Override
	public void dispatch(int optionId, Object value) throws Exception {
		boolean useExternal = (Boolean) value;

		Log.i("sdcardd", "(DocumentDataaccessFileIO)  onPlatformOptionValueChanged: " + useExternal);

		boolean copied = false;
		try {
			resolveExternalDirs();

			if (useExternal) {
				if (!this.externalAvailable) {
					throw new Exception("Cannot move documents to external SDCard. No external SDCard available!");
				}

				// The external target is cleared before the copy. I.dat is read into memory before
				// the internal directory is cleared and then written back, because infoFile stays
				// in the internal directory.
				FileUtils.clearDirectory(this.externalDir);
				FileCopier.copyFiles(this.context, this.internalDir, this.externalDir, true);
				this.useExternal = true;
				copied = true;
				byte[] infoData = this.infoFile.exists() ? FileUtils.readBytes(this.infoFile) : null;
				FileUtils.clearDirectory(internalDir);
				if (infoData != null) {
					FileUtils.writeBytes(this.infoFile, infoData);
				}

			} else {
				// The internal directory is cleared before the copy back, so it holds only what
				// comes from external storage.
				FileUtils.clearDirectory(this.internalDir);

				// Files are copied back only when external storage is present and non-empty.
				// Otherwise I.dat is deleted, infoFile is reset to the internal directory, the
				// callback refreshes its state and false is persisted.
				if (this.externalAvailable && FileUtils.countEntries(this.externalDir) != 0) {
					FileCopier.copyFiles(this.context, this.externalDir, this.internalDir, false);
					this.useExternal = false;
					copied = true;
					FileUtils.clearDirectory(this.externalDir);

				} else {
					this.infoFile.delete();
					this.infoFile = new File(this.internalDir, "I.dat");
					this.callback.refreshState();
					this.useExternal = false;
					PropertyStore.writeSetting("prop.DocumentStorageExtSD", String.valueOf(useExternal));
					return;
				}

			}
			PropertyStore.writeSetting("prop.DocumentStorageExtSD", String.valueOf(useExternal));
		} catch (Exception e) {

			// Once the copy is complete the target is kept and the flag follows the requested value,
			// so the option is stored as requested too.
			if (copied) {
				PropertyStore.writeSetting("prop.DocumentStorageExtSD", String.valueOf(useExternal));
				return;
			}

			// A failure before the copy finished clears the partly filled target, sets the flag
			// opposite to the requested value and rethrows.
			try {
				if (useExternal) {
					FileUtils.clearDirectory(this.externalDir);
				} else {
					FileUtils.clearDirectory(this.internalDir);
				}
			} catch (Exception ex) {
				// no op
			}

			this.useExternal = !(Boolean) value;
			throw e;
		} finally {
			// Runs after success, failure and the early return, so docDir follows the final flag
			// unless external storage is selected and unavailable.
			updateDocDir();
		}

	}

	@Override
	public void release(Object handle) throws Exception {
		// The availability check runs after closing; a null handle is skipped.
		RandomAccessFile fileHandle = ((RandomAccessFile) handle);

		if (fileHandle != null) {
			fileHandle.close();
		}

		this.checkExternalAvailable();
	}

	@Override
	public int getStatus() {
		// Reports the buffer size constant rather than any computed state.
		return BUFFER_SIZE;
	}

}
