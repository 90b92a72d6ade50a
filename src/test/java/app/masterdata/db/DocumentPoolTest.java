package app.masterdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import app.core.DeflateCompressionCodec;
import app.core2.ZenlaroClientProxy;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.run.LauncherHost;
import remote.RemoteSession;
import server.SyncServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Document pools on disk, driven in the order the sync's document commands use them: a document
 * (68) arrives in chunks under a '$' staging key and is renamed to its key; pool delete (70)
 * removes one key or the whole pool.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPoolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static void writeDocument(RemoteSession docs, String text) throws Exception {
        docs.writeValue(3L, "$manual");
        Object handle = docs.createRecord(3L, "$manual", "txt", false, (long) text.length());
        docs.upload(handle, 0L, text.getBytes("UTF-8"));
        docs.release(handle);
        docs.writeValue(3L, "manual");
        assertTrue(docs.renameEntry(3L, "$manual", "manual"));
    }

    private AppSession session;

    private ManagerFactory launch(File data) throws Exception {
        session = AppSession.launch(SyncServer.start(data, 0));
        return ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
    }

    /**
     * Platform option 5 of the options screen (documents on the SD card; here Robolectric's external
     * cache volume, made removable) moves the pools onto the card, and a restart keeps them there.
     */
    @Test
    public void sdCardOptionMovesThePoolsToTheCard() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String card = app.getExternalCacheDir().getPath();
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalCacheDir(), true);
        File data = tmp.newFolder("sync");
        ManagerFactory factory = launch(data);
        writeDocument(factory.getDataAccess().getOptions(), "Visit manual");
        assertFalse(factory.getDataAccess().getOptions().readValue(3L, "manual").startsWith(card));

        // the options screen's platform row of option 5
        session.back();
        session.waitForSync();
        session.tap("[MAIN_MENU_BUTTON_1]");
        session.tap("Documentstorage on externalsd");
        String path = factory.getDataAccess().getOptions().readValue(3L, "manual");
        assertTrue(path, path.startsWith(card));
        assertEquals("Visit manual", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));

        LauncherHost.newProcess();
        factory = launch(data);
        assertEquals(Boolean.TRUE, factory.getOptionStore().getItem(5));
        assertEquals(path, factory.getDataAccess().getOptions().readValue(3L, "manual"));
    }

    /**
     * A pool's document reaches the device once: later syncs from the main menu do not send it
     * again, though the client lists the pool only while it was active since its last sync; a
     * document added to the pool under a name that sorts first comes with them.
     */
    @Test
    public void syncedDocumentIsNotSentAgain() throws Exception {
        File data = AppSession.copySample(tmp.newFolder("sync"));
        ManagerFactory factory = launch(data);
        session.back(); // the language: the start-up sync brings the pool's document
        session.waitForSync();
        File manual = new File(factory.getDataAccess().getOptions().readValue(3L, "manual"));
        Files.write(manual.toPath(), "kept".getBytes("UTF-8"));
        Files.write(new File(data, "documents/3/aa-early.txt").toPath(), "Early note".getBytes("UTF-8"));
        for (int i = 0; i < 2; i++) {
            session.tap("[MAIN_MENU_BUTTON_0]"); // Sync
            session.waitForSync();
        }
        assertEquals("kept", new String(Files.readAllBytes(manual.toPath()), "UTF-8"));
        File early = new File(factory.getDataAccess().getOptions().readValue(3L, "aa-early"));
        assertEquals("Early note", new String(Files.readAllBytes(early.toPath()), "UTF-8"));
    }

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
