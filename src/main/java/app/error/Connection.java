package app.error;

/**
 * The connection handle carried by EventOptions and handed to the stores and tasks; no members
 * are used.
 */
public interface Connection {
}
