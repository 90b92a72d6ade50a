package directions;

/**
 * A geographic location expressed in microdegrees.
 *
 */
public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;
    private final double latitude;
    private final double longitude;

    /**
     * Create a new geographic point.
     *
     * @param latitudeE6 Latitude measured in millionths of a degree
     * @param longitudeE6 Longitude measured in millionths of a degree
     */
    public GeoPoint(final int latitudeE6, final int longitudeE6) {
        // Both forms are kept: doubles for callers, exact integers for the text form and hashing.
        // E.g. 52500000 gives 52.5 degrees.
        this.latitude = latitudeE6 / 1000000.0;
        this.longitude = longitudeE6 / 1000000.0;
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    /**
     * From degrees; the exact form is rounded to whole microdegrees.
     */
    public GeoPoint(final double latitude, final double longitude) {
        this((int) Math.round(latitude * 1000000.0), (int) Math.round(longitude * 1000000.0));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the two microdegree values, through the text form.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "GeoPoint: Latitude: " + latitudeE6 + ", Longitude: " + longitudeE6;
    }

}
