package app.upload;

import android.util.Base64;

import app.core2.ZenlaroClientProxy;

import transfer.TransferRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Uploads the files that wait in the app's "upload" folder. Each waiting file has a meta file
 * beside it, named like the file plus ".meta", that describes it to the server. One upload POSTs
 * both as multipart/form-data, part "meta" (the meta file) and part "file" (the file), with the
 * given Basic authorization; on an HTTP 2xx answer both files are deleted.
 */
public class MetaFileUploader {

    private static final String META_SUFFIX = ".meta";
    private static final String BOUNDARY = "----upload-boundary-7MA4YWxk";

    private volatile boolean uploading = false;

    public boolean isUploading() {
        return uploading;
    }

    /** The meta files waiting in the upload folder, oldest first. */
    public File[] listMetaFiles() {
        File dir = new File(ZenlaroClientProxy.getInstance().getAppContext().getFilesDir(), "upload");
        File[] metaFiles = dir.listFiles((d, name) -> name.endsWith(META_SUFFIX));
        if (metaFiles == null) {
            return new File[0];
        }
        Arrays.sort(metaFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return metaFiles;
    }

    public boolean upload(String url, File metaFile, String basicAuth, TransferRequest proxyRequest) {
        String metaName = metaFile.getName();
        File file = new File(metaFile.getParentFile(), metaName.substring(0, metaName.length() - META_SUFFIX.length()));
        uploading = true;
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            if (proxyRequest != null && proxyRequest.isValid()) {
                connection = (HttpURLConnection) target.openConnection(
                        new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyRequest.getHost(), proxyRequest.getPort())));
                if (proxyRequest.hasPath()) {
                    String credentials = proxyRequest.getPath() + ":" + proxyRequest.getReferer();
                    connection.setRequestProperty("Proxy-Authorization",
                            "Basic " + Base64.encodeToString(credentials.getBytes(Charset.defaultCharset()), Base64.NO_WRAP));
                }
            } else {
                connection = (HttpURLConnection) target.openConnection();
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setChunkedStreamingMode(4096);
            connection.setRequestProperty("Authorization", "Basic " + basicAuth);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            OutputStream out = connection.getOutputStream();
            writePart(out, "meta", metaName, metaFile);
            if (file.exists()) {
                writePart(out, "file", file.getName(), file);
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(Charset.forName("UTF-8")));
            out.close();

            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                return false;
            }
            file.delete();
            metaFile.delete();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            uploading = false;
        }
    }

    private static void writePart(OutputStream out, String name, String fileName, File file) throws IOException {
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        out.write(head.getBytes(Charset.forName("UTF-8")));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.write("\r\n".getBytes(Charset.forName("UTF-8")));
    }
}
