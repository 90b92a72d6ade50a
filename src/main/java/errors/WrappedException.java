/*
 * A checked exception whose only content is a cause throwable.
 */
package errors;

public class WrappedException extends Exception {
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
