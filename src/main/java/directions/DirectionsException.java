package directions;

/**
 * An exception raised when a directions route could not be fetched.
 *
 */
public class DirectionsException extends Exception {

    /**
     * Creates a message exception.
     *
     * @param s A message representing the error that happened during the
     * communication with the server.
     */
    public DirectionsException(final String s) {
        // Message only. fetch raises it for a connection failure, an empty response or an empty
        // route.
        super(s);
    }
}
