package transfer;

/**
 * Declares start, reset and close plus the isStarted, isReady and isDone queries; any required
 * order between them rests with implementations.
 */
public interface TransferSession {
    public void reportProgress(long freeMem, long alloc,
                               String message,
                               int pageCount,
                               int totalPages);

    /**
     * Writes data for the given id at the given offset.
     */
    public void writeData(String id, int offset, byte[] data)
            throws Exception;

    /**
     * Sets the size of the display.
     */
    public void setSize(int newWidth, int newHeight)
            throws Exception;

    public void close() throws Exception;

    public boolean isStarted();

    public void start();

    public boolean isDone();

    public void reset();

    public boolean isReady();

    public byte[] readData() throws Exception;
}
