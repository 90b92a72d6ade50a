package app.run;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/** A synevel's menu entry shows the title its title script computes (sample synevel 101). */
@RunWith(RobolectricTestRunner.class)
public class MenuScriptTest {

    @Test
    public void menuTitleComesFromTheSynevelsScript() throws Exception {
        String url = SyncServer.start(new File("stubs/sample-sync"), 0);
        try {
            AppSession session = AppSession.launch(url);
            session.waitForSync();
            List<String> texts = session.texts();
            assertTrue(texts.toString(), texts.contains("Stock check (2 shelves)"));
        } finally {
            SyncServer.stop();
        }
    }
}
