/*
 * Requests a route for a list of waypoints and a travel mode from a directions endpoint next to
 * the sync URL, and caches the results in the context's route registry under the
 * waypoints-and-mode query. The constructor fills the ordered parameter map and the cache key.
 * fetch returns a cached route, or runs run on a worker thread and polls until it ends; the two
 * threads share the running, failed and response fields. fetch then parses the JSON reply, merges
 * its segments into one route and caches it only when its distance is positive.
 */
package directions;

import app.manager.AppSettings;

import app.manager.ManagerFactory;

import app.util.StringUtil;

import transfer.TransferChannel;

import app.json.JsonParser2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Fetches a directions route from the server's directions endpoint on a
 * background thread.
 *
 */
public class DirectionsFetcher implements Runnable {

    /**
     * Created at most once per instance, so a later fetch on the same object starts no thread and
     * reuses the first run's response and failed flag.
     */
    private Thread worker;
    private final ManagerFactory context;
    private final AppSettings settings;
    private boolean running;
    private boolean failed;
    private String response;
    /**
     * Insertion order is kept, so buildQuery emits deviceAddress, secret, waypoints, mode in that
     * order.
     */
    private LinkedHashMap params = new LinkedHashMap();
    /**
     * The cache key holds only the unencoded waypoints and mode, not the credentials.
     */
    private String query = null;

    /**
     * Creates a directions request for the given waypoints and travel mode.
     *
     * @param waypoints array of latitude/longitude geographic coordinates
     * @param travelMode The travel mode
     * @param context provides the settings, the client and the route registry
     */
    public DirectionsFetcher(final GeoPoint[] waypoints, final String travelMode, final ManagerFactory context) {
        this.context = context;
        // Must be set before addParams, which reads the user name and secret from it.
        settings = context.getOptionStore();
        addParams(waypoints, travelMode);
        // Must follow addParams, because it reads the waypoints and mode entries.
        buildQueryString();
    }

    /**
     * Encodes an individual request parameter.
     *
     * @param string The non-encoded value of a request parameter
     */
    private String encode(final String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (final UnsupportedEncodingException e) {

        }
        // Reached only if UTF-8 is unsupported; the value is then sent unencoded.
        return string;
    }

    private static String formatPoint(final GeoPoint latLng) {
        return StringUtil.doubleToString(latLng.getLatitude()) + "," + StringUtil.doubleToString(latLng.getLongitude());
    }

    /**
     * Each key and value is URL-encoded, and pairs are joined by '&'; the separator is added only
     * when another key follows, so there is no trailing '&'.
     */
    private String buildQuery() {
        final StringBuilder query = new StringBuilder();
        final Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
            final String key = (String) it.next();
            final String value = (String) params.get(key);
            query.append(encode(key));
            query.append("=");
            query.append(encode(value));
            if (it.hasNext()) {
                query.append("&");
            }
        }
        return query.toString();
    }

    private void addParams(final GeoPoint[] waypoints, final String travelMode) {
        params.put("deviceAddress", settings.getUserName());
        params.put("secret", String.valueOf(settings.getSecret()));
        final StringBuilder pointsBuilder = new StringBuilder();
        // Three points give "p0|p1|p2"; an empty array gives an empty waypoints value.
        for (int i = 0; i < waypoints.length; i++) {
            if (i > 0) {
                pointsBuilder.append("|");
            }
            pointsBuilder.append(formatPoint(waypoints[i]));
        }
        params.put("waypoints", pointsBuilder.toString());
        params.put("mode", travelMode);
    }

    private void buildQueryString() {
        query = "waypoints=" + params.get("waypoints") + "&mode=" + params.get("mode");
    }

    /**
     * Fetches the route from the server, or from the route registry if it was
     * fetched before.
     *
     * @return The route that was received.
     */
    public Route2 fetch() throws Exception {
        if (context.getRoutes().contains(query)) {
            return context.getRoutes().get(query);
        }
        // running is set to true before start; if it were set after start, a quick worker could
        // clear it first and the poll loop below would never end.
        if (worker == null) {
            failed = false;
            worker = new Thread(this);
            running = true;
            worker.start();
        }
        // This blocks the caller until run's finally clears running. An interrupt during sleep
        // propagates as InterruptedException.
        while (running) {
            Thread.sleep(50);
        }

        if (failed) {
            throw new DirectionsException("Could not connect to GoogleDirectionsService");
        }

        if (StringUtil.isBlank(response)) {
            throw new DirectionsException("GoogleDirectionsService response empty");
        }
        // The parser gives objects and arrays as Hashtables, an array keyed "0", "1", ...
        final Hashtable json = (Hashtable) ((Hashtable) new JsonParser2().parse(response)).get("directionsResult");

        Route2 route = null;

        if (json != null) {
            // Segments are looked up by the keys "0" to size-1. The first becomes the route, and
            // each later one is merged in, which appends its points and steps and adds its
            // distance.
            for (int x = 0; x < json.size(); x++) {
                final Route2 line = RouteParser.parseRoute(json.get(String.valueOf(x)));
                if (route == null) {
                    route = line;
                } else {
                    route.merge(line);
                }
            }
        }

        // A failed or zero-distance result is not cached, so a new fetcher retries it.
        if ((route == null) || (route.getDistance() <= 0)) {
            throw new DirectionsException("Route is empty");
        }
        context.getRoutes().put(query, route);
        return route;
    }

    @Override
    public void run() {
        final TransferChannel client = context.getPlatform().getHttpConnection();
        DataInputStream input = null;
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            final String url = context.getSyncManager().getSyncUrl();
            // A sync URL ending "/api/sync/v2" gives a base ending "/api". Without "/sync",
            // substring throws and the catch below marks the fetch failed.
            final String baseUrl = url.substring(0, url.indexOf("/sync"));
            input = (DataInputStream) client.open(baseUrl + "/directions", buildQuery().getBytes(), 15000, 30000, settings.getProxyRequest(), settings.getTransferProperties(), true, null, null);
            final byte[] buffer = new byte[8096];
            int read;
            while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, read);
            }
            response = new String(output.toByteArray(), "UTF-8");
        } catch (final Exception e) {
            failed = true;
        } finally {
            client.close();
            try {
                output.close();
            } catch (final Exception e) {
                // do nothing
            }
            // Cleared last, after response or failed is set, so fetch never sees a half-finished
            // run.
            running = false;
        }
    }

}
