package app.masterdata.db;

import android.content.Context;

import app.storage2.AppDirs;
import app.storage2.FileUtils;
import remote.CredentialStore;

import java.io.File;

/**
 * Provides the sandbox directory path (getSandboxPath); there is no refresh token or user id.
 */
public class SandboxDirectory implements CredentialStore {

    private final File sandboxDir;

    public SandboxDirectory(Context context) throws Exception {
        File baseDir = AppDirs.getInternalStorageDir(context);

        sandboxDir = new File(baseDir, "sandbox");
        if (!sandboxDir.exists()) {
            // Result of mkdir is ignored, so a failed creation is not reported here.
            sandboxDir.mkdir();
        }
    }

    @Override
    public void logout() throws Exception {
        // The directory is not recreated, while getSandboxPath still returns its path.
        FileUtils.deleteRecursively(sandboxDir);
    }

    @Override
    public String getSandboxPath() throws Exception {
        return sandboxDir.getAbsolutePath();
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
