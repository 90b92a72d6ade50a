package screen;

/**
 * Generic screen functionality.
 *
 */
public interface Refreshable {

    /**
     * Refresh the screen.
     */
    public abstract void refresh();

}
