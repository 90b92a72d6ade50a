package app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * The launch as Android starts it: a first start asks for the language, then syncs with the
 * server and shows the main menu, whose entry for sample synevel 101 has the title its title
 * script computes. The start command's steps: a tapped field takes the typed text; a restart
 * starts the client again on its kept data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

    /** A form's second field, tapped (by its hint: text part 3) and typed into, holds the text in the reply. */
    @Test
    public void aTappedFieldTakesTheTypedText() throws Exception {
        File data = AppSession.writeSynevel(AppSession.copySample(tmp.newFolder("sync")), 102, "name=Delivery note\nquestions=1\n"
                + "q1.type=5\nq1.answers=1,2\nq1.a1.text=First name\u00a4\u00a4\u00a4Given name\u00a4N\nq1.a1.next=-1\n"
                + "q1.a2.text=Last name\u00a4\u00a4\u00a4Family name\u00a4N\nq1.a2.next=-1\n");
        try {
            AppSession session = AppSession.launch(SyncServer.start(data, 0));
            for (String step : "back;wait;tap:Delivery note;tap:Family name;type:Doe;tap:Given name;type:Jane;tap:[FB_RB];tap:[MAIN_MENU_BUTTON_0];wait".split(";")) {
                session.step(step);
            }
            String text = new String(Files.readAllBytes(new File(data, "replies/102-1.txt").toPath()), "UTF-8");
            assertTrue(text, text.contains("answer=1 value= content= text=Jane\n") && text.contains("answer=2 value= content= text=Doe\n"));
        } finally {
            SyncServer.stop();
        }
    }

    /** The restart step ends the client and starts it from the launcher: the main menu at once, the options chosen before. */
    @Test
    public void aRestartShowsTheKeptOptions() throws Exception {
        try {
            AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
            for (String step : "back;wait;tap:[MAIN_MENU_BUTTON_1];tap:Mel log outputlevel;tap:WARN;back".split(";")) {
                session.step(step);
            }
            Activity before = session.activity();
            session.step("restart");
            assertTrue(before.isDestroyed() && session.activity() != before);
            assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
            session.step("tap:[MAIN_MENU_BUTTON_1]");
            List<String> texts = session.texts();
            assertEquals(texts.toString(), "WARN", texts.get(texts.indexOf("Mel log outputlevel") + 1));
        } finally {
            SyncServer.stop();
        }
    }
}
