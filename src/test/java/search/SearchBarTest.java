package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Selection;

import app.run.AppSession;
import app.run.LauncherHost;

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

    /** A list question's (type 2) and a menu question's (type 6) search bar shows only the answers holding the text; none for no match. */
    @Test
    public void typedTextNarrowsAListAndAMenuQuestion() throws Exception {
        File data = AppSession.copySample(java.nio.file.Files.createTempDirectory("search").toFile());
        String q = "questions=1\nq1.answers=1,2,3,4,5\n";
        String[] fruit = {"Apple", "Banana", "Cherry", "Apricot", "Grape"};
        for (int i = 0; i < 5; i++) q += "q1.a" + (i + 1) + ".text=" + fruit[i] + "\nq1.a" + (i + 1) + ".type=68\nq1.a" + (i + 1) + ".next=-1\n";
        AppSession.writeSynevel(data, 120, "name=Fruit list\nq1.type=2\n" + q);
        AppSession.writeSynevel(data, 121, "name=Fruit menu\nq1.type=6\n" + q);
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        for (String name : new String[] {"Fruit list", "Fruit menu"}) {
            session.tap(name);
            assertEquals("[Apple, Apricot, Grape]", shownAfter(session, "ap").toString());
            assertEquals("[]", shownAfter(session, "x").toString());
            session.back();
        }
    }

    /** The fruit shown after typing text into the search field and a pause. */
    private static List<String> shownAfter(AppSession session, String text) throws Exception {
        session.type(text);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        session.waitForSync();
        List<String> shown = new java.util.ArrayList<>(session.texts());
        shown.retainAll(java.util.Arrays.asList("Apple", "Banana", "Cherry", "Apricot", "Grape"));
        return shown;
    }

    /** Share on search text selected backwards (the selection's start after its end) shares the selected text. */
    @Test
    public void searchTextSelectedBackwardsIsShared() throws Exception {
        android.app.Activity launcher = LauncherHost.create();
        SearchEditText field = new SearchEditText(launcher);
        field.setText("customer");
        Selection.setSelection(field.getText(), 4, 0);
        field.onTextContextMenuItem(android.R.id.shareText);
        assertEquals("cust", shadowOf(launcher).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
