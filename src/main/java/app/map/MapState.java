package app.map;

/**
 * The state of the map screen that the platform keeps between screens; no members are used yet.
 */
public interface MapState {
}
