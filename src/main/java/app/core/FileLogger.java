/*
 * Writes log messages either to named files inside a "logs" directory or to the Android system
 * log, and reports on those files. The constructor picks the directory once, and writeLog,
 * getLogFileSize, wipeLogFiles and getLogDirectory all work through that shared field, with
 * getLogFile resolving names against it. getLogFileName and formatTime format the current time or
 * a given time with the two shared static formats, in the default time zone.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.util.GregorianCalendar;

import app.file.FileProtocol;
import app.storage2.AppDirs;
import app.storage2.ExternalStorage;
import app.storage2.FileUtils;
import app.transfer.FileTransfer;

public class FileLogger implements FileTransfer {

    /**
     * Returned by getLogDestinations; the two values match the level cases writeLog handles, 1 for
     * file output and 0 for the system log.
     */
    private static final byte[] MIN_LEVEL_MESSAGE_HANDLER_SUPPORTS = new byte[]{
            0, 1
    };

    private static final java.text.DateFormat timestampFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    /**
     * The quoted suffix makes each formatted date a file name, so getLogFileName yields one name
     * per calendar day, in the form yyyy-MM-dd.log.
     */
    private static final java.text.DateFormat fileDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'.log'");

    private File directory = null;

    public FileLogger(final Context context) {
        // logs go to external storage when it is enabled, else to the data directory:
        try {

            File externalFileDir;
            if (ExternalStorage.isExternalStorageEnabled(context)) {
                externalFileDir = ExternalStorage.getExternalFilesDirChecked(context);
            } else {
                externalFileDir = AppDirs.getDataDir(context);
            }
            directory = new File(externalFileDir, "logs");
            if (!directory.exists()) {
                directory.mkdir();
            }
        } catch (Exception e) {
            // Any failure while choosing or creating the directory leaves the field null rather
            // than pointing at an unusable path.
            if (directory != null) {
                directory = null;
            }
        }
    }


    /**
     * Returns null whenever the file does not exist afterwards, including when a requested create
     * did not produce it; createNewFile is only tried when createIfNotExists is true.
     */
    private File getLogFile(final String logFileName, boolean createIfNotExists) throws Exception {
        File file = new File(directory, logFileName);
        if (createIfNotExists && !file.exists()) {
            file.createNewFile();
        }
        return !file.exists() ? null : file;
    }

    @Override
    public void writeLog(final byte level, final String message, final String app) throws Exception {
        switch (level) {
            case 1:
                // Level 1 uses the app argument as the file name inside the log directory,
                // creating the file on first write.
                File file = getLogFile(app, true);
                if (file != null) {
                    FileProtocol protocol = new FileProtocol(file.getAbsolutePath(), (short) 5);
                    try {
                        // The message is encoded with the platform default charset, and the
                        // protocol is closed in finally even when the write throws.
                        protocol.openOutputStream().write(message.getBytes(java.nio.charset.Charset.defaultCharset()));
                    } finally {
                        protocol.close();
                    }
                }
                break;
            case 0:
                // Level 0 goes to logcat under a fixed tag; any other level writes nothing.
                android.util.Log.i("FIELDCLIENT", message);
                break;
        }

    }

    @Override
    public String getLogFileName(long size) {
        GregorianCalendar calendar = new GregorianCalendar(java.util.TimeZone.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        return fileDateFormat.format(calendar.getTime());
    }

    @Override
    public String formatTime(final long milliseconds) {
        GregorianCalendar calendar = new GregorianCalendar(java.util.TimeZone.getDefault());
        calendar.setTimeInMillis(milliseconds);
        return timestampFormat.format(calendar.getTime());
    }

    @Override
    public byte[] getLogDestinations() {
        return MIN_LEVEL_MESSAGE_HANDLER_SUPPORTS;
    }

    @Override
    public long getLogFileSize(final String logFileName) throws Exception {
        File file = getLogFile(logFileName, false);
        // A missing file reports size 0 instead of failing.
        return file != null ? file.length() : 0;
    }

    @Override
    public void wipeLogFiles() throws Exception {
        FileUtils.deleteRecursively(directory);
    }

    @Override
    public String getLogDirectory() {
        return directory.getAbsolutePath();
    }
}
