package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Stand-in for the sync server (the real one can't be had): a small HTTP server on 127.0.0.1.
 * POST /sync speaks the binary protocol of sync/SyncPayloadBuilder (request) and
 * sync/DownloadSession (response), see {@link SyncProtocol}. It hands out the synevels, master
 * data and documents defined in plain files of the folder it is started with, acknowledges what
 * the client uploads and writes received replies to &lt;folder&gt;/replies/. GET /app/... serves the
 * files of &lt;folder&gt;/app/ (the sample's HTML5 app).
 * <p>
 * In-process: {@code String url = SyncServer.start(folder, 0)}; command line:
 * {@code java server.SyncServer <folder> [port]}. Other routes can be added with
 * {@link #route(String, HttpHandler)}.
 */
public class SyncServer {

    private static HttpServer server;
    private static SyncProtocol protocol;

    /**
     * Starts the server (port 0 = any free port) and returns the sync URL, e.g.
     * http://127.0.0.1:40123/sync. A running server is stopped first.
     */
    public static synchronized String start(File folder, int port) throws IOException {
        stop();
        protocol = new SyncProtocol(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sync", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = readAll(exchange.getRequestBody());
                byte[] reply;
                try {
                    reply = protocol.handle(userOf(exchange.getRequestURI()), body);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                    return;
                }
                send(exchange, 200, "application/octet-stream", reply);
            }
        });
        ServiceRoutes.register(folder);
        server.createContext("/directions", new DirectionsRoute());
        server.createContext("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // the HTML5 apps of questions 32/34: files of <folder>/app/
                File root = new File(folder, "app").getCanonicalFile();
                File file = new File(root, exchange.getRequestURI().getPath().substring(5)).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, type != null ? type : "application/octet-stream", java.nio.file.Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        return getBaseUrl() + "/sync";
    }

    /** http://127.0.0.1:port of the running server. */
    public static synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a route to the running server. */
    public static synchronized void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The protocol state of the running server (definitions folder, per-user state). */
    public static synchronized SyncProtocol getProtocol() {
        return protocol;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static String userOf(URI uri) {
        String q = uri.getRawQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                if (part.startsWith("u=")) return part.substring(2);
            }
        }
        return "0";
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SyncServer <folder> [port]");
            System.exit(2);
        }
        String url = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8088);
        System.out.println("Sync server stand-in: " + url);
    }
}
