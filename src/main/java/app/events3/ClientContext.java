package app.events3;

/**
 * The parent context handed to StartupDelegate and ListManager; no members are used.
 */
public interface ClientContext {
}
