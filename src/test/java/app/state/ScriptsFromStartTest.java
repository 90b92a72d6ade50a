package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.run.AppSession;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * The scripts of sample synevel 101 as the server hands them out, run from the start: its start
 * script sets the global variable its menu title reads, and its quantity question's leave script
 * sets the text of that screen's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptsFromStartTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static AppSession startAndSync() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        return session;
    }

    @Test
    public void theStartScriptChangesTheMenuTitleItsScriptReads() throws Exception {
        AppSession session = startAndSync();
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        session.tap("Stock check (2 shelves)");
        session.waitForSync();
        session.back();
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (3 shelves)"));
    }

    @Test
    public void theLeaveScriptOfAQuestionScreenSetsItsAnswersText() throws Exception {
        startAndSync();
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getClientSession().getManagerFactory();
        DataAccessManager run = new DataAccessManager(factory, 101, 0, 0, new byte[0][]);
        ScreenBase quantity = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, (short) 2, run, null);
        quantity.reloadScreen(false);
        quantity.runMelOnLeaveOkPersist();
        assertEquals("Counted on leave", quantity.answerLookup.findByIdAndKey((short) 1, null).getHint());
    }
}
