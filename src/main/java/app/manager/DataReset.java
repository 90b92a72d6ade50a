package app.manager;

import app.data.DataAccessManager;
import app.store4.CachedRecordStore;

public class DataReset {

    /**
     * Soft reset (sync command 78): drops the synevels, replies, variables, containers and master
     * data of the client but keeps its settings, then rebuilds the menu. With fullSync the next
     * sync is a full one (property slot 15).
     */
    public static void resetSoft(ManagerFactory factory, DataAccessManager running, boolean fullSync)
            throws Exception {
        if (running != null) {
            running.clearCaches();
        }
        CachedRecordStore store = factory.getDataAccess();
        store.closeStore();
        if (fullSync) {
            store.setLong(15, 1);
        }
        factory.getSynevelManager().reloadAll(true, false);
    }
}
