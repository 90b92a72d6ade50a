package transfer;

/**
 * Indicates progress of current transaction.
 */
public interface ProgressListener {

    /**
     * Handles a progress update from the transfer session.
     *
     * @param totalBytesRead
     *            the total number of bytes read.
     */
    public void onProgress(int totalBytesRead);
}
