package app.license;

import transfer.TransferRequest;

/**
 * Exposes a storage transfer request, ringer normal and silent flags, and a long-valued limit
 * setter.
 */
public interface Archive {
    void setLimit(long limit);

    TransferRequest getStorage();

    boolean isRingerNormal();

    boolean isRingerSilent();
}
