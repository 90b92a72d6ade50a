package app.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.core2.ZenlaroClientProxy;

/**
 * Backup and restore of the client's databases to and from the folders that MEL names
 * (ManagerFactory's master-data and transaction backup/restore paths).
 */
public final class BackupRestore {

    private BackupRestore() {
    }

    /** Copies the databases to the backup folders that are set. */
    public static void backup(ManagerFactory factory) throws Exception {
        File databases = databases();
        copyAll(databases, factory.getMdBackupPath());
        copyAll(databases, factory.getTsBackupPath());
    }

    /**
     * Copies the databases back from the restore folders that are set. Returns true when anything
     * was restored: the client must then start again.
     */
    public static boolean restore(ManagerFactory factory) throws Exception {
        File databases = databases();
        boolean restored = copyAll(path(factory.getMdRestorePath()), databases.getPath());
        restored |= copyAll(path(factory.getTsRestorePath()), databases.getPath());
        return restored;
    }

    private static File databases() {
        Context context = ZenlaroClientProxy.getInstance().getAppContext();
        return context.getDatabasePath("x").getParentFile();
    }

    private static File path(String path) {
        return path != null && path.length() > 0 ? new File(path) : null;
    }

    private static boolean copyAll(File from, String to) throws Exception {
        if (from == null || to == null || to.length() == 0 || !from.isDirectory()) {
            return false;
        }
        File[] files = from.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        File target = new File(to);
        target.mkdirs();
        for (File file : files) {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = new FileOutputStream(new File(target, file.getName()))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return true;
    }
}
