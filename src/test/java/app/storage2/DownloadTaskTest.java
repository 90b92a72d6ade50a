package app.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import transfer.TransferRequest;

/** A document downloaded over HTTP into the listener's file (PDF and video screens). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A write that fails midway (the storage full) leaves an empty file at onComplete, which the
     * screens take for a failed download, not the part written before the failure.
     */
    @Test
    public void aWriteFailingMidwayLeavesNoPartOfTheDocument() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            byte[] body = new byte[8192];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final File file = tmp.newFile("doc.pdf");
        final URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf");
        final long[] lengthAtComplete = {-1};
        try {
            new DownloadTask().startDownload(new DownloadTask.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onComplete() {
                    lengthAtComplete[0] = file.length();
                }

                @Override
                public URL getDownloadURL() {
                    return url;
                }

                @Override
                public FileOutputStream getOutputFile() {
                    try {
                        return new FileOutputStream(file) {
                            private int writes;

                            @Override
                            public void write(byte[] b, int off, int len) throws IOException {
                                if (++writes > 1) {
                                    throw new IOException("No space left on device");
                                }
                                super.write(b, off, len);
                            }
                        };
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public TransferRequest getProxySettings() {
                    return new TransferRequest("", -1, "", "", false, false, true, false, false, false);
                }
            });
            for (int i = 0; i < 200 && lengthAtComplete[0] < 0; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        } finally {
            server.stop(0);
        }
        assertTrue("onComplete ran", lengthAtComplete[0] >= 0);
        assertEquals(0, lengthAtComplete[0]);
    }
}
