package app.storage;

import android.content.Context;

import app.storage2.AppDirs;
import app.storage2.FileUtils;

import remote.CredentialStore;

import java.io.File;

/**
 * Provides the "sandbox" directory below the app's base directory.
 */
public class SandboxDirectory implements CredentialStore {

	private final File directory;

	/**
	 * Creates the sandbox directory if it is missing. Logout deletes it, and nothing here
	 * recreates it.
	 */
	public SandboxDirectory(Context context) throws Exception {
		File base = AppDirs.getInternalStorageDir(context);
		directory = new File(base, "sandbox");
		if(!directory.exists()) {
			directory.mkdir();
		}
	}

	@Override
	public void logout() throws Exception {
		FileUtils.deleteRecursively(directory);
	}

	/**
	 * getSandboxPath returns the sandbox's absolute path. The refresh token and user id are always
	 * null.
	 */
	@Override
	public String getSandboxPath() throws Exception {
		return directory.getAbsolutePath();
	}

	@Override
	public String getRefreshToken() throws Exception {
		return null;
	}

	@Override
	public String getUserId() throws Exception {
		return null;
	}

}
