package sync;

import app.error.ProtocolException;
import app.kinds.Tier;

/**
 * Progress of one sync run, as the builder of the request and the readers of the reply report it
 * to {@link SyncManager}: errors, server messages, transferred bytes and one counter per kind of
 * item sent or received.
 */
public interface ProgressListener {
    void onError(ProtocolException error, String details);

    /** A reply set was sent. */
    void onSuccess();

    /** An error record was sent. */
    void onIgnored();

    /** A keyed string was sent. */
    void onFailure();

    /** A master-data record was received. */
    void onAttemptError();

    /** A client master-data update was sent. */
    void onIoError();

    /** A synevel was deleted. */
    void onSkip();

    /** A container or stored variable was sent. */
    void onCancel();

    /** A synevel was updated. */
    void onConflict();

    /** A synevel was received. */
    void onRetry();

    void addMessage(Tier tier);

    void addBytes(int b);
}
