package app.transfer;

/**
 * The app's log files, as the platform hands them out (FileLogger): scripts write log lines to
 * them, read their sizes and wipe them.
 */
public interface FileTransfer {
	/** Writes a line to the given destination: 0 the Android log, 1 the named log file. */
	void writeLog(byte destination, String message, String logFileName) throws Exception;

	/** Today's log file name. */
	String getLogFileName(long time);

	String formatTime(long milliseconds);

	/** The log destinations the logger takes. */
	byte[] getLogDestinations();

	/** The size of the named log file, 0 when it does not exist. */
	long getLogFileSize(String logFileName) throws Exception;

	/** Deletes the log files. */
	void wipeLogFiles() throws Exception;

	/** The log directory's path. */
	String getLogDirectory();
}
