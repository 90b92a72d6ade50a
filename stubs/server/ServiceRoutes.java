package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

/**
 * The sync-server stand-in's answers to the client's other calls (part of the stand-in, see
 * {@link SyncServer}):
 * <ul>
 * <li>POST /auth/ldap/authenticate {"id","password"} and /auth/ldap/get-aduser-by-id {"id"} or
 * -by-email {"email"}: checked against the users of &lt;folder&gt;/users/&lt;id&gt;.properties
 * (password, dn and any further attributes, e.g. mail, cn);</li>
 * <li>POST /event-service/v1/publish [events]: appended, one JSON line each, to
 * &lt;folder&gt;/events/published.jsonl;</li>
 * <li>GET /ui/token-exchange/device: a fresh {"auth_token"}, also written to
 * &lt;folder&gt;/tokens/&lt;participant id&gt;;</li>
 * <li>POST /dmut (multipart uploads): each part written to &lt;folder&gt;/uploads/.</li>
 * </ul>
 * Every route wants a Basic Authorization header and answers 401 without one.
 */
public class ServiceRoutes {

    private static final SecureRandom random = new SecureRandom();

    public static void register(final File folder) {
        SyncServer.route("/auth/ldap/authenticate", new Route() {
            @Override
            void answer(HttpExchange exchange, byte[] body) throws Exception {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                Properties user = findUser(folder, "id", request.optString("id"));
                if (user == null || !user.getProperty("password", "").equals(request.optString("password"))) {
                    json(exchange, 401, new JSONObject().put("status", "fail").put("errorCode", 49)
                            .put("errorMessage", "invalid credentials"));
                    return;
                }
                json(exchange, 200, new JSONObject().put("status", "success").put("id", user.getProperty("id"))
                        .put("dn", dnOf(user)));
            }
        });
        HttpHandler lookup = new Route() {
            @Override
            void answer(HttpExchange exchange, byte[] body) throws Exception {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                boolean byEmail = exchange.getRequestURI().getPath().endsWith("-by-email");
                Properties user = byEmail ? findUser(folder, "mail", request.optString("email"))
                        : findUser(folder, "id", request.optString("id"));
                if (user == null) {
                    json(exchange, 404, new JSONObject().put("status", "fail").put("errorMessage", "user not found"));
                    return;
                }
                JSONObject attributes = new JSONObject();
                for (String name : user.stringPropertyNames()) {
                    if (!name.equals("password") && !name.equals("dn")) {
                        attributes.put(name, new JSONArray().put(user.getProperty(name)));
                    }
                }
                json(exchange, 200, new JSONObject().put("status", "success").put("dn", dnOf(user))
                        .put("attributes", attributes));
            }
        };
        SyncServer.route("/auth/ldap/get-aduser-by-id", lookup);
        SyncServer.route("/auth/ldap/get-aduser-by-email", lookup);
        SyncServer.route("/event-service/v1/publish", new Route() {
            @Override
            void answer(HttpExchange exchange, byte[] body) throws Exception {
                JSONArray events = new JSONArray(new String(body, StandardCharsets.UTF_8));
                File dir = new File(folder, "events");
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(dir, "published.jsonl"), true)) {
                    for (int i = 0; i < events.length(); i++) {
                        out.write((events.get(i).toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                json(exchange, 200, new JSONObject().put("published", events.length()));
            }
        });
        SyncServer.route("/ui/token-exchange/device", new Route() {
            @Override
            void answer(HttpExchange exchange, byte[] body) throws Exception {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                // kept under the participant id of the device's Basic credentials (id:secret)
                String credentials = new String(Base64.getDecoder().decode(
                        exchange.getRequestHeaders().getFirst("Authorization").substring(6).trim()), StandardCharsets.UTF_8);
                File dir = new File(folder, "tokens");
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(dir, credentials.split(":", 2)[0]))) {
                    out.write(token.getBytes(StandardCharsets.UTF_8));
                }
                json(exchange, 200, new JSONObject().put("auth_token", token));
            }
        });
        SyncServer.route("/dmut", new Route() {
            @Override
            void answer(HttpExchange exchange, byte[] body) throws Exception {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                int at = type == null ? -1 : type.indexOf("boundary=");
                if (at < 0) {
                    json(exchange, 400, new JSONObject().put("status", "fail").put("errorMessage", "multipart expected"));
                    return;
                }
                File dir = new File(folder, "uploads");
                dir.mkdirs();
                int stored = storeParts(body, ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1), dir);
                json(exchange, 200, new JSONObject().put("stored", stored));
            }
        });
    }

    /** A route that wants Basic authorization and answers 500 when its body fails. */
    abstract static class Route implements HttpHandler {
        abstract void answer(HttpExchange exchange, byte[] body) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] body = SyncServer.readAll(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                SyncServer.send(exchange, 401, "text/plain", "authorization required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                answer(exchange, body);
            } catch (Exception e) {
                SyncServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        SyncServer.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Properties findUser(File folder, String key, String value) throws IOException {
        File[] files = new File(folder, "users").listFiles();
        if (files == null || value == null || value.isEmpty()) {
            return null;
        }
        for (File file : files) {
            Properties user = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                user.load(in);
            }
            if (!user.containsKey("id")) {
                user.setProperty("id", file.getName().replace(".properties", ""));
            }
            if (value.equalsIgnoreCase(user.getProperty(key))) {
                return user;
            }
        }
        return null;
    }

    static String dnOf(Properties user) {
        return user.getProperty("dn", "uid=" + user.getProperty("id"));
    }

    /** Writes each part that names a filename into dir; returns how many. */
    static int storeParts(byte[] body, byte[] boundary, File dir) throws IOException {
        int stored = 0;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headStart = start + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int nameAt = head.indexOf("filename=\"");
            if (nameAt >= 0) {
                String name = new File(head.substring(nameAt + 10, head.indexOf('"', nameAt + 10))).getName();
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(body, headEnd + 4, next - 2 - (headEnd + 4));
                }
                stored++;
            }
            start = next;
        }
        return stored;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
