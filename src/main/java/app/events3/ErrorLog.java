package app.events3;

/**
 * The error sink: an exception handed here is recorded (StartupDelegate keeps it in the error log
 * of the store and reports it on).
 */
public interface ErrorLog {

    void handleException(Exception ex);
}
