package app.masterdata.db;

import static org.junit.Assert.assertEquals;

import app.core.DeflateCompressionCodec;
import app.events3.EventOptions;
import app.store4.TreeStore;
import app.synevel.ErrorRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Error records wait in the store for the next sync: stored whole, found again as the same error,
 * and dropped once sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorStoreTest {

    private static SqliteStorage openStore() throws Exception {
        EventOptions options = new EventOptions(null, null, false, false, false, 0, false, false, false, false,
                false, false, false, (byte) 0, null, false, false);
        SqliteStorage store = new SqliteStorage(RuntimeEnvironment.getApplication(), options,
                new DeflateCompressionCodec(), null, null, null);
        store.openDatabases();
        return store;
    }

    @Test
    public void errorsAreKeptUntilSent() throws Exception {
        SqliteStorage store = openStore();
        TreeStore errors = store.getTrees();

        ErrorRecord first = new ErrorRecord();
        first.setTime(1000L);
        first.setCode((short) 74);
        first.setMessage("Synchronization failed");
        first.setClassName("sync.SyncManager");
        first.setModuleId(100);
        first.addInformation("url=http://127.0.0.1/sync");
        ErrorRecord second = new ErrorRecord();
        second.copyFrom(first);
        second.setTime(2000L);
        errors.saveError(first);
        errors.saveError(second);

        ErrorRecord[] stored = errors.readRecentErrors(10);
        assertEquals(2, stored.length);
        assertEquals(1000L, stored[0].getTime());
        assertEquals("Synchronization failed", stored[0].getMessage());
        assertEquals(100, stored[0].getModuleId());
        assertEquals(2, errors.findErrors(first).length);

        errors.deleteErrorsBefore(1000L);
        stored = errors.readAllErrors();
        assertEquals(1, stored.length);
        assertEquals(2000L, stored[0].getTime());
        store.flush();
    }

    @Test
    public void errorWithoutClassNameIsFoundAgain() throws Exception {
        SqliteStorage store = openStore();
        TreeStore errors = store.getTrees();

        ErrorRecord error = new ErrorRecord();
        error.setTime(1000L);
        error.setCode((short) 74);
        error.setMessage("Synchronization failed");
        error.setModuleId(100);
        error.setClassName(null);
        errors.saveError(error);

        assertEquals(1, errors.findErrors(error).length);
        store.flush();
    }
}
