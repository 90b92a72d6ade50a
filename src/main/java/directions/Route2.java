package directions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Route of GeoPoints and RouteSteps with a total distance. After each merge, encodedPolyline is
 * recomputed from all points.
 */
public class Route2 {

    private final List points;
    private final List steps;
    private int distance;
    private String encodedPolyline;
    private String summary;
    private String copyrights;
    private String warnings;

    public Route2() {
        points = new ArrayList();
        steps = new ArrayList();
    }

    /**
     * Decodes an encoded polyline into a list of {@link GeoPoint}s.
     *
     * @param encoded An encoded polyline
     * @return The decoded points
     */
    public static List decodePolyline(final String encoded) {
        // Precision is 1e-5 degree. A null string throws NullPointerException. Input ending
        // mid-value throws StringIndexOutOfBoundsException.
        final int len = encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        final List points = new ArrayList();

        while (index < len) {
            int shift = 0;
            int result = 0;
            while (true) {
                // Each character carries 5 bits plus 63. Bit 0x20 set means another chunk follows,
                // lowest chunk first.
                final int b = encoded.charAt(index++) - 63;

                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20) {
                    break;
                }
            }
            // The low bit is the sign: odd values decode to ~(result >> 1). Each value is a delta
            // added to the previous point. E.g. 'A' is +1 and '@' is -1.
            lat += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            while (true) {
                final int b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20) {
                    break;
                }

            }
            lng += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));

            // Scales 1e-5 degree units to microdegrees, i.e. multiplies by 10. "AA" gives
            // GeoPoint(10, 10).
            final GeoPoint p = new GeoPoint((int) ((lat * 1E6) / 100000.0), (int) ((lng * 1E6) / 100000.0));

            points.add(p);
        }

        return points;
    }

    /**
     * Encodes a non-negative value as polyline characters, five bits at a time.
     */
    private static String encodeValue(int v) {
        // Precondition: v is non-negative, which encodeSigned ensures. E.g. 2 encodes as 'A'.
        final StringBuffer output = new StringBuffer();
        while (v >= 0x20) {
            final int c = (0x20 | (v & 0x1f)) + 63;
            output.append((char) c);
            v >>= 5;
        }
        v += 63;
        output.append((char) v);
        return output.toString();
    }

    private static String encodeSigned(final int v) {
        // Doubles v and inverts negatives, so the low bit marks the sign: 1 gives 2, and -1 gives
        // 1.
        final int x = v << 1;
        return encodeValue(v < 0 ? ~x : x);
    }

    private static int toFixedE5(final double value) {
        // Uses floor, not rounding, so negatives move away from zero: -0.000015 gives -2.
        return (int) Math.floor(value * 100000.0);
    }

    /**
     * Adds the decoded polyline points to the route
     *
     * @param encodedPoints An encoded polyline
     */
    public void addEncodedPoints(final String encodedPoints) {
        final List points = decodePolyline(encodedPoints);
        addPoints(points);
    }

    /**
     * Adds polyline points to the route
     *
     * @param points List of polyline points
     */
    public void addPoints(final List points) {
        this.points.addAll(points);
    }

    /**
     * Include a route leg
     *
     * @param step {@link RouteStep} to include in the route
     */
    public void addStep(final RouteStep step) {
        this.steps.add(step);
    }

    /**
     * Merge a route with another, including route points and route legs which
     * will be appended. Distance is added.
     *
     * @param route Route to merge
     */
    public void merge(final Route2 route) {
        if (route == null) {
            return;
        }

        if (route.getPoints() != null) {
            addPoints(route.getPoints());
        }

        distance = distance + route.getDistance();

        if (route.getSteps() != null) {
            // Steps are appended as the same objects, not copies.
            for (int i = 0; i < route.getSteps().size(); i++) {
                addStep((RouteStep) route.getSteps().get(i));
            }
        }

        // Re-encodes from all points, so the polyline always matches the merged point list.
        this.encodedPolyline = this.encodePoints();
    }

    /**
     * Encodes the route points as a polyline
     *
     * @return An encoded polyline
     */
    public String encodePoints() {
        // Each point is written as its change from the previous one. The first point is measured
        // from 0,0.
        final StringBuffer str = new StringBuffer();
        final Iterator it = points.iterator();
        int prevLat = 0;
        int prevLng = 0;
        while (it.hasNext()) {
            final GeoPoint point = (GeoPoint) it.next();
            final int lat = toFixedE5(point.getLatitude());
            final int lng = toFixedE5(point.getLongitude());
            str.append(encodeSigned(lat - prevLat));
            str.append(encodeSigned(lng - prevLng));
            prevLat = lat;
            prevLng = lng;
        }
        return str.toString();
    }

    /**
     * Returns the total distance of the route
     *
     * @return The total distance of the route
     */
    public int getDistance() {
        return distance;
    }

    /**
     * Gets the points of the route
     *
     * @return a list of {@link GeoPoint}
     */
    public List getPoints() {
        return points;
    }

    /**
     * Gets all route legs
     *
     * @return a list of {@link RouteStep}
     */
    public List getSteps() {
        return steps;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

    public void setEncodedPolyline(final String encodedPolyline) {
        this.encodedPolyline = encodedPolyline;
    }

    public void setCopyrights(final String copyrights) {
        this.copyrights = copyrights;
    }

    public void setWarnings(final String warnings) {
        this.warnings = warnings;
    }

    public void setDistance(final int distance) {
        this.distance = distance;
    }

}
