package directions;

/**
 * An exception raised when a directions route could not be fetched.
 *
 */
public class DirectionsException extends Exception {

    /**
     * Creates a message exception.
     *
     * @param message A message representing the error that happened during the
     * communication with the server.
     */
    public DirectionsException(final String message) {
        // Message only. fetch raises it for a connection failure, an empty response or an empty
        // route.
        super(message);
    }
}
