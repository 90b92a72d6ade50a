package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the sync server stand-in: POST /directions (form fields deviceAddress, secret,
 * waypoints "lat,lng|lat,lng|...", mode) answers {"directionsResult":[route]} in the
 * directions-service layout. There is no road network here: each leg runs straight from one
 * waypoint to the next, its length by the haversine formula and its time by a speed per mode.
 */
public class DirectionsRoute implements HttpHandler {

    private static final double EARTH_RADIUS_M = 6371000.0;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(SyncServer.readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        List<double[]> points = new ArrayList<double[]>();
        String waypoints = form.get("waypoints");
        if (waypoints != null) {
            for (String p : waypoints.split("\\|")) {
                String[] ll = p.split(",");
                if (ll.length == 2) {
                    points.add(new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
                }
            }
        }
        String mode = form.get("mode") == null ? "driving" : form.get("mode");
        String json = "{\"directionsResult\":[" + (points.size() < 2 ? "" : route(points, mode)) + "]}";
        SyncServer.send(exchange, 200, "application/json", json.getBytes("UTF-8"));
    }

    private static double speed(String mode) {
        String m = mode.toLowerCase(Locale.US);
        return m.equals("walking") ? 1.4 : m.equals("bicycling") ? 4.2 : m.equals("transit") ? 8.3 : 13.9;
    }

    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    private static String route(List<double[]> points, String mode) {
        StringBuilder legs = new StringBuilder();
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] from = points.get(i);
            double[] to = points.get(i + 1);
            long metres = Math.round(distance(from, to));
            long seconds = Math.round(metres / speed(mode));
            String step = "{\"distance\":{\"value\":" + metres + "},\"duration\":{\"value\":" + seconds + "},"
                    + "\"html_instructions\":\"Head to " + to[0] + "," + to[1] + "\","
                    + "\"start_location\":{\"lat\":" + from[0] + ",\"lng\":" + from[1] + "},"
                    + "\"polyline\":{\"points\":\"" + escape(encode(points.subList(i, i + 2))) + "\"}}";
            legs.append(i > 0 ? "," : "").append("{\"distance\":{\"value\":").append(metres)
                    .append("},\"duration\":{\"value\":").append(seconds).append("},\"steps\":[").append(step).append("]}");
        }
        return "{\"summary\":\"" + mode + "\",\"copyrights\":\"straight lines between waypoints\",\"warnings\":[],"
                + "\"overview_polyline\":{\"points\":\"" + escape(encode(points)) + "\"},\"legs\":[" + legs + "]}";
    }

    /** The encoded-polyline form: each coordinate as a delta in 1e-5 degrees, in 5-bit chunks. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        long s = v < 0 ? ~(v << 1) : (v << 1);
        while (s >= 0x20) {
            out.append((char) ((0x20 | (s & 0x1f)) + 63));
            s >>= 5;
        }
        out.append((char) (s + 63));
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
