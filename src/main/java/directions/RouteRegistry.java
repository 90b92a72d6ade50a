package directions;

import java.util.Hashtable;

/**
 * The routes the directions endpoint gave this client, by their query (waypoints and mode), so a
 * route is fetched once per run.
 */
public class RouteRegistry {

    private final Hashtable routes = new Hashtable();

    public synchronized boolean contains(final String query) {
        return routes.containsKey(query);
    }

    public synchronized Route2 get(final String query) {
        return (Route2) routes.get(query);
    }

    public synchronized void put(final String query, final Route2 route) {
        routes.put(query, route);
    }
}
