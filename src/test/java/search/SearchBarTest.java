package search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.run.AppSession;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/** The main menu's search bar: once typing pauses, the menu lists only the entries that match. */
@RunWith(RobolectricTestRunner.class)
public class SearchBarTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Test
    public void typedTextFiltersTheMenuAfterAPause() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        session.type("cust");
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        session.waitForSync();
        List<String> texts = session.texts();
        assertTrue(texts.toString(), texts.contains("Customer visit"));
        assertFalse(texts.toString(), texts.contains("Stock check (2 shelves)"));
    }
}
