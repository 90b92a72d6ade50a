/*
 * Opens an HTTP or HTTPS connection to a resolved URL, optionally through an HTTP proxy with Basic
 * proxy credentials, then applies the User-Agent suffix, extra headers and timeouts before the
 * request starts. For a POST the constructor only connects and leaves the body to
 * openOutputStream; for a GET it reads the status and rejects non-success codes and oversized
 * declared bodies up front. All methods share the one connection field, which close disconnects
 * and clears; the status, message and error-body accessors return -1 or null on failure and feed
 * openInputStream's error messages.
 */
package app.http;

import android.os.Build;

import app.events3.EventOptions;
import app.transport.TransportDriver;
import app.util.DataUtils;
import app.util.StringUtil;
import app.codec.Base64Codec;
import connection.Connection;
import transfer.TransferRequest;
import urls.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnection implements Connection {

	private HttpURLConnection connection;

	/**
	 * Throws HttpException when no connection object is produced, when a GET returns a code
	 * outside TransportDriver.successCodes, or when its declared length exceeds maxReadSize;
	 * transferRequest must be non-null because isValid is called on it unconditionally.
	 */
	public HttpConnection(EventOptions options, short method, String url, TransferRequest transferRequest, Hashtable
			headerFieldsToBeAdded, boolean acceptNonTrustworhtySSLCerts, int maxReadSize, String userAgentSuffix,
	                      int connectTimeout, int readTimeout) throws Exception {
		options.getClient();
		String urlToUse = UrlUtils.resolve(url);
		URL theURL = new URL(urlToUse);
		// setFollowRedirects is static, so this sets the redirect default for every
		// HttpURLConnection created afterwards in the process, not only this one.
		HttpURLConnection.setFollowRedirects(true);
		if (transferRequest.isValid()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(transferRequest.getHost(), transferRequest
					.getPort()));
			connection = (HttpURLConnection) theURL.openConnection(proxy);
		} else {
			connection = (HttpURLConnection) theURL.openConnection();
		}

		if (connection == null) {
			throw new HttpException("Couldn't establish connection to " + url);
		}

		if (connection instanceof HttpsURLConnection) {
			// on older platforms enable all TLS protocol versions the sockets support
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
				httpsURLConnection.setSSLSocketFactory(new TlsCompatSocketFactory());
			}
		}

		if (transferRequest.isValid()) {
			// Credentials are sent only when hasPath is true, with getPath as the user part and
			// getReferer as the password part; for "u" and "p" the joined "u:p" encodes to "dTpw",
			// giving the header "Basic dTpw".
			if (transferRequest.hasPath()) {
				String username = transferRequest.getPath();
				String password = transferRequest.getReferer();
				String combined = username + ":" + password;

				byte[] base64bytes = Base64Codec.encode(combined.getBytes(Charset.defaultCharset()));
				String base64 = new String(base64bytes, Charset.defaultCharset());
				String header = "Basic " + base64;

				connection.setRequestProperty("Proxy-Authorization", header);
			}
		}

		/* set HTTP user agent string */
		if (!StringUtil.isBlank(userAgentSuffix)) {
			String userAgent = connection.getRequestProperty("User-Agent");
			if (userAgent == null) {
				// With a current agent of "Dalvik/2.1.0" and suffix "App" the result is
				// "Dalvik/2.1.0, App"; a blank agent yields just "App".
				userAgent = System.getProperty("http.agent");
			}
			// Appends the suffix to the current or default User-Agent value, separated by a comma.
			connection.setRequestProperty("User-Agent", StringUtil.isBlank(userAgent) ? userAgentSuffix
					: userAgent + ", " + userAgentSuffix);
		}

		/* add HTTP headers to the request */
		if (headerFieldsToBeAdded != null) {
			// Extra headers are applied after the User-Agent, so a "User-Agent" key here replaces
			// the suffixed value; each value is cast to String.
			@SuppressWarnings("unchecked")
			Enumeration<String> keys = headerFieldsToBeAdded.keys();
			while (keys.hasMoreElements()) {
				String header = keys.nextElement();
				String value = (String) headerFieldsToBeAdded.get(header);
				connection.setRequestProperty(header, value);
			}
		}

		// Both timeouts are in milliseconds, and 0 means wait without limit.
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);

		connection.setDoInput(true);

		// Try to set the method: -1 and 1 send a POST, 0 sends a GET.
		if (method == -1 || method == 1) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// setDoOutput must come before connect; once connected, the caller writes the body
			// through openOutputStream and reads the status later.
			connection.connect();
		} else if (method == 0) {
			connection.setRequestMethod("GET");

			// Check the response code. If it is not success, throws HttpException.
			int responseCode = connection.getResponseCode();

			if (!DataUtils.containsInt(TransportDriver.successCodes, responseCode)) {
				// A 404 reply with reason "Not Found", for example, yields the message "404-Not
				// Found".
				String message = responseCode + "-" + connection.getResponseMessage();
				connection.disconnect();
				throw new HttpException(message);
			}

			// Check the return length. It must not exceed the maximum read size.
			int contentLength = connection.getContentLength();
			if (contentLength != -1) { // -1 means: No information available!
				// The bound is strict: with maxReadSize 1000 a length of 1000 passes and 1001
				// fails; responses without a Content-Length skip this check.
				if (contentLength > maxReadSize) {
					connection.disconnect();
					throw new HttpException("The content length exceeds the read size limit of "
							+ maxReadSize + " bytes.");
				}
			}
		} else {
			throw new IllegalArgumentException("Request method was not recognized: " + method);
		}
	}

	/**
	 * Copies the stream in 8096-byte chunks into memory until read returns -1, then decodes all
	 * bytes as UTF-8; a null stream gives null.
	 */
	private String readFully(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return null;
		}

		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();

		byte[] b = new byte[8096];
		int size;
		while ((size = inputStream.read(b, 0, 8096)) != -1) {
			byteOS.write(b, 0, size);
		}

		return new String(byteOS.toByteArray(), "UTF-8");
	}

	/**
	 * Returns null both when there is no error stream and when reading it throws.
	 */
	public String getErrorBody() {
		String result = null;

		try {
			InputStream errorInputStream = connection.getErrorStream();
			result = readFully(errorInputStream);
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Narrows the int status to short; -1 is returned if the lookup throws.
	 */
	public short getResponseCode() {
		short result = -1;

		try {
			int responseCode = connection.getResponseCode();
			result = (short) responseCode;
		} catch (Exception e) {

		}

		return result;
	}

	public String getResponseMessage() {
		String result = null;

		try {
			result = connection.getResponseMessage();
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * The field is cleared in finally even when disconnect throws, so a second close does nothing
	 * and openOutputStream afterwards throws IOException.
	 */
	@Override
	public void close() throws IOException {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				throw new IOException("Could not close HTTP connection");
			} finally {
				connection = null;
			}
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		if (connection == null) {
			throw new IOException("could not return InputStream for HTTP Connection");
		} else {
			return connection.getOutputStream();
		}
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// An IOException from getInputStream, as HttpURLConnection raises for error statuses, is
		// rethrown with status, reason and error body appended, e.g. "..., ResponseCode=500,
		// ResponseMessage=Internal Server Error, ErrorStream=...", keeping the original as cause;
		// any other exception, such as a NullPointerException after close, becomes a plain
		// IOException.
		InputStream result;
		try {
			result = connection.getInputStream();
		} catch (IOException e) {
			String message = e.getMessage();
			message += ", ResponseCode=" + getResponseCode();
			message += ", ResponseMessage=" + getResponseMessage();
			message += ", ErrorStream=" + getErrorBody();
			IOException newIoException = new IOException(message, e);
			throw newIoException;
		} catch (Exception e) {
			throw new IOException("Could not return InputStream for HTTP Connection");
		}

		return result;
	}
}
