/*
 * Sends one byte array as a chunked HTTP POST, optionally through an HTTP proxy with Basic proxy
 * credentials, and hands back the response body as a DataInput. The open connection and its
 * response stream stay in fields until the next open, close or cancel, and the text of the last
 * failure is kept for getUserAgent. Uploaded byte counts and response reading are reported to a
 * TransferListener when one is given, and the stages of open are reported as numeric codes to a
 * ProgressListener.
 */
package app.core;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Hashtable;

import app.codec.Base64Codec;
import app.zentarix.TransferListener;
import transfer.CountingDataInput;
import transfer.ProgressListener;
import transfer.TransferChannel;
import transfer.TransferRequest;

public class HttpDataConnection implements TransferChannel {

    private HttpURLConnection connection = null;

    private InputStream inputStream = null;

    /**
     * Set to the failing exception's text whenever open throws and cleared by close, so it is null
     * after a successful open.
     */
    private String errorMessage = null;

    @Override
    public String getUserAgent() {
        // Returns the text of the last failure from open, or null.
        return errorMessage;
    }

    @Override
    public DataInput open(String urlString, byte[] content, int connectTimeout, int readTimeout, TransferRequest request, Hashtable requestProperties, boolean exchange, TransferListener transferListener, ProgressListener progressListener) throws Exception {

        // Releases any stream and connection from an earlier call before opening a new one, so one
        // instance carries only one request at a time.
        close();

        // Stays 2 for network failures and is raised to 3 just before the HTTP error is thrown, so
        // the IOException handler reports which case occurred.
        int failStatus = 2;
        try {
            URL url = new URL(urlString);
            try {
                // This property and setFollowRedirects below are process-wide settings that affect
                // every HttpURLConnection in the app, not only this one.
                System.setProperty("http.keepAlive", "false");
                Proxy proxy = null;
                if (request.isValid()) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(request.getHost(), request.getPort()));
                }
                HttpURLConnection.setFollowRedirects(true);
                if (request.isValid() && proxy != null) {
                    this.connection = (HttpURLConnection) url.openConnection(proxy);
                } else {
                    this.connection = (HttpURLConnection) url.openConnection();
                }
                // Proxy credentials are added only when a proxy is in use: the request's path and
                // referer, joined by a colon and Base64-encoded, form a Basic Proxy-Authorization
                // header.
                if (request.hasPath() && proxy != null) {
                    String authPath = request.getPath();
                    String authReferer = request.getReferer();
                    String authString = authPath + ":" + authReferer;
                    String proxyAuthorization = new String(Base64Codec.encode(authString.getBytes(Charset.defaultCharset())), Charset.defaultCharset());
                    this.connection.setRequestProperty("Proxy-Authorization", "Basic " + proxyAuthorization);
                }
                this.connection.setConnectTimeout(connectTimeout);
                this.connection.setReadTimeout(readTimeout);
                // Caller-supplied headers are applied after the proxy header, so a
                // Proxy-Authorization key here replaces it.
                if (requestProperties != null) {
                    for (Object key : requestProperties.keySet()) {
                        this.connection.setRequestProperty(String.valueOf(key), String.valueOf(requestProperties.get(key)));
                    }
                }
                this.connection.setRequestMethod("POST");
                this.connection.setDoOutput(true);
                this.connection.setDoInput(true);
                // Chunked streaming sends the body without buffering all of it to learn its
                // length; setChunkedStreamingMode must come before getOutputStream.
                this.connection.setChunkedStreamingMode(4096);
                // Progress codes: 10 before connecting, 11 once the body stream is open, 12 after
                // the body is sent, 3 on an HTTP error status, 2 on other IOExceptions, 1 on any
                // other failure.
                if (progressListener != null) progressListener.onProgress(10);
                OutputStream outputStream = this.connection.getOutputStream();
                try {
                    if (progressListener != null)
                        progressListener.onProgress(11);

                    // The next lines are distributing the data transfer in chunks of 4k bytes (4096 bytes)
                    int chunkSize = 4096;
                    int offset = 0;
                    int dataLength = content.length;
                    // For example, 10000 bytes are written as 4096, 4096 and then 1808 in the
                    // final branch; empty content writes nothing, and a null array throws.
                    while (offset < dataLength) {
                        if (dataLength - offset > chunkSize) {
                            byte[] dataChunk = Arrays.copyOfRange(content, offset, offset + chunkSize);
                            offset += chunkSize;
                            outputStream.write(dataChunk);
                            if (transferListener != null) transferListener.addUploadBytes(chunkSize);
                            // Each full chunk is counted with the TransferListener and flushed
                            // before the next one, while the final piece is counted and then sent
                            // when the stream is closed.
                            outputStream.flush();
                        } else {
                            byte[] dataChunk = Arrays.copyOfRange(content, offset, dataLength);
                            offset += dataChunk.length;
                            outputStream.write(dataChunk);
                            if (transferListener != null) transferListener.addUploadBytes(dataChunk.length);
                            break;
                        }
                    }
                } finally {
                    outputStream.close();
                }
                if (progressListener != null)
                    progressListener.onProgress(12);
                // An HTTP error status (400 and up) is reported as progress 3, a failure to reach
                // the server as progress 2.
                int responseCode = this.connection.getResponseCode();
                if (responseCode >= 400) {
                    failStatus = 3;
                    throw new IOException("HTTP " + responseCode + " " + this.connection.getResponseMessage());
                }
                // Kept in a field so that close, or the next open, can release it.
                this.inputStream = this.connection.getInputStream();
                if (transferListener != null) {
                    return new CountingDataInput(new DataInputStream(this.inputStream), transferListener);
                }
                return new DataInputStream(this.inputStream);
            } catch (IOException e) {
                if (progressListener != null)
                    progressListener.onProgress(failStatus);
                errorMessage = e.toString();
                throw e;
            } catch (Exception e) {
                if (progressListener != null)
                    progressListener.onProgress(1);
                errorMessage = e.toString();
                throw e;
            }
        } catch (MalformedURLException mue) {
            if (progressListener != null)
                progressListener.onProgress(1);
            errorMessage = mue.toString();
            throw mue;
        }
    }

    @Override
    public void finish() {
    }

    @Override
    public void cancel() {
        // Unlike close, cancel leaves the response stream and the stored failure text untouched.
        if (this.connection != null) {
            try {
                this.connection.disconnect();
            } catch (Exception e) {
            }
            this.connection = null;
        }
    }

    @Override
    public void close() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception e) {
            }
            this.inputStream = null;
        }
        if (this.connection != null) {
            try {
                this.connection.disconnect();
            } catch (Exception e) {
            }
            this.connection = null;
        }
        errorMessage = null;
    }

    @Override
    public void send(int connectTimeout, int readTimeout, TransferRequest transferRequest, Hashtable hashtable, boolean exchange, TransferListener transferListener, ProgressListener progressListener) {
    }

}
