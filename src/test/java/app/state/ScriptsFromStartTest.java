package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.events2.ScreenValueChangeData;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.mel.MainMenuRunner;
import app.run.AppSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/**
 * Scripts of the synevels the server hands out, run from the start: a false visibility script
 * keeps a synevel off the menu; sample 101's start script sets the global variable its menu title
 * reads, its quantity question's leave script sets the text of that screen's answer (as enter and
 * answer scripts do when the screen is shown and a value changes), a restriction script picks the
 * next question and a back script runs on leaving back, and its delete script runs when the server
 * drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptsFromStartTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static AppSession startAndSync() throws Exception {
        return startAndSync(new File("stubs/sample-sync"));
    }

    private static AppSession startAndSync(File data) throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        return session;
    }

    private File copyOfSample() throws Exception {
        File data = tmp.newFolder("sync");
        AppSession.copySample(data);
        return data;
    }

    @Test
    public void aSynevelWhoseVisibilityScriptIsFalseIsNotListed() throws Exception {
        File data = copyOfSample();
        // 102: visibility 1 > 2 (opcode 32)
        Files.write(new File(data, "synevels/102.properties").toPath(),
                "name=Hidden check\nvisibleScript=2006010602\nquestions=1\nq1.type=3\nq1.answers=1\nq1.a1.next=-1\n".getBytes("UTF-8"));
        AppSession session = startAndSync(data);
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        assertFalse(session.texts().toString(), session.texts().contains("Hidden check"));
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
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        DataAccessManager run = new DataAccessManager(factory, 101, 0, 0, new byte[0][]);
        ScreenBase quantity = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, (short) 2, run, null);
        quantity.reloadScreen(false);
        quantity.runMelOnLeaveOkPersist();
        assertEquals("Counted on leave", quantity.answerLookup.findByIdAndKey((short) 1, null).getHint());
    }

    @Test
    public void theEnterAndAnswerScriptsOfAQuestionScreenSetItsAnswersText() throws Exception {
        File data = copyOfSample();
        // entering sets answer 1's label to "Entered", a value change to "Changed" (opcode 250)
        Files.write(new File(data, "synevels/102.properties").toPath(), ("name=Enter check\nquestions=1\nq1.type=5\n"
                + "q1.answers=1\nq1.a1.text=Quantity\nq1.a1.type=18\nq1.a1.next=-1\n"
                + "q1.enter=fa0106010a0807456e746572656400\nq1.answer=fa0106010a08074368616e67656400\n").getBytes("UTF-8"));
        startAndSync(data);
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        DataAccessManager run = new DataAccessManager(factory, 102, 0, 0, new byte[0][]);
        ScreenBase screen = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, (short) 1, run, null);
        screen.reloadScreen(false);
        assertEquals("Entered", screen.answerLookup.findByIdAndKey((short) 1, null).getHint());
        screen.fireChangeEvent((byte) 0, new ScreenValueChangeData(0, (byte) 0, new AnswerRecord((short) 1, null, "7")));
        assertEquals("Changed", screen.answerLookup.findByIdAndKey((short) 1, null).getHint());
    }

    @Test
    public void aLeaveScriptReadsTheSelectedAnswersReply() throws Exception {
        File data = copyOfSample();
        // leaving 102 sets the variable "picked" to the current answer's reply (opcode -81); 104
        // of the same namespace shows it in its menu title: "Picked: " and "picked" (or "none")
        AppSession.writeSynevel(data, 102, "name=Pick\nquestions=1\nq1.type=2\nq1.answers=1,2\nq1.a1.text=Red\nq1.a1.next=-1\n"
                + "q1.a2.text=Blue\nq1.a2.next=-1\nq1.leave=e40008067069636b6564af7f0a00\n");
        AppSession.writeSynevel(data, 104, "name=Last pick\nnamespace=Pick\nvisibleScript=2006020601\nquestions=1\nq1.type=0\n"
                + "titleScript=6b08085069636b65643a205f927f08067069636b656408046e6f6e65\n");
        AppSession session = startAndSync(data);
        session.tap("Pick");
        session.tap("Blue");
        session.tap("[FB_RB]");
        assertTrue(session.texts().toString(), session.texts().contains("Picked: Blue"));
    }

    @Test
    public void theRestrictionScriptPicksTheNextQuestionAndTheBackScriptRuns() throws Exception {
        File data = copyOfSample();
        // q1's restriction gives 3 (a long, 6) where its answer leads to 2; leaving q3 back sets
        // the global "back" to 1 (statement 100)
        String q = "q%d.type=5\nq%<d.text=Question %<d\nq%<d.answers=1\nq%<d.a1.type=18\nq%<d.a1.next=%d\n";
        Files.write(new File(data, "synevels/102.properties").toPath(), ("name=Jump check\nquestions=1,2,3\n"
                + String.format(q, 1, 2) + "q1.jump=0603\n" + String.format(q, 2, 3) + String.format(q, 3, -1)
                + "q3.exit=e4000804" + "6261636b" + "06010a00\n").getBytes("UTF-8"));
        AppSession session = startAndSync(data);
        session.tap("Jump check");
        session.tap("[FB_RB]");
        assertTrue(session.texts().toString(), session.texts().contains("Question 3"));
        session.tap("[FB_LB]");
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        MainMenuRunner runner = new MainMenuRunner(factory, new DataAccessManager(factory, 102, 0, 0, new byte[0][]));
        assertEquals(1L, runner.getGlobalVariableValue("back").getValue());
    }

    @Test
    public void theDeleteScriptRunsWhenTheServerDropsTheSynevel() throws Exception {
        File data = copyOfSample();
        startAndSync(data);
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        new File(data, "synevels/101.properties").delete();
        assertTrue(factory.getSyncManager().startSync((byte) 1, null, null, -1, -1));
        long end = System.currentTimeMillis() + 30000;
        while (!factory.getSyncManager().isStopped() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // a variable of synevel 100's namespace (#visit), which the delete script named
        MainMenuRunner runner = new MainMenuRunner(factory, new DataAccessManager(factory, 100, 0, 0, new byte[0][]));
        assertEquals(101L, runner.getGlobalVariableValue("deleted").getValue());
    }
}
