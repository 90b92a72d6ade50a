package app.radio;

/**
 * The question screen hosting the fields: told when a field is touched or used, so that it
 * clears the text focus of its components.
 */
public interface BaseScreenView {
    void clearComponentFocus();
}
