/*
 * Appends one timestamped line per call to a log file on the device. appendLog builds the line
 * with formatTimestamp, picks external or internal app storage, makes sure a logs folder exists
 * and writes through a FileProtocol. Any Exception along the way is dropped, so callers never see
 * a failure.
 */
package app.job;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.storage2.AppDirs;
import app.storage2.ExternalStorage;
import app.file.FileProtocol;

public class FileLogger {
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Sets the calendar to the given epoch milliseconds in the default zone, then formats it as
     * date, time and zone offset.
     */
    public static String formatTimestamp(long timestamp) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
        calendar.setTimeInMillis(timestamp);

        return timestampFormat.format(calendar.getTime());
    }

    private static final DateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd'.log'");

    public static void appendLog(Context context, String logMessage) {
        try {
            StringBuffer buffer = new StringBuffer();

            // Each line reads: timestamp, a space, [JOB], a tab, the message, then a newline.
            buffer.append(formatTimestamp(System.currentTimeMillis())).append(" [");
            buffer.append("JOB")
                    .append("]")
                    .append("\t")
                    .append(logMessage)
                    .append("\n");

            File parent = ExternalStorage.isExternalStorageEnabled(context) ? ExternalStorage.getExternalFilesDirChecked(context) : AppDirs.getInternalStorageDir(context);
            File logDir = new File(parent, "logs");

            if (!logDir.exists())
                logDir.mkdir();

            // The file name is fixed, so messages from every day accumulate in logs/test.log.
            String filename = "test.log";
            File file = new File(logDir, filename);

            // mode 5 opens the file for appending
            FileProtocol fileProtocol = new FileProtocol(file.getAbsolutePath(),
                    (short) 5);

            try {
                OutputStream stream = fileProtocol.openOutputStream();
                stream.write(buffer.toString().getBytes(Charset.defaultCharset()));
            } finally {
                fileProtocol.close();
            }
        } catch (Exception ignored) {
        }
    }
}
