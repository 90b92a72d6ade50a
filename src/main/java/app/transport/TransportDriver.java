package app.transport;

import java.util.Hashtable;

import transfer.TransferRequest;

public interface TransportDriver {

	/**
	 * Accepted HTTP request settings; the first two are timeouts rather than header names.
	 */
	public final static String[] httpHeaderNames = { "connectTimeout", "readTimeout", "Accept", "Accept-Charset",
			"Accept-Encoding", "Accept-Language", "AllowAutoRedirect", "AllowWriteStreamBuffering", "Authorization",
			"Cache-Control", "Connection", "Cookie", "Content-Length", "Content-MD5", "Content-Type", "Date", "Expect",
			"From", "Host", "If-Match", "If-Modified-Since", "If-None-Match", "If-Range", "If-Unmodified-Since",
			"KeepAlive", "Max-Forwards", "Pragma", "Proxy-Authorization", "Range", "Referer", "TE", "Upgrade",
			"User-Agent", "Via", "Warning", "SOAPAction" };

	/**
	 * final fixes only the array references; their elements can still be changed by any caller, so
	 * treat these arrays as read-only.
	 */
	public final static String[] securityPropertyNames = { "name", "authenticate", "authorize", "encrypt", "master",
			"pin", "closeDelay" };

	public final static String[] serialPropertyNames = { "baudrate", "bitsperchar", "stopbits", "parity", "blocking",
			"autocts", "autorts", "readTimeout", "writeTimeout" };

	public final static String[] socketOptionNames = { "KeepAlive", "LingerState", "NoDelay", "ReceiveBufferSize",
			"ReceiveTimeout", "SendBufferSize", "SendTimeout", "TrafficClass" };

	/**
	 * HTTP status codes treated as success.
	 */
	public final static int[] successCodes = { 200, 201, 202, 203, 204, 205, 206, 207, 208, 226, 302 };

	/**
	 * List the available transport devices.
	 */
	public short[] listDevices();

	/**
	 * Gets a friendly device name.
	 */
	public String getDeviceName(short device);

	/**
	 * Read a number of bytes from the given device.
	 */
	public byte[] readBytes(short device, int num) throws Exception;

	public void close();

	public short mapCode(short code);

	/**
	 * Send a request on the given device.
	 */
	public Hashtable sendRequest(short device, String command, Hashtable arguments) throws Exception;

	/**
	 * Read the status response code from the given device.
	 */
	public int readStatus(short device) throws Exception;

	public void resetDevice(short device);

	/**
	 * Transceive a number of bytes on a device.
	 */
	public byte[] transceive(short device, byte[] data, int offset) throws Exception;

	/**
	 * Open a connection on a transport device.
	 */
	public void openConnection(short type, short limit, String cols, short extendedType, TransferRequest req,
			Hashtable h, Hashtable t, int blob, String s, int offset, int num) throws Exception;

	/**
	 * Read a String property from the given device.
	 */
	public String getProperty(short id, String name) throws Exception;

	/**
	 * Look up the error text for the given error code.
	 */
	public String getErrorText(short code);

	/**
	 * The number of device slots.
	 */
	public int getSlotCount();

	/**
	 * Write an array of bytes to a device.
	 */
	public void writeBytes(short device, byte[] data) throws Exception;

	/**
	 * Checks if the implementation supports the given capability.
	 */
	public boolean isSupported(String capability) ;

	/**
	 * Return the version string.
	 */
	public String getVersion() throws Exception;
}
