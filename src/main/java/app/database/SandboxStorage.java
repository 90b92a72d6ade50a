package app.database;

import android.content.Context;

import app.storage2.AppDirs;
import app.storage2.FileUtils;

import java.io.File;

import remote.CredentialStore;

/**
 * A directory named "sandbox" under the app root stands in as the credential store. The access
 * token is its path (getSandboxPath), and refresh token and user id are always null.
 */
public class SandboxStorage implements CredentialStore {

    private final File dir;

    public SandboxStorage(Context context) throws Exception {
        File rootDir = AppDirs.getInternalStorageDir(context);
        dir = new File(rootDir, "sandbox");
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @Override
    public String getSandboxPath() throws Exception {
        return dir.getAbsolutePath();
    }

    @Override
    public String getRefreshToken() throws Exception {
        return null;
    }


    @Override
    public String getUserId() throws Exception {
        return null;
    }

    @Override
    public void logout() throws Exception {
        // This deletes the directory. Only the constructor creates it, so a new instance is needed
        // to recreate it.
        FileUtils.deleteRecursively(dir);
    }
}
