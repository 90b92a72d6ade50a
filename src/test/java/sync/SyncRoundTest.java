package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.store4.CachedRecordStore;
import app.synevel.Reply;
import app.synevel.ReplyItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    private static void copy(File from, File to) throws Exception {
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                t.mkdirs();
                copy(f, t);
            } else {
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }

    private static void sync(ManagerFactory factory) throws Exception {
        SyncManager sync = factory.getSyncManager();
        assertTrue(sync.startSync((byte) 1, null, null, -1, -1));
        long end = System.currentTimeMillis() + 30000;
        while (!sync.isStopped() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(266, sync.getState());
    }

    @Test
    public void syncFillsTheStoreAndUploadsFinishedReplies() throws Exception {
        File data = tmp.newFolder("sync");
        copy(new File("stubs/sample-sync"), data);
        AppSession.launch(SyncServer.start(data, 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getClientSession().getManagerFactory();
        CachedRecordStore store = factory.getDataAccess();

        sync(factory);
        assertNotNull(store.getIndexEntry(100));
        assertNotNull(store.getIndexEntry(101).getQuestion((short) 2));

        // a finished run of synevel 100 with one reply
        DataAccessManager run = new DataAccessManager(factory, 100, 0, 0, new byte[0][]);
        byte[] nonce = run.getNonce(); // opens the run's cipher, as the answer screens do first
        ReplyItem item = new ReplyItem(null, "ACME", "ACME Ltd", new byte[0], run.getCipher(), nonce);
        run.storeReply(new Reply((short) 1, (short) 1, (short) 1, (short) -2, (short) 0, new Date(),
                new byte[0][], new ReplyItem[] {item}, run.getSession()));
        run.updateHeader((short) -1, (short) 1, (short) 1, (short) 1, true);
        run.close();
        assertEquals(1, store.readOptions(0).length);

        sync(factory);
        assertEquals(1, SyncServer.getProtocol().received.size());
        assertEquals(0, store.readOptions(0).length);
        String replies = new String(Files.readAllBytes(new File(data, "replies")
                .listFiles()[0].toPath()), "UTF-8");
        assertTrue(replies, replies.contains("content=ACME"));
    }
}
