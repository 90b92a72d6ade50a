package app.license;

import transfer.TransferRequest;

/**
 * Exposes a storage transfer request, compressed and encrypted flags, and a long-valued limit
 * setter.
 */
public interface Archive {
    void setLimit(long limit);

    TransferRequest getStorage();

    boolean isCompressed();

    boolean isEncrypted();
}
