package app.manager;

import app.masterdata.db.SqliteStorage;
import app.store4.CachedRecordStore;

/**
 * The resets of the options screen, of the server's RESET command and of MEL. Each drops the
 * client's state of one kind of data and sets its bit in the reset flags of store slot 15
 * (0x01 synevels and replies, 0x02 master data, 0x04 documents); with any bit set the next sync
 * is a full one and fetches that data again.
 */
public final class DataReset {

    private static final int SLOT_RESET_FLAGS = 15;

    private DataReset() {
    }

    /**
     * Synevels and replies: the menu and the sync state are cleared and rebuilt from the next
     * (full) sync. The sink that asked for it (a screen, the sync) may be null.
     */
    public static void resetSoft(ManagerFactory factory, Object sink, boolean fromServer) throws Exception {
        markReset(factory, 0x01);
        factory.getSynevelManager().reset();
        factory.getSynevelManager().setPendingRefresh(true);
        factory.getSyncManager().reset();
    }

    /**
     * Everything: synevels, master data, documents and the customizing. Returns true: the client
     * then exits and starts afresh.
     */
    public static boolean resetHard(ManagerFactory factory, Object sink, boolean fromServer) throws Exception {
        resetSoft(factory, sink, fromServer);
        resetMasterdata(factory);
        resetDocuments(factory);
        factory.getCustomizationManager().reset();
        return true;
    }

    public static void resetMasterdata(ManagerFactory factory) throws Exception {
        markReset(factory, 0x02);
    }

    public static void resetDocuments(ManagerFactory factory) throws Exception {
        markReset(factory, 0x04);
    }

    /** Writes the pending changes and refreshes the statistics of the main database. */
    public static void optimizeMainDb(ManagerFactory factory) throws Exception {
        CachedRecordStore store = factory.getDataAccess();
        store.commitChanges();
        if (store instanceof SqliteStorage) {
            ((SqliteStorage) store).compact();
        }
    }

    /** Drops the cached values of the store, so they are read again from the database. */
    public static void optimizeMasterdataDb(ManagerFactory factory) throws Exception {
        CachedRecordStore store = factory.getDataAccess();
        store.commitChanges();
        store.clearCache();
    }

    private static void markReset(ManagerFactory factory, int bit) throws Exception {
        CachedRecordStore store = factory.getDataAccess();
        store.setLong(SLOT_RESET_FLAGS, store.getLong(SLOT_RESET_FLAGS, 0L) | bit);
    }
}
