/*
 * Gives file-system access through Connection for one path, made absolute at construction; the
 * two-argument constructor acts on its request type at once. Types 2 and 5 make sure the parent
 * directory and the file exist, 3 makes a directory, 4 deletes a file or directory tree, and any
 * other type throws. Streams open lazily on target and stay cached until close, which clears them
 * so they can be reopened. On API 33 and later, each create asks for the media read permissions
 * through PermissionWaiter and tries again if they are granted.
 */
package app.file;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import app.core2.ZenlaroClientProxy;

import permission.PermissionWaiter;

import connection.Connection;

public class FileProtocol implements Connection {
    private static final String TAG = "a";
    private FileInputStream inputStream = null;
    private FileOutputStream outputStream = null;
    private final String path;
    /**
     * -1 after the one-argument constructor; 2 to 5 select the action in the two-argument one.
     */
    private short requestType;
    private File target;

    public interface Callback {
        void run();
    }

    /**
     * Suits listFiles and isDirectory, which read only path; target stays null and requestType -1.
     */
    public FileProtocol(String path) throws Exception {
        new StringBuilder().append("Path: ").append(path);
        this.path = new File(path).getAbsolutePath();
        this.requestType = -1;
    }

    private void checkAccess(boolean done, final Callback callback) {
        requestMediaAccess(callback);
        checkStorageManager(done, callback);
    }

    private void createDirectory(final File file) throws Exception {
        // mkdirs runs as an argument, before any permission request; on API 33+ the callback
        // repeats it after a grant, which is harmless if the directory already exists.
        checkAccess(file.mkdirs(), new Callback() {
            @Override
            public void run() {
                file.mkdirs();
            }
        });
        // Existence alone decides success, so a directory made by either attempt counts.
        if (!file.exists()) {
            throw new Exception("Could not create directory!");
        }
    }

    private void createFile(final File file) throws Exception {
        try {
            checkAccess(file.createNewFile(), new Callback() {
                @Override
                public void run() {
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        Log.e(FileProtocol.TAG, "Could not create a file! Exception: " + e.toString());
                    }
                }
            });
        } catch (IOException e) {
            // An IOException from the first createNewFile is handled like a false result, with the
            // same retry after the permission request.
            checkAccess(false, new Callback() {
                @Override
                public void run() {
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        Log.e(FileProtocol.TAG, "Could not create a file! Exception: " + e.toString());
                    }
                }
            });
        }
        if (!file.exists()) {
            throw new Exception("Could not create a file!");
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; child results are
     * ignored, so any left-over child makes the final delete return false.
     */
    private boolean deleteRecursive(File file) throws Exception {
        if (file.exists() && file.isDirectory()) {
            String[] list = file.list();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    deleteRecursive(new File(file, list[i]));
                }
            }
        }
        return file.delete();
    }

    /**
     * A plain file gets one delete and a directory the recursive one; anything else counts as
     * failure, and every failure throws with the absolute path.
     */
    private void deleteTarget(File file) throws Exception {
        boolean deleted = true;
        if (file.isFile()) {
            if (!file.delete()) {
                deleted = false;
            }
        } else if (!file.isDirectory() || !deleteRecursive(file)) {
            deleted = false;
        }
        if (!deleted) {
            throw new Exception("Could not delete file/directory: " + file.getAbsolutePath());
        }
    }

    private static void checkStorageManager(boolean done, Callback callback) {
        if (!done && Build.VERSION.SDK_INT >= 30) {
            Environment.isExternalStorageManager();
        }
    }

    /**
     * The callback runs only when PermissionWaiter reports success and the callback is not null;
     * below API 33 nothing happens.
     */
    private static void requestMediaAccess(Callback callback) {
        if (Build.VERSION.SDK_INT >= 33) {
            Activity activity = ZenlaroClientProxy.getInstance().getActivity();
            String[] permissions = {"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
            if (PermissionWaiter.requestPermissionsAndWait(permissions, activity) && callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Input closes before output; an IOException from the first close leaves the output stream
     * open and set.
     */
    @Override
    public void close() throws IOException {
        FileInputStream fileInputStream = this.inputStream;
        if (fileInputStream != null) {
            fileInputStream.close();
            this.inputStream = null;
        }
        FileOutputStream fileOutputStream = this.outputStream;
        if (fileOutputStream != null) {
            fileOutputStream.close();
            this.outputStream = null;
        }
    }

    /**
     * Type 2 truncates target and type 5 appends; any other type makes no stream and returns null.
     */
    @Override
    public OutputStream openOutputStream() throws IOException {
        if (this.outputStream == null) {
            short type = this.requestType;
            if (type != 2) {
                if (type == 5) {
                    this.outputStream = new FileOutputStream(this.target, true);
                }
            } else {
                this.outputStream = new FileOutputStream(this.target);
            }
        }
        return this.outputStream;
    }

    /**
     * Keys are entry indexes as strings, "0", "1", ..., in File.list order; a missing path, a
     * plain file or a failed listing gives an empty table.
     */
    public Hashtable<String, String> listFiles() throws Exception {
        String[] list;
        Hashtable<String, String> hashtable = new Hashtable<>();
        File file = new File(this.path);
        if (file.exists() && file.isDirectory() && (list = file.list()) != null) {
            for (int i = 0; i < list.length; i++) {
                hashtable.put(String.valueOf(i), list[i]);
            }
        }
        new StringBuilder().append("found ").append(hashtable.size());
        return hashtable;
    }

    public boolean isDirectory() {
        try {
            return new File(this.path).isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * target is set only by the two-argument constructor.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        if (this.inputStream == null) {
            this.inputStream = new FileInputStream(this.target);
        }
        return this.inputStream;
    }

    /**
     * Example: /data/x/out.txt with type 5 creates /data/x and an empty out.txt if missing;
     * openOutputStream then appends to it.
     */
    public FileProtocol(String path, short requestType) throws Exception {
        this(path);
        this.requestType = requestType;
        File file = new File(this.path);
        this.target = file;
        // An existing read-only target triggers a permission request with no retry; construction
        // goes on either way.
        if (file.exists() && !this.target.canWrite()) {
            checkAccess(false, (Callback) null);
        }
        short type = this.requestType;
        if (type == 2 || type == 5) {
            File targetFile = this.target;
            if (targetFile.getParentFile() != null && !this.target.getParentFile().exists()) {
                createDirectory(this.target.getParentFile());
            }
            if (!this.target.exists()) {
                createFile(this.target);
            }
        } else if (type == 3) {
            File targetFile = this.target;
            // Type 3 on an existing path does nothing, even if that path is a plain file.
            if (targetFile.exists()) {
                return;
            }
            createDirectory(targetFile);
        } else if (type == 4) {
            File targetFile = this.target;
            if (!targetFile.exists()) {
                throw new Exception("File " + this.target.getAbsolutePath() + " does not exist!");
            }
            deleteTarget(targetFile);
        } else if (type != 5) {
            throw new Exception("unspecified request type - file protocol requires request method parameter");
        }
    }
}
