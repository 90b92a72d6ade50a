package transfer;

import app.util.StringUtil;

/**
 * A unit of data request.
 */
public class TransferRequest {

	/**
	 * Should compress?
	 */
	private boolean compress;

	/**
	 * Should follow redirects?
	 */
	private boolean followRedirects;

	private boolean keepAlive;

	private boolean retry;

	/**
	 * Should use cache?
	 */
	private boolean useCache;

	/**
	 * The host part of the data source.
	 */
	private String host;

	/**
	 * The referer of the request.
	 */
	private String referer;

	/**
	 * Port of the data source, -1 if invalid.
	 */
	private int port;

	/**
	 * The path part of the data source.
	 */
	private String path;

	/**
	 * Has the request been cancelled?
	 */
	private boolean cancelled;

	/**
	 * Creates a new request for data. A blank host or a port outside 0 to
	 * 65535 creates an invalid request.
	 *
	 * @param host
	 *            The host of the data source.
	 * @param port
	 *            The port of the data source.
	 */
	public TransferRequest(String host, int port, String path, String referer,
			boolean cancelled, boolean useCache, boolean followRedirects,
			boolean keepAlive, boolean compress, boolean retry) {
		// The flags are kept even when host or port makes the request invalid.
		this.useCache = useCache;
		this.followRedirects = followRedirects;
		this.keepAlive = keepAlive;
		this.compress = compress;
		this.retry = retry;
		this.cancelled = cancelled;
		if (StringUtil.isBlank(host)) {
			this.host = "";
			this.port = -1;
			this.path = "";
			this.referer = "";
		} else {
			// Accepts 0 to 65535 inclusive; any other value becomes -1.
			if (port < 0 || port > 65535) {
				this.port = -1;
			} else {
				this.port = port;
			}
			// A rejected port also clears host, path and referer, so port -1 never sits beside a
			// stale target.
			if (this.port != -1) {
				this.host = host;
				this.path = path;
				this.referer = referer;
			} else {
				this.host = "";
				this.path = "";
				this.referer = "";
			}
		}
	}

	/**
	 * Gets the referer of this request.
	 *
	 * @return The referer.
	 */
	public String getReferer() {
		return referer;
	}

	/**
	 * Gets the host of the request.
	 *
	 * @return The host of the request.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Gets the port of the request.
	 *
	 * @return The port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Gets the path of the request.
	 *
	 * @return The path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Checks the validity of this request: not cancelled, with a port and a
	 * host.
	 *
	 * @return true, if the request is valid.
	 */
	public boolean isValid() {
		// Either port -1 or a blank host is enough to fail this check; the setters that reject
		// input set both.
		return !cancelled && port != -1 && !StringUtil.isBlank(host);
	}

	/**
	 * Returns the state of the cancelled flag.
	 *
	 * @return true if the request is cancelled.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isRetry() {
		return retry;
	}

	/**
	 * Returns the state of the compress toggle.
	 *
	 * @return true if the request is compressed.
	 */
	public boolean isCompress() {
		return compress;
	}

	/**
	 * Determines whether cache will be used where available.
	 *
	 * @return true if using cache where provided, false otherwise
	 */
	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * Returns whether the request will automatically follow redirects if
	 * redirect response is received.
	 *
	 * @return true if it follows redirect
	 */
	public boolean isFollowRedirects() {
		return followRedirects;
	}

	/**
	 * Checks for the existence of a path, *and* does validity checks.
	 *
	 * @return true if a path exists.
	 */
	public boolean hasPath() {
		// Throws NullPointerException if a null path was stored through the constructor or
		// setPath, since neither checks it.
		return path.length() > 0 && isValid();
	}

	/**
	 * True if sockets can be kept alive.
	 *
	 * @return the keep-alive flag
	 */
	public boolean isKeepAlive() {
		return this.keepAlive;
	}

	/**
	 * Sets the cancelled flag for this request.
	 *
	 * @param cancelled
	 *            the new cancelled flag
	 */
	public void setCancelled(boolean cancelled) {
		// Setting true makes isValid and hasPath return false; setting false restores them if host
		// and port are still set.
		this.cancelled = cancelled;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	/**
	 * Sets the referer for this TransferRequest.
	 *
	 * @param v
	 *            the new referer
	 */
	public void setReferer(String v) {
		this.referer = v;
	}

	/**
	 * Sets the compression toggle.
	 *
	 * @param compress
	 *            the new compression flag
	 */
	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	/**
	 * Sets the host for the request. A blank host makes the request invalid.
	 *
	 * @param host
	 *            The target host to set.
	 */
	public void setHost(String host) {
		// A blank host also wipes port, path and referer, and a later valid host does not restore
		// them, so set host before port, path and referer.
		if (StringUtil.isBlank(host)) {
			this.referer = "";
			this.port = -1;
			this.path = "";
			this.host = "";
		} else {
			this.host = host;
		}
	}

	/**
	 * Sets the useCache flag for this request.
	 *
	 * @param useCache
	 *            a boolean indicating if cache is to be used
	 */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	/**
	 * Sets the port for the request. A port outside 0 to 65535 makes the
	 * request invalid.
	 *
	 * @param port
	 *            The target end of the data source.
	 */
	public void setPort(int port) {
		// An out-of-range port also wipes host, path and referer; a later valid port does not
		// restore them.
		if (port < 0 || port > 65535) {
			this.referer = "";
			this.port = -1;
			this.path = "";
			this.host = "";
		} else {
			this.port = port;
		}
	}

	/**
	 * Sets if redirect shall be followed or returned to caller.
	 *
	 * @param followRedirects
	 *            the new follow-redirects flag
	 */
	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	/**
	 * Sets the path for the request.
	 *
	 * @param path
	 *            The target path to set.
	 */
	public void setPath(String path) {
		// Not validated: the path is stored even on an invalid request, and an empty path makes
		// hasPath false.
		this.path = path;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
}
