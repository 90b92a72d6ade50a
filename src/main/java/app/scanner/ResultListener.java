package app.scanner;

/**
 * Marker for the listeners an overlay passes its results to; each overlay casts them to the
 * listener type it calls.
 */
public interface ResultListener {
}
