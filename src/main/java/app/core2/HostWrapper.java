package app.core2;

/**
 * The host's "documents reset" callback: the stores call it after they have dropped the documents.
 */
public interface HostWrapper {

    void refreshState();
}
