package transfer;

import java.io.DataInput;
import java.util.Hashtable;
import app.zentarix.TransferListener;

/**
 * A channel over which a TransferRequest is served.
 */
public interface TransferChannel {

	/**
	 * Opens the channel for the given request.
	 *
	 * @return A DataInput instance to read data from the server with.
	 */
	public DataInput open(String microKernel, byte[] buffer,
			int incomingBufferSize, int outgoingBufferSize,
			TransferRequest req, Hashtable headers, boolean useCache,
			TransferListener listener, ProgressListener progress)
			throws Exception;

	/**
	 * Sends the given request over the channel.
	 */
	public void send(int outgoingBufferSize, int upBufferSize,
			TransferRequest req, Hashtable headers, boolean useCache,
			TransferListener listener, ProgressListener progressListener);

	/**
	 * cancel, close and finish take no request, so they act on the channel as a whole rather than
	 * on one TransferRequest.
	 */
	public void cancel();

	public void close();

	public void finish();

	public String getUserAgent();
}
