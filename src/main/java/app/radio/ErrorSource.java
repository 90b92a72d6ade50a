package app.radio;

/**
 * Reports an error state and its text.
 */
public interface ErrorSource {
    /**
     * Whether an error state is present; getErrorText gives its text.
     */
    boolean hasError();

    String getErrorText();

}
