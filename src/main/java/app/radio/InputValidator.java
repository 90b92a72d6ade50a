package app.radio;

/**
 * Interface for input validation
 */
public interface InputValidator {
    /**
     * Returns true when the current input does not pass validation.
     */
    boolean isInvalid();

}
