/*
 * Wraps the socket factory of a default-initialised TLS context and, on each socket it creates,
 * enables every supported protocol whose name starts with "TLS" while leaving cipher suites at
 * their defaults. Each createSocket overload forwards to the delegate and passes the result
 * through the same enabling step; the cipher-suite getters forward unchanged.
 */
package app.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory that enables every TLS protocol version the created sockets support.
 *
 */
public class TlsCompatSocketFactory extends SSLSocketFactory {

	// Hold a reference to the delegating factory
	private SSLSocketFactory delegate = null;

	/**
	 * Passing null for key managers, trust managers and random source makes the context use the
	 * platform defaults for each; failures propagate as the declared checked exceptions.
	 */
	public TlsCompatSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		this.delegate = context.getSocketFactory();
	}

	/**
	 * Enables all supported TLS protocol versions on an SSL socket, keeping the platform's default cipher suites.
	 *
	 * @param socket
	 *            the socket to be activated
	 * @return the activated socket
	 */
	private Socket enableSupportedProtocolsAndCiphers(Socket socket) {
		// Null or non-SSL sockets come back untouched. With supported protocols {"SSLv3", "TLSv1",
		// "TLSv1.2"} only "TLSv1" and "TLSv1.2" are set; if none match, the socket keeps its
		// existing parameters.
		if ((socket != null) && (socket instanceof SSLSocket)) {
			SSLSocket ss = (SSLSocket) socket;
			List<String> protocols = new ArrayList<String>();
			for (String protocol : ss.getSupportedProtocols()) {
				if (protocol != null && protocol.startsWith("TLS")) {
					protocols.add(protocol);
				}
			}

			if (!protocols.isEmpty()) {
				// Starting from the socket's own SSLParameters and changing only the protocol list
				// keeps its current cipher suites and other settings.
				SSLParameters params = ss.getSSLParameters();
				params.setProtocols(protocols.toArray(new String[protocols.size()]));
				ss.setSSLParameters(params);
			}
		}

		return socket;
    }

	@Override
	public Socket createSocket() throws IOException {
		// Also covers the unconnected socket, so the protocols are already set when it later
		// connects.
		return enableSupportedProtocolsAndCiphers(delegate.createSocket());
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an existing socket s, such as a proxy tunnel; autoClose is forwarded
		// unchanged.
		return enableSupportedProtocolsAndCiphers(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableSupportedProtocolsAndCiphers(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		return enableSupportedProtocolsAndCiphers(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableSupportedProtocolsAndCiphers(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return enableSupportedProtocolsAndCiphers(delegate.createSocket(address, port, localAddress, localPort));
	}
}
