package app.zentarix;

/**
 * For implementing network transfer listeners.
 */

public interface TransferListener {
	/**
	 * ZentaRixController forwards these counts to its rate monitors only while the matching monitor
	 * is active.
	 */
	public void addUploadBytes(int length);
	public void addDownloadBytes(int length);	
}
