/*
 * Implements the FileSpi file-system operations for Android on top of java.io and the platform's
 * Environment and Context. Most methods take plain path strings and build a fresh File for each
 * call, so the only state kept is the Context used for the package name, app storage lookups and
 * decryption. Path lookups for app data, primary storage and removable storage go through
 * ExternalStorage. unzip chains existence and directory checks, optional decryption of .enc
 * archives and entry-by-entry extraction into a destination that each entry must stay inside.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.files2.FileCopier;
import app.ui.helpers.IoUtils;
import storage2.FileSpi;
import app.util.StringUtil;
import app.storage2.ExternalStorage;
import app.storage2.FileUtils;

public class AndroidFileSpi implements FileSpi {

	/**
	 * Held for the object's lifetime and used by getPackageName, getAppDataPath, getExtSdCardPath
	 * and the .enc decryption in unzip.
	 */
	private final Context context;

	public AndroidFileSpi(Context context) {
		this.context = context;
	}

	@Override
	public boolean fileExists(String filepath) throws Exception {
		File file = new File(filepath);
		return file.exists();
	}

	@Override
	public void saveToPictures(byte[] bytes, String filename) throws Exception {
		// Tries the public Pictures directory first and falls back to DCIM only when that lookup
		// returns null; if both are null, nothing is written and an exception is thrown.
		File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (mediaStorageDir == null)
			mediaStorageDir = null;
		if (mediaStorageDir == null) {
			mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			if (mediaStorageDir == null)
				mediaStorageDir = null;
		}
		if (mediaStorageDir == null) {
			throw new Exception("Could not find media storage path.");
		} else {
			FileUtils.writeBytes(new File(mediaStorageDir, filename), bytes);
		}
	}

	@Override
	public String getSeparator() {
		return File.separator;
	}

	@Override
	public String readFile(String filepath) throws Exception {
		File filepathFile = new File(filepath);
		StringBuffer fileContentBuffer = new StringBuffer();
		String ls = System.getProperty("line.separator");
		FileReader reader = null;
		BufferedReader bReader = null;
		try {
			reader = new FileReader(filepathFile);
			bReader = new BufferedReader(reader);

			String line;
			// Lines are rejoined with the platform line separator, so the original line endings
			// are replaced and non-empty content always ends with one separator; an empty file
			// gives an empty string.
			while ((line = bReader.readLine()) != null) {
				fileContentBuffer.append(line);
				fileContentBuffer.append(ls);
			}
			return fileContentBuffer.toString();
		} catch (IOException ioex) {
			throw ioex;
		} finally {
			// Both readers are closed only when both were created, and a close failure is logged
			// rather than thrown, so it never replaces the returned text or the read error.
			if (bReader != null && reader != null) {
				try {
					bReader.close();
					reader.close();
				} catch (IOException e) {
					Log.w("Exception: ", e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public boolean deleteFile(String filepath) throws Exception {
		return new File(filepath).delete();
	}

	@Override
	public String getPackageName() {
		return context.getPackageName();
	}


	@Override
	public String getAppDataPath() throws Exception {
		String temp = ExternalStorage.getExternalFilesDirChecked(context).getAbsolutePath();

		// Keeps the part of the app's external files path from Android/data/ onward, for example
		// /storage/emulated/0/Android/data/pkg/files becomes Android/data/pkg/files, and appends
		// it to the removable storage root; if that segment is absent, indexOf gives -1 and
		// substring throws.
		String tempSubstring = temp.substring(temp.indexOf("Android" + File.separator + "data" + File.separator));

		String sdCardPath = ExternalStorage.findRemovableStoragePath(context) + File.separator + tempSubstring;

		File file = new File(sdCardPath);
		new StringBuilder().append(file.getAbsolutePath()).append(" exists ").append(file.exists());
		// The derived directory on removable storage must already exist, because nothing here
		// creates it.
		if (!file.exists()) {
			throw new Exception();
		}

		return file.getAbsolutePath();
	}

	@Override
	public void writeFile(String filepath, String contents) throws Exception {
		File filepathFile = new File(filepath);
		FileWriter writer = null;
		BufferedWriter bWriter = null;
		try {
			writer = new FileWriter(filepathFile);
			bWriter = new BufferedWriter(writer);
			bWriter.write(contents);
		} catch (IOException ioex) {
			throw ioex;
		} finally {
			// Unlike readFile, a failure while closing is rethrown, so a write whose final flush
			// fails reaches the caller.
			if (bWriter != null && writer != null) {
				try {
					bWriter.close();
					writer.close();
				} catch (IOException ioex) {
					throw ioex;
				}
			}
		}
	}

	/**
	 * Returns true when the path already exists, even as a regular file, which is why unzip checks
	 * isDirectory afterwards.
	 */
	private boolean ensureDirectory(String filepath) throws Exception {
	    File targetDir =  new File(filepath);
        if (!targetDir.exists())    {
            return targetDir.mkdirs();
        }
        return true;
    }

    private boolean isDirectory(final String filepath) throws Exception {
        File targetFile =  new File(filepath);
        return targetFile.isDirectory();
    }

	@Override
	public void unzip(String filepath, String destinationDirPath) throws Exception {
        // The checks run in this order: the archive must exist, the destination must be non-blank,
        // then the destination is created if missing and must turn out to be a directory.
        if (!fileExists(filepath)) {
            throw new Exception("File at specified archive location (" + filepath + ") does not exist.");
        }
        if (StringUtil.isBlank(destinationDirPath)) {
            throw new Exception("Destination filepath string is empty, must point to a valid directory.");
        }
        if (!ensureDirectory(destinationDirPath))    {
            throw new Exception("Error on creating destination directory (" + destinationDirPath + ")");
        }
        if (!isDirectory(destinationDirPath))   {
            throw new Exception("Destination directory (" + destinationDirPath + ") is not a valid directory.");
        }

        int BUFFER = 1024;
		File outputFile = null;
        String targetFilePath = filepath;
        final byte[] buffer = new byte[BUFFER];
        try {
            // An archive ending in .enc is first decrypted to a plain temporary file, which is
            // read instead and deleted in the finally block; if decryption throws, the error is
            // only logged and the original path is opened as it is.
            if (targetFilePath.endsWith(".enc")) {
                File encryptedFile = new File(targetFilePath);
                outputFile = FileCopier.decryptToPlainFile(this.context, encryptedFile, false);
                targetFilePath = outputFile.getAbsolutePath();
            }
        } catch (Exception ex) {
            Log.e("sdcardd", "(AndroidFileSPI) Exception in zip decryption = " + ex.toString());
        }
        ZipInputStream jarFile = new ZipInputStream(new FileInputStream(targetFilePath));
        try {
            ZipEntry entry = jarFile.getNextEntry();
            String destinationCanonicalPath = new File(destinationDirPath).getCanonicalPath();
            while (entry != null) {

                final String fileName = entry.getName();
                File actualFile = new File(destinationDirPath + File.separator + fileName);
                String actualCanonicalPath = actualFile.getCanonicalPath();
                // Rejects any entry whose canonical path leaves the destination, for example an
                // entry named ../outside.txt resolves beside the destination and fails this test;
                // appending the separator keeps a sibling such as /data/out2 from passing a prefix
                // check against /data/out.
                if (!actualCanonicalPath.equals(destinationCanonicalPath)
                        && !actualCanonicalPath.startsWith(destinationCanonicalPath + File.separator)) {
                    throw new IOException("Archive entry (" + fileName + ") is outside of the destination directory.");
                }

                // Ensure the parent directory exists
                String parentPath = actualFile.getParent();
                if (!StringUtil.isBlank(parentPath)) {
                    new File(parentPath).mkdirs();
                }
                if (entry.isDirectory()) {
                    actualFile.mkdir();

                } else {
                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(actualFile);
                        int len = 0;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // copies exactly one entry's bytes into its file.
                        while ((len = jarFile.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                        }
                    } finally {
                        IoUtils.closeQuietly(output);
                    }
                }
                entry = jarFile.getNextEntry();
            }
            jarFile.closeEntry();
            jarFile.close();
        } catch (Exception ex) {
            // Any failure during extraction, including the outside-destination check, reaches the
            // caller as a RuntimeException carrying only the original message; files already
            // extracted stay in place.
            throw new RuntimeException(ex.getMessage());
        } finally {
            try {
                jarFile.close();
            } catch (IOException ioex) {
                Log.w("Exception: ", ioex.getMessage(), ioex);
            }
            if (outputFile != null) {
                outputFile.delete();
            }
        }
	}

	@Override
	public String getSdCardPath() throws Exception {
		// Throws unless primary external storage is reported as mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new Exception();
		}
		return ExternalStorage.getExternalStoragePathChecked();
	}

	@Override
	public String getExtSdCardPath() throws Exception {
		return ExternalStorage.findRemovableStoragePath(this.context);
	}

}
