/*
 * Downloads one URL in the background into a stream supplied by a DownloadListener and reports
 * percentage progress and completion to that listener on the UI thread. doInBackground stores its
 * first argument as the listener that onProgressUpdate and onPostExecute later read, so at least
 * one listener must be passed. resolveRedirects probes the URL first and may repoint downloadUrl.
 * The scheme of the resolved URL then picks the connection type, an optional proxy with Basic
 * credentials is applied, and the body is copied in chunks.
 */
package app.storage2;

import app.codec.Base64Codec;
import android.os.AsyncTask;
import android.os.Build;

import app.ui.helpers.IoUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import transfer.TransferRequest;

/**
 * Task to download data via HTTP and copy the data stream to a file.
 */
public class DownloadTask extends AsyncTask<DownloadTask.DownloadListener, Integer, Void> {

  /**
   * Set from the listener at the start of doInBackground, and overwritten by resolveRedirects when
   * the server answers with a redirect.
   */
  private URL downloadUrl;

  private DownloadListener listener;

  @Override
  protected void onPreExecute() {
  }

  /**
   * Get the real url redirects to.
   * @param urlString the original url.
   * @return If original url has redirect, return the url redirect to, otherwise return the given url itself.
   */
  private String resolveRedirects(final String urlString) {
    String url = urlString;
    HttpURLConnection conn = null;

    try {
      URL obj = new URL(url);
      conn = (HttpURLConnection) obj.openConnection();
      // Redirects must not be followed here, so that the status code and Location header of the
      // first response can be read.
      conn.setInstanceFollowRedirects(false);

      // connect
      conn.connect();

      // redirects?
      int status = conn.getResponseCode();
      // Covers 301, 302, 303, 305 and 307. Only one hop is resolved, so a chain of redirects stops
      // at the first Location.
      boolean redirect = status == HttpURLConnection.HTTP_MOVED_PERM ||
          status == HttpURLConnection.HTTP_MOVED_TEMP ||
          status == HttpURLConnection.HTTP_SEE_OTHER ||
          status == HttpURLConnection.HTTP_USE_PROXY ||
          status == 307;
      if (redirect) {
        String location = conn.getHeaderField("Location");
        if (location != null) {
          url = location;
          downloadUrl = new URL(location);
        }

      }

      conn.disconnect();
    } catch (Exception e) {
    }

    // If connecting fails, the exception is swallowed and the given string is returned unchanged.
    return url;
  }

  @Override
  protected Void doInBackground(final DownloadListener... params) {
    FileOutputStream outputFile = null;
    InputStream input = null;
    URLConnection connection = null;

    try {

      listener = params[0];

      outputFile = listener.getOutputFile();

      downloadUrl = listener.getDownloadURL();

      TransferRequest tr = listener.getProxySettings();
      // set the proxy
      Proxy proxy = null;
      if (tr.isValid()) {
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(tr.getHost(), tr.getPort()));
      }
      connection = null;

      // Downloading data.
      // If the url is redirected, use new url instead.
      String urlString = downloadUrl.toString();
      String realUrlString = resolveRedirects(urlString);
      // The scheme is checked on the resolved string, but the connection is opened on downloadUrl,
      // which resolveRedirects updated along with it.
      if (realUrlString.startsWith("https://")) {
        if (tr.isValid() && proxy != null) {
          connection = (HttpsURLConnection) downloadUrl.openConnection(proxy);
        } else {
          connection = (HttpsURLConnection) downloadUrl.openConnection();
        }

        if (connection != null) {
          // setFollowRedirects is static, so it changes redirect handling for every
          // HttpURLConnection created afterwards in the process.
          HttpsURLConnection.setFollowRedirects(true);
        }
      } else if (realUrlString.startsWith("http://")) {
        if (tr.isValid() && proxy != null) {
          connection = (HttpURLConnection) downloadUrl.openConnection(proxy);
        } else {
          connection = (HttpURLConnection) downloadUrl.openConnection();
        }

        if (connection != null) {
          HttpURLConnection.setFollowRedirects(true);
        }
      } else {
        if (tr.isValid() && proxy != null) {
          connection = downloadUrl.openConnection(proxy);
        } else {
          connection = downloadUrl.openConnection();
        }
      }

      if (connection != null) {
        // Proxy authentication, if required
        if (tr.hasPath() && proxy != null) {
          String path2 = tr.getPath();
          String referer = tr.getReferer();

          String userAndPassword =  path2 + ":" + referer;
          // Joins the two settings with a colon and encodes them for a Basic Proxy-Authorization
          // header, which is sent only when a proxy is in use.
          String authEncoded = new String(Base64Codec.encode(userAndPassword.getBytes(Charset.defaultCharset())), Charset.defaultCharset());

          connection.setRequestProperty("Proxy-Authorization", "Basic " + authEncoded);
        }

        // Only the connect phase is bounded, to 15 seconds; no read timeout is set here.
        connection.setConnectTimeout(15000);

        connection.connect();

        // This is -1 when the server sends no length, and that case skips progress reports below.
        int length = connection.getContentLength();

        // Avoid a division by zero when computing the progress.
        if (length == 0) {
          length = 1;
        }

        input = new BufferedInputStream(connection.getInputStream());
        byte[] buffer = new byte[1024];
        int bytesRead;
        long total = 0;

        while (true) {
          // Cancellation is checked before each read, so a cancelled task stops after the current
          // chunk and keeps what was already written.
          if (!isCancelled() && ((bytesRead = input.read(buffer)) != -1)) {
            total += bytesRead;
            if (length > 0) {
              // Gives the percentage of the declared length: 512 of 2048 bytes gives 25.
              publishProgress((int) (total * 100 / length));
            }

            if (outputFile != null) {
              outputFile.write(buffer, 0, bytesRead);
            }
          } else {
            break;
          }
        }

        if (outputFile != null) {
          outputFile.flush();
        }
      }
    } catch (Exception e) {
      // download failed, streams are closed below; the part written is dropped, so the listener
      // finds an empty file, which it takes for a failed download
      try {
        if (outputFile != null) {
          outputFile.getChannel().truncate(0);
        }
      } catch (Exception ignore) {
      }
    } finally {
      // The task closes the listener's stream itself, so the listener must not reuse it after the
      // download ends.
      IoUtils.closeQuietly(outputFile);
      IoUtils.closeQuietly(input);
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }

    return null;
  }

  @Override
  protected void onProgressUpdate(final Integer... progress) {
    listener.onProgress(progress[0]);
  }

  @Override
  protected void onPostExecute(final Void result) {
    // Not invoked for a cancelled task, because AsyncTask calls onCancelled instead and that is
    // not overridden here.
    listener.onComplete();
  }

  public AsyncTask<DownloadListener, Integer, Void> startDownload(final DownloadListener... params) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // From Honeycomb on, the thread pool executor lets several downloads run in parallel rather
      // than one after another.
      return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    return execute(params);
  }

  /**
   * Callback interface to get the download progress.
   */
  public interface DownloadListener {

    void onProgress(final int progress);

    void onComplete();

    URL getDownloadURL();

    FileOutputStream getOutputFile();

    TransferRequest getProxySettings();

  }

}
