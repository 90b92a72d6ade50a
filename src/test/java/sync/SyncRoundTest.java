package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.kinds.Tier;
import app.mel.MelDataAccessManager;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.store4.CachedRecordStore;
import app.synevel.Reply;
import app.synevel.ReplyItem;
import app.util.NumberUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/**
 * Sync with the sync server: a round fills the store with the server's synevels, and the replies
 * of a finished synevel are uploaded and deleted once the server acknowledges them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static void sync(ManagerFactory factory) throws Exception {
        assertEquals(266, run(factory));
    }

    private static int run(ManagerFactory factory) throws Exception {
        SyncManager sync = factory.getSyncManager();
        assertTrue(sync.startSync((byte) 1, null, null, -1, -1));
        long end = System.currentTimeMillis() + 30000;
        while (!sync.isStopped() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return sync.getState();
    }

    private ManagerFactory launch(String... args) throws Exception {
        data = tmp.newFolder("sync");
        AppSession.copySample(data);
        session = AppSession.launch(SyncServer.start(data, 0), args);
        return ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
    }

    private File data;
    private AppSession session;

    @Test
    public void syncFillsTheStoreAndUploadsFinishedReplies() throws Exception {
        ManagerFactory factory = launch();
        CachedRecordStore store = factory.getDataAccess();

        sync(factory);
        assertNotNull(store.getIndexEntry(100));
        assertNotNull(store.getIndexEntry(101).getQuestion((short) 2));
        // master data (58) and documents (68) of the server's folder
        assertEquals("Berlin", store.getSequences().getMasterdata(7L, "c1").getFilter1());
        String manual = store.getOptions().readValue(3L, "manual");
        assertTrue(new String(Files.readAllBytes(new File(manual).toPath()), "UTF-8").length() > 0);

        // a finished run of synevel 100 with one reply
        DataAccessManager run = new DataAccessManager(factory, 100, 0, 0, new byte[0][]);
        byte[] nonce = run.getNonce(); // opens the run's cipher, as the answer screens do first
        ReplyItem item = new ReplyItem(null, "ACME", "ACME Ltd", new byte[0], run.getCipher(), nonce);
        run.storeReply(new Reply((short) 1, (short) 1, (short) 1, (short) -2, (short) 0, new Date(),
                new byte[0][], new ReplyItem[] {item}, run.getSession()));
        run.updateHeader((short) -1, (short) 1, (short) 1, (short) 1, true);
        run.close();
        assertEquals(1, store.readOptions(0).length);

        // the server no longer hands out synevel 101: the client deletes it (10)
        assertTrue(new File(data, "synevels/101.properties").delete());
        sync(factory);
        assertNull(store.getIndexEntry(101));
        assertEquals(1, SyncServer.getProtocol().received.size());
        assertEquals(0, store.readOptions(0).length);
        String replies = new String(Files.readAllBytes(new File(data, "replies")
                .listFiles()[0].toPath()), "UTF-8");
        assertTrue(replies, replies.contains("content=ACME"));
    }

    /** A register command line stores the participant and syncs as that user into the main menu. */
    @Test
    public void registerCommandRegistersTheDevice() throws Exception {
        ManagerFactory factory = launch("-register", "42", "z9");
        SyncManager sync = factory.getSyncManager();
        for (int i = 0; i < 600 && (sync.getState() != 266 || !sync.isStopped()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(42, factory.getOptionStore().getParticipantId());
        assertEquals(NumberUtil.decodeBase34("z9"), factory.getOptionStore().getSecret());
        assertNotNull(factory.getDataAccess().getIndexEntry(100));
    }

    /** Autosync: the main menu syncs again once the autosync interval has passed. */
    @Test
    public void mainMenuSyncsAgainAfterTheAutosyncInterval() throws Exception {
        ManagerFactory factory = launch();
        CachedRecordStore store = factory.getDataAccess();
        factory.getOptionStore().setAutosyncInterval(4000);
        session.back(); // the language: the start-up sync, then the main menu
        for (int i = 0; i < 200 && store.getIndexEntry(101) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(new File(data, "synevels/101.properties").delete());
        for (int i = 0; i < 300 && store.getIndexEntry(101) != null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        factory.getOptionStore().setAutosyncInterval(0);
        assertNull(store.getIndexEntry(101));
    }

    /**
     * With "sync show result" and "sync counter", a sync from the main menu ends on its summary
     * with the counters; OK leads back to the menu.
     */
    @Test
    public void menuSyncEndsOnItsSummary() throws Exception {
        ManagerFactory factory = launch();
        factory.getOptionStore().setSyncShowResult(true);
        factory.getOptionStore().setSyncCounter(true);
        session.back(); // the language: the start-up sync, then the main menu
        session.waitForSync();
        assertTrue(new File(data, "synevels/101.properties").delete());
        session.tap("[MAIN_MENU_BUTTON_0]"); // Sync
        session.waitForSync();
        assertTrue(session.texts().toString(),
                session.texts().contains(factory.getResourceProvider().strip("sync-successful")));
        // "sync counter downloads accumulated" (option 31) is on by default: one row of what was received
        assertTrue(session.texts().toString(), session.texts().contains(factory.getOptionStore().getRetryTotalLabel()));
        session.tap("[FB_RB]"); // OK
        assertTrue(session.texts().toString(), session.texts().contains("Customer visit"));
    }

    /** Runs the main looper until the screen shows the text (at most 20 s); returns what it shows. */
    private String waitFor(String text) throws Exception {
        String shown = "";
        for (int i = 0; i < 400 && !shown.contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            shown = session.texts().toString();
        }
        return shown;
    }

    /**
     * The sync screen shows the server's wait text with its countdown during a server wait (16),
     * and its counters ("sync counter", "show synccycles") otherwise.
     */
    @Test
    public void syncScreenShowsTheServerWaitAndTheCounters() throws Exception {
        ManagerFactory factory = launch();
        AppSession.writeSynevel(data, 102, "name=Late order\nwait=2\n");
        session.back(); // the language: the start-up sync, whose second round ends with the wait
        String shown = waitFor("Next round in ");
        assertTrue(shown, shown.contains("Next round in "));
        session.waitForSync();
        factory.getOptionStore().setSyncCounter(true);
        factory.getOptionStore().setSyncCounterSyncCycles(true);
        session.tap("[MAIN_MENU_BUTTON_0]"); // Sync
        shown = waitFor(factory.getOptionStore().getAttemptsLabel());
        assertTrue(shown, shown.contains(factory.getOptionStore().getAttemptsLabel()));
    }

    /**
     * A synevel whose definition changed while the client holds it comes as an update (36) with
     * its changed question: the summary counts it, and the question shows its new title.
     */
    @Test
    public void changedSynevelIsUpdated() throws Exception {
        ManagerFactory factory = launch();
        factory.getOptionStore().setSyncShowResult(true);
        factory.getOptionStore().setSyncCounter(true);
        factory.getOptionStore().setSyncCounterDownloadsAccumulatedFlag(false); // the counters by kind
        session.back(); // the language: the start-up sync, then the main menu
        session.waitForSync();
        File definition = new File(data, "synevels/101.properties");
        String text = new String(Files.readAllBytes(definition.toPath()), "UTF-8");
        Files.write(definition.toPath(), text.replace("q1.title=Article", "q1.title=Item").getBytes("UTF-8"));
        session.tap("[MAIN_MENU_BUTTON_0]"); // Sync
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains(factory.getOptionStore().getConflictLabel()));
        session.tap("[FB_RB]"); // OK
        session.tap("Stock check (2 shelves)");
        assertTrue(session.texts().toString(), session.texts().contains("Item"));
    }

    /** The QoS watch (ZentaRix): without a network the sync stops before it connects. */
    @Test
    public void noNetworkStopsTheSync() throws Exception {
        ManagerFactory factory = launch();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals(800, run(factory));
        Tier[] messages = factory.getSyncManager().getMessages();
        assertEquals(factory.getResourceProvider().strip("sync-no-network"), messages[messages.length - 1].getName());
    }

    /** A server error (HTTP 500) ends the sync as an HTTP error (799), not as a network failure. */
    @Test
    public void serverErrorIsAnHttpError() throws Exception {
        ManagerFactory factory = launch();
        new File(data, "synevels/broken.properties").createNewFile();
        assertEquals(799, run(factory));
    }

    /**
     * Master data from scripts: an entry a script changes is found by its new filter, uploaded in
     * the next sync as a client update and dropped once the server acknowledges it.
     */
    @Test
    public void masterdataChangedByAScriptIsUploaded() throws Exception {
        ManagerFactory factory = launch();
        sync(factory);
        DataAccessManager run = new DataAccessManager(factory, 100, 0, 0, new byte[0][]);
        MelDataAccessManager mel = run.getMelAccess();
        Hashtable change = new Hashtable();
        change.put("key", "c1");
        change.put("group", "customers");
        change.put("description", "ACME Ltd");
        change.put("filter1", "Potsdam");
        change.put("data", "Main street 1");
        mel.updateEntry(7L, change, false, false, false);
        Hashtable condition = new Hashtable();
        condition.put("col", "filter1");
        condition.put("op", "eq");
        condition.put("val", "Potsdam");
        Hashtable result = new Hashtable();
        result.put("result", "all");
        assertTrue(((Hashtable) mel.executeQuery(7L, "customers", condition, result)).containsKey("c1"));
        run.close();
        assertNotNull(factory.getDataAccess().getIndexes().getLatest(7L, "c1"));

        sync(factory);
        assertEquals(1, new File(data, "updates").listFiles().length);
        assertNull(factory.getDataAccess().getIndexes().getLatest(7L, "c1"));
    }
}
