package app.run;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * The launch as Android starts it: a first start asks for the language, then syncs with the
 * server and shows the main menu, whose entry for sample synevel 101 has the title its title
 * script computes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartAsksTheLanguageThenSyncsToTheMainMenu() throws Exception {
        String url = SyncServer.start(new File("stubs/sample-sync"), 0);
        try {
            AppSession session = AppSession.launch(url);
            assertTrue(session.texts().toString(), session.texts().contains("Language"));
            session.back();
            session.waitForSync();
            List<String> texts = session.texts();
            assertTrue(texts.toString(), texts.contains("Stock check (2 shelves)"));
        } finally {
            SyncServer.stop();
        }
    }
}
