package app.radio;

/**
 * A field that checks its input and keeps the error text for it.
 */
public interface ErrorTextProvider {
    void validate();
}
