package app.transfer;

/**
 * The app's log files, as the platform hands them out (FileLogger): scripts write log lines to
 * them, read their sizes and wipe them.
 */
public interface FileTransfer {
	/** Appends a line at the given level for the given app. */
	void write2(byte level, String message, String app) throws Exception;

	String formatSize(long size);

	String formatTime(long milliseconds);

	/** The lowest levels the logger takes. */
	byte[] snapshot();

	/** The size of the named log file, 0 when it does not exist. */
	long parseId(String logFileName) throws Exception;

	/** Deletes the log files. */
	void flush() throws Exception;

	/** The log directory's path. */
	String readLine();
}
