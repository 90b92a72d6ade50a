package app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;


import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * The routes from the start: a start-up command, the main menu's entries and commands, the
 * options screen and the info menu, each from a fresh launch against the sync-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    private String url;

    @Before
    public void startServer() throws Exception {
        url = SyncServer.start(new File("stubs/sample-sync"), 0);
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private static Intent link(String action) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zenlaro://?action=" + action));
    }

    /** A deep link's command is the first state: "info" shows the info menu at once (no language question), and its back ends the client. */
    @Test
    public void deepLinkCommandLeadsToItsFirstState() throws Exception {
        AppSession session = AppSession.launch(url, link("info"));
        List<String> texts = session.texts();
        assertTrue(texts.toString(), texts.contains("Info") && texts.contains("Version"));
        session.back();
        assertTrue(session.activity().isFinishing());
        assertFalse(session.texts().toString(), session.texts().contains("OK"));
    }

    /** The main menu opens an entry: the synevel's question screen comes up. */
    @Test
    public void mainMenuEntryOpensItsQuestionScreen() throws Exception {
        AppSession session = toMainMenu();
        session.tap("Stock check (2 shelves)");
        session.waitForSync();
        assertFalse(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        assertNotNull(session.activity().findViewById(id(session, "SynevelScreen")));
    }

    /** The info button shows the info menu, back returns to the menu, exit ends the client. */
    @Test
    public void infoMenuBackAndExit() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_2]");
        assertTrue(session.texts().toString(), session.texts().contains("Version") && session.texts().contains("1.0"));
        session.back();
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));

        session.tap("[MAIN_MENU_BUTTON_3]");
        assertTrue(session.activity().isFinishing());
        assertFalse(session.texts().toString(), session.texts().contains("OK"));
    }

    /** A boolean option changed on the options screen is kept in AppSettings across a restart. */
    @Test
    public void changedOptionIsKeptAfterRestart() throws Exception {
        AppSession session = AppSession.launch(url, link("options"));
        boolean before = checked(session, "Sync silent");
        session.tap("Sync silent");
        assertEquals(!before, checked(session, "Sync silent"));
        session.back();
        assertTrue(session.activity().isFinishing());

        AppSession restarted = AppSession.launch(url, link("options"));
        assertEquals(!before, checked(restarted, "Sync silent"));
    }

    private AppSession toMainMenu() throws Exception {
        AppSession session = AppSession.launch(url);
        session.back();
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        return session;
    }

    private static int id(AppSession session, String name) {
        return session.activity().getResources().getIdentifier(name, "id", session.activity().getPackageName());
    }

    /** The checkbox of the options row labelled so. */
    private static boolean checked(AppSession session, String label) {
        CompoundButton box = find(session.activity().getWindow().getDecorView(), label);
        assertNotNull("no option row " + label, box);
        return box.isChecked();
    }

    private static CompoundButton find(View view, String label) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean labelled = false;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && !(child instanceof CompoundButton) && label.equals(String.valueOf(((TextView) child).getText()))) {
                    labelled = true;
                }
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (labelled) {
                    CompoundButton box = firstBox(child);
                    if (box != null) {
                        return box;
                    }
                } else {
                    CompoundButton box = find(child, label);
                    if (box != null) {
                        return box;
                    }
                }
            }
        }
        return null;
    }

    private static CompoundButton firstBox(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton box = firstBox(((ViewGroup) view).getChildAt(i));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }
}
