/*
 * Declares unindexed availability and permission flags, plus map type and heading strings.
 */
package app.model4;

public interface MapInfo {
    boolean isAvailable();
    boolean isAllowed();
    String getMapType();
    String getHeading();
}
