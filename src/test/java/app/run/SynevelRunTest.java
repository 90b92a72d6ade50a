package app.run;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * A synevel run from the main menu: sample 101 shows its free-text question, takes the typed
 * answer, goes on to its form question, back and on again with the answer kept, and ends in the
 * main menu; the next sync hands the answers to the server. Sample 100 likewise, through a dialog;
 * a failing run ends on the error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SynevelRunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File sampleData() throws Exception {
        File data = tmp.newFolder("sync");
        AppSession.copySample(data);
        return data;
    }

    @Test
    public void stockCheckRunsToItsEndAndItsAnswersReachTheServer() throws Exception {
        File data = sampleData();
        String url = SyncServer.start(data, 0);
        try {
            AppSession session = AppSession.launch(url);
            session.back();
            session.waitForSync();
            session.tap("Stock check (2 shelves)");
            // its OK button shows the customizing OK text (535) that sample 100 sets
            assertTrue(session.texts().toString(), session.texts().contains("Article number") && session.texts().contains("OK"));
            session.type("4711");
            session.tap("[FB_RB]");
            // its back button shows the customizing back text (536), not the question's label
            assertTrue(session.texts().toString(), session.texts().contains("Quantity on the shelf") && session.texts().contains("Back"));
            // back to the first question, which shows its answer again, and on again: it is kept
            session.tap("[FB_LB]");
            assertTrue(session.texts().toString(), session.texts().contains("Article number") && session.texts().contains("4711"));
            session.tap("[FB_RB]");
            assertTrue(session.texts().toString(), session.texts().contains("Quantity on the shelf"));
            session.tap("[FB_RB]");
            assertTrue(session.texts().toString(), session.texts().contains("[MAIN_MENU_BUTTON_0]"));
            session.tap("[MAIN_MENU_BUTTON_0]");
            session.waitForSync();
            File reply = new File(data, "replies/101-1.txt");
            assertTrue(SyncServer.getProtocol().received.toString(), reply.exists());
            String text = new String(Files.readAllBytes(reply.toPath()), "UTF-8");
            assertTrue(text, text.contains("question=1 answer=1") && text.contains("text=4711"));
            assertTrue(text, text.contains("question=2 answer=1"));
        } finally {
            SyncServer.stop();
        }
    }

    /** Sample 100 ends with a date picked in a dialog: the date field opens it, its OK sets the date. */
    @Test
    public void customerVisitEndsWithADatePickedInADialog() throws Exception {
        File data = sampleData();
        try {
            AppSession session = AppSession.launch(SyncServer.start(data, 0));
            for (String step : "back;wait;tap:Customer visit;type:ACME;tap:[FB_RB];tap:Satisfied;tap:[FB_RB];tap:Prices;tap:[FB_RB];tap:Date".split(";")) {
                session.step(step);
            }
            assertTrue(session.texts().toString(), session.dialog() != null && session.texts().contains("OK"));
            session.tap("OK");
            assertTrue(session.dialog() == null);
            session.tap("[FB_RB]");
            session.tap("[MAIN_MENU_BUTTON_0]");
            session.waitForSync();
            String text = new String(Files.readAllBytes(new File(data, "replies/100-1.txt").toPath()), "UTF-8");
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            assertTrue(text, text.contains("question=4 answer=1") && text.contains("text=" + today));
        } finally {
            SyncServer.stop();
        }
    }

    /** A run that fails (its answer leads to a question the synevel lacks) shows the error screen; its OK closes the client. */
    @Test
    public void aFailingRunShowsTheErrorScreen() throws Exception {
        File data = sampleData();
        Files.write(new File(data, "synevels/105.properties").toPath(), ("name=Broken\nquestions=1\nq1.type=3\nq1.title=Broken\n"
                + "q1.answers=1\nq1.a1.text=Note\nq1.a1.next=7\n").getBytes("UTF-8"));
        try {
            AppSession session = AppSession.launch(SyncServer.start(data, 0));
            for (String step : "back;wait;tap:Broken;type:x;tap:[FB_RB];wait".split(";")) {
                session.step(step);
            }
            String shown = String.join("\n", session.texts());
            assertTrue(shown, shown.contains("ControllerStateSynevelTransitionForwardResume") && shown.contains("Code: 211"));
            session.tap("OK");
            assertTrue(session.activity().isFinishing());
        } finally {
            SyncServer.stop();
        }
    }
}
