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

import app.core2.BaseSplashActivity;
import app.diagnostics.Reporter;
import app.manager.ManagerFactory;


import java.io.File;
import java.util.List;
import java.util.Vector;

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

    /** A deep link's command is the first state (no language question first): "info" shows the info menu, whose back ends the client; "sync" syncs and ends. */
    @Test
    public void deepLinkCommandLeadsToItsFirstState() throws Exception {
        AppSession session = AppSession.launch(url, link("info"));
        List<String> texts = session.texts();
        assertTrue(texts.toString(), texts.contains("Info") && texts.contains("Version"));
        session.back();
        assertTrue(session.activity().isFinishing());
        assertFalse(session.texts().toString(), session.texts().contains("OK"));

        // "sync" syncs at once and ends the client with the sync's result: -2, new synevels.
        AppSession sync = AppSession.launch(url, link("sync"));
        sync.waitForSync();
        assertTrue(sync.activity().isFinishing());
        assertEquals(-2, org.robolectric.Shadows.shadowOf(sync.activity()).getResultCode());
    }

    /**
     * The main menu: with a variable view (customizing 615 = 0) its switch toggles list (names and
     * subtexts) and grid (names), kept in the settings; an entry opens the synevel's question screen.
     */
    @Test
    public void mainMenuViewSwitchAndEntry() throws Exception {
        AppSession session = toMainMenu();
        ManagerFactory factory = ((BaseSplashActivity) session.activity()).getClientSession().getManagerFactory();
        factory.getSyncFactory().setProperty((short) 615, null, Long.valueOf(0));
        session.tap("[MAIN_MENU_BUTTON_2]");
        session.back();
        session.tap("[HeaderIconBarIconButton]");
        assertEquals(1, factory.getOptionStore().getMainState());
        assertTrue(session.texts().toString(), session.texts().contains("Record a customer visit"));
        session.tap("[HeaderIconBarIconButton]");
        assertEquals(2, factory.getOptionStore().getMainState());
        assertFalse(session.texts().toString(), session.texts().contains("Record a customer visit"));
        session.tap("Stock check (2 shelves)");
        session.waitForSync();
        assertFalse(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        assertNotNull(session.activity().findViewById(id(session, "SynevelScreen")));
    }

    /** The info button shows the info menu (its licence list and back), back returns to the menu, the storage self-test passes, exit ends the client. */
    @Test
    public void infoMenuStorageSelfTestAndExit() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_2]");
        List<String> info = session.texts();
        assertEquals(info.toString(), "1.0", info.get(info.indexOf("Version") + 1));
        assertEquals(info.toString(), java.util.Locale.getDefault().getLanguage(), info.get(info.indexOf("System language") + 1));
        session.tap("Licenses");
        assertTrue(session.texts().toString(), session.texts().contains("Used libraries"));
        session.back();
        assertTrue(session.texts().toString(), session.texts().contains("Version"));
        session.back();
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));

        // The test menu's storage self-test (the menu is offered in test builds only) on the client's store.
        ManagerFactory factory = ((BaseSplashActivity) session.activity()).getClientSession().getManagerFactory();
        Vector results = new Vector();
        Reporter.collect(factory.getPlatform(), factory, factory.getPropertyProxy(), factory.getConfig(), results);
        assertEquals(results.toString(), "storage tests passed", results.lastElement());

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
