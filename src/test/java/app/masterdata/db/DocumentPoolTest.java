package app.masterdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.DeflateCompressionCodec;
import app.events3.EventOptions;
import remote.RemoteSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Document pools on disk, driven in the order the sync's document commands use them: a document
 * (68) arrives in chunks under a '$' staging key and is renamed to its key; pool delete (70)
 * removes one key or the whole pool.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPoolTest {

    @Test
    public void documentIsStagedRenamedAndDeleted() throws Exception {
        EventOptions options = new EventOptions(null, null, false, false, false, 0, false, false, false, false,
                false, false, false, (byte) 0, null, false, false);
        SqliteStorage store = new SqliteStorage(RuntimeEnvironment.getApplication(), options,
                new DeflateCompressionCodec(), null, null, null);
        store.openDatabases();
        RemoteSession docs = store.getOptions();

        docs.writeValue(3L, "$manual");
        Object handle = docs.createRecord(3L, "$manual", "txt", false, 12L);
        docs.upload(handle, 0L, "Visit ".getBytes("UTF-8"));
        docs.upload(handle, 6L, "manual".getBytes("UTF-8"));
        docs.release(handle);
        docs.writeValue(3L, "manual");
        assertTrue(docs.renameEntry(3L, "$manual", "manual"));

        String path = docs.readValue(3L, "manual");
        assertEquals("Visit manual", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(path.endsWith("manual.txt"));
        assertNull(docs.readValue(3L, "$manual"));

        docs.writeValue(3L, "manual");
        assertNull(docs.readValue(3L, "manual"));
        docs.deleteRecord(3L);
        assertFalse(new File(path).getParentFile().exists());
        store.flush();
    }
}
