/*
 * Manages a "webapps" folder under a base directory that must already exist. getValue returns the
 * folder's absolute path and clear deletes it recursively. setValue copies the bundled "cordova"
 * asset folder to a target path.
 */
package app.storage;

import android.content.Context;
import android.content.res.AssetManager;

import app.storage2.FileUtils;

import remote.SettingsStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WebappDirectory implements SettingsStore {

	private final File webappsDirectory;
	private final String assetDir;
	private Context context;

	public WebappDirectory(Context context, File baseDir) throws Exception {
		this.context = context;
		// Both checks throw FileNotFoundException before anything is created, so a bad base
		// directory never leaves a partial "webapps" folder.
		if(!baseDir.exists()) {
			throw new FileNotFoundException("Base directory missing: " + baseDir.getPath());
		}
		if(!baseDir.isDirectory()) {
			throw new FileNotFoundException("Base directory not a directory: " + baseDir.getPath());
		}
		webappsDirectory = new File(baseDir, "webapps");
		if(!webappsDirectory.exists()) {
			// mkdir creates only the last level, which works because the base was just checked to
			// be an existing directory.
			webappsDirectory.mkdir();
		}
		assetDir = "cordova";
	}

	@Override
	public void clear() throws Exception {
		// Only the constructor creates the folder, so after clear the path from getValue points to
		// nothing until a new instance is built.
		FileUtils.deleteRecursively(webappsDirectory);
	}

	@Override
	public String getValue() throws Exception {
		return webappsDirectory.getAbsolutePath();
	}

	@Override
	public void setValue(String toUrl) throws Exception {
		AssetManager am = context.getAssets();

		try{
			// toUrl is used as a plain file path for the copy target, not parsed as a URL.
			FileUtils.copyAssets(am, assetDir, new File(toUrl));
		} catch (IOException e) {
			throw e;
		}
	}

}
