package transfer;

/**
 * Declares start, reset and close plus the isStarted, isReady and isDone queries; any required
 * order between them rests with implementations.
 */
public interface TransferSession {
    public void updatePushData(long participantId, long secret,
                               String pushHostAddress,
                               int installId,
                               int deviceId);

    /**
     * Sends data to the given host and port.
     */
    public void sendDatagram(String host, int port, byte[] data)
            throws Exception;

    /**
     * Binds the datagram socket to the given port, with the given receive timeout.
     */
    public void openDatagramSocket(int port, int timeoutMillis)
            throws Exception;

    public void close() throws Exception;

    public boolean isStarted();

    public void start();

    public boolean isDone();

    public void reset();

    public boolean isReady();

    public byte[] readData() throws Exception;
}
