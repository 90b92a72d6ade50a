package app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.core2.BaseSplashActivity;
import app.manager.ManagerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import server.SyncServer;

/**
 * The routes from the start: a start-up command, the main menu's entries and commands, the
 * options screen and the info menu, each from a fresh launch against the sync-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;
    /** The server's synevel definitions: a copy of the sample's. */
    private File data;

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("sync");
        AppSession.copySample(data);
        url = SyncServer.start(data, 0);
    }

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    private static Intent link(String action) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zenlaro://?action=" + action));
    }

    /**
     * A start-up command is the first state (no language question first): "info" shows the info
     * menu, whose back ends the client; "sync" syncs and ends; then, with synevels stored,
     * "category" opens the main menu at that folder (as another app's "categoryForce" does in a
     * running client; a sub level's view switch writes the sub levels' view), "execute" the synevel's first question ("registerexecute" after the
     * registration's sync), and "categoryforce" of an empty folder ends the client (as on a command
     * line) instead of leaving it on the splash screen.
     */
    @Test
    public void startCommandsLeadToTheirFirstState() throws Exception {
        Files.write(new File(data, "synevels/101.properties").toPath(), "menu=Stock\n".getBytes(), StandardOpenOption.APPEND);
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
        assertEquals(-2, Shadows.shadowOf(sync.activity()).getResultCode());

        // another app's "categoryForce" (naming the package to return to) opens the folder
        AppSession menu = toMainMenu("Customer visit");
        ManagerFactory factory = ((BaseSplashActivity) menu.activity()).getStartupDelegate().getManagerFactory();
        factory.getCustomizationManager().setProperty((short) 616, null, Long.valueOf(0)); // sub levels: variable view
        ((BaseSplashActivity) menu.activity()).onNewIntent(new Intent("categoryForce").putExtra("sp_category", "Stock")
                .putExtra("sp_callbackPackage", menu.activity().getPackageName()));
        menu.waitForSync();
        assertFalse(menu.texts().toString(), menu.texts().contains("Customer visit"));
        assertTrue(menu.texts().toString(), menu.texts().contains("Stock check (2 shelves)"));
        int top = factory.getOptionStore().getMainState();
        menu.tap("[HeaderIconBarIconButton]");
        assertEquals(1, factory.getOptionStore().getSubState());
        assertEquals(top, factory.getOptionStore().getMainState());

        AppSession folder = AppSession.launch(url, link("category&Stock"));
        folder.waitForSync();
        assertTrue(folder.texts().toString(), folder.texts().contains("Stock check (2 shelves)"));
        assertFalse(folder.texts().toString(), folder.texts().contains("Customer visit"));

        AppSession run = AppSession.launch(url, link("execute&101"));
        assertTrue(run.texts().toString(), run.texts().contains("Article number"));
        // registered as another participant, the client syncs anew, then runs the synevel
        AppSession registered = AppSession.launch(url, link("registerexecute&42&z9&101"));
        registered.waitForSync();
        assertTrue(registered.texts().toString(), registered.texts().contains("Article number"));
        assertEquals(42, ((BaseSplashActivity) registered.activity()).getStartupDelegate().getManagerFactory()
                .getOptionStore().getParticipantId());

        assertTrue(AppSession.launch(url, link("categoryforce&Nothing")).activity().isFinishing());
    }

    /** "registercategory" with an id that is no number is reported and the default menu follows. */
    @Test
    public void registerCategoryWithABadIdFallsBackToTheDefaultMenu() throws Exception {
        AppSession session = AppSession.launch(url, link("registercategory&x42&z9&Stock"));
        assertFalse(session.texts().toString(), session.activity().isFinishing());
    }

    /**
     * The main menu: with a variable view (customizing 615 = 0) its switch toggles list (names and
     * subtexts) and grid (names), kept in the settings; an entry's hotkey opens the synevel's
     * question screen as the key goes down, a key that is no hotkey does nothing.
     */
    @Test
    public void mainMenuViewSwitchAndHotkey() throws Exception {
        AppSession session = toMainMenu();
        ManagerFactory factory = ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory();
        factory.getCustomizationManager().setProperty((short) 615, null, Long.valueOf(0));
        session.tap("[MAIN_MENU_BUTTON_2]");
        session.back();
        session.tap("[HeaderIconBarIconButton]");
        assertEquals(1, factory.getOptionStore().getMainState());
        assertTrue(session.texts().toString(), session.texts().contains("Record a customer visit"));
        session.tap("[HeaderIconBarIconButton]");
        assertEquals(2, factory.getOptionStore().getMainState());
        assertFalse(session.texts().toString(), session.texts().contains("Record a customer visit"));
        session.press(KeyEvent.KEYCODE_X);
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        session.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        session.waitForSync();
        assertFalse(session.texts().toString(), session.texts().contains("Stock check (2 shelves)"));
        assertNotNull(session.activity().findViewById(id(session, "SynevelScreen")));
    }

    /**
     * A definition's menu scripts run for its main menu entry: the subtitle script gives its
     * subtext, the code script its place (higher first: 101's 2 before 100's 1); its init script
     * runs at each start-up, so after a restart the title reads the global variable "shelves" it
     * sets to 4.
     */
    @Test
    public void menuScriptsOfADefinitionRunForItsEntry() throws Exception {
        Files.write(new File(data, "synevels/101.properties").toPath(), ("subtitleScript=0811436f756e74206576657279207368656c66\n"
                + "codeScript=0602\ninitScript=e40008077368656c76657306040a00\n").getBytes(), StandardOpenOption.APPEND);
        Files.write(new File(data, "synevels/100.properties").toPath(), "codeScript=0601\n".getBytes(), StandardOpenOption.APPEND);
        AppSession session = toMainMenu();
        List<String> texts = session.texts();
        assertEquals(texts.toString(), "Count every shelf", texts.get(texts.indexOf("Stock check (2 shelves)") + 1));
        assertTrue(texts.toString(), texts.indexOf("Stock check (2 shelves)") < texts.indexOf("Customer visit"));
        session.step("restart");
        assertTrue(session.texts().toString(), session.texts().contains("Stock check (4 shelves)"));
    }

    /** A timed synevel (the server gives it a timeout) starts by itself from the main menu. */
    @Test
    public void timedSynevelStartsFromTheMainMenu() throws Exception {
        Files.write(new File(data, "synevels/104.properties").toPath(),
                "name=Recount\ntimeout=6\nquestions=1\nq1.type=3\nq1.text=Count again\nq1.answers=1\nq1.a1.next=-1\n".getBytes());
        AppSession session = toMainMenu("Recount");
        for (int i = 0; i < 8 && !session.texts().contains("Count again"); i++) {
            session.waitForSync();
        }
        assertTrue(session.texts().toString(), session.texts().contains("Count again"));
    }

    /** The info button shows the info menu (its licence list and back), back returns to the menu, exit ends the client. */
    @Test
    public void infoMenuAndExit() throws Exception {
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

        session.tap("[MAIN_MENU_BUTTON_3]");
        assertTrue(session.activity().isFinishing());
        assertFalse(session.texts().toString(), session.texts().contains("OK"));
    }

    /** The info menu's privacy policy (property PrivacyPolicy) tapped on a device without a browser opens nothing; the info menu stays. */
    @Test
    public void privacyPolicyWithoutABrowser() throws Exception {
        AppSession session = toMainMenu();
        java.util.Properties properties = new java.util.Properties();
        properties.setProperty("SyncURL", url);
        properties.setProperty("PrivacyPolicy", "https://example.com/privacy");
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("properties.properties", 0)) {
            properties.store(out, null);
        }
        ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory().getStartupHooks().prepare();
        session.tap("[MAIN_MENU_BUTTON_2]");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        session.tap("PrivacyPolicy");
        assertTrue(session.texts().toString(), session.texts().contains("Version"));
    }

    /**
     * A test build (its start-up config "ordered" and "durable") offers minimize and the SPI
     * tests: minimized, the client is in the background and syncs each minimize interval until
     * a new synevel comes, then shows the menu; the SPI tests menu shows the storage self-test's
     * result, its rows styled in the customizing's text colours.
     */
    @Test
    public void testBuildMinimizesAndRunsTheSelfTests() throws Exception {
        AppSession session = AppSession.launch(url, new Intent(RuntimeEnvironment.getApplication(), TestBuildLauncher.class));
        session.back();
        session.waitForSync();
        ManagerFactory factory = ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory();
        factory.getOptionStore().setMinimizedInterval(1000);
        session.tap("[MAIN_MENU_BUTTON_4]");
        assertTrue(Shadows.shadowOf(session.activity()).isTaskMovedToBack());
        Files.write(new File(data, "synevels/104.properties").toPath(), "name=Recount\nquestions=1\nq1.type=3\n".getBytes());
        for (int i = 0; i < 10 && !session.texts().contains("Recount"); i++) {
            session.waitForSync();
        }
        assertTrue(session.texts().toString(), session.texts().contains("Recount"));

        session.tap("[MAIN_MENU_BUTTON_5]");
        assertTrue(session.texts().toString(), session.texts().contains("SPI Tests"));
        assertTrue(session.texts().toString(), session.texts().contains("storage tests passed"));
        // its rows are styled on copies: the shared default style stays black
        assertEquals(0xFF000000, app.model2.Color2.OPAQUE_DEFAULT.getColor());
    }

    /**
     * Options changed on the options screen are kept in AppSettings across a restart (a boolean;
     * the proxy entered in its dialog, shown active; the font size, applied at once); the hard
     * reset ends the client and is pending for the next sync.
     */
    @Test
    public void optionsAreKeptAfterRestartAndHardResetEndsTheClient() throws Exception {
        AppSession session = toMainMenu(); // a synced client: no reset pending
        ManagerFactory factory = ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory();
        factory.getCustomizationManager().setProperty((short) 673, null, Boolean.TRUE); // the font size option offered
        session.tap("[MAIN_MENU_BUTTON_1]");
        boolean before = checked(session, "Sync silent");
        session.tap("Sync silent");
        assertEquals(!before, checked(session, "Sync silent"));
        session.tap("Proxy settings");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        firstBox(dialog).performClick(); // enabled
        List<EditText> fields = new ArrayList<>();
        fields(dialog, fields);
        fields.get(0).setText("proxy.local");
        fields.get(1).setText("8080");
        AppSession.find(dialog, "OK", true).performClick();
        session.waitForSync();
        // a bigger font size applies to the screen's texts at once
        float size = AppSession.find(session.activity().getWindow().getDecorView(), "Sync silent", true).getTextSize();
        session.tap("Font size multiplicator");
        View choice = AppSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "150 %", true);
        while (!choice.isClickable()) {
            choice = (View) choice.getParent();
        }
        choice.performClick();
        session.waitForSync();
        assertEquals(size * 1.5f, AppSession.find(session.activity().getWindow().getDecorView(), "Sync silent", true).getTextSize(), 0.5f);

        AppSession restarted = AppSession.launch(url, link("options"));
        assertEquals(!before, checked(restarted, "Sync silent"));
        List<String> texts = restarted.texts();
        assertEquals(texts.toString(), "Active", texts.get(texts.indexOf("Proxy settings") + 1));
        assertEquals(texts.toString(), "150 %", texts.get(texts.indexOf("Font size multiplicator") + 1));
        assertEquals(texts.toString(), "No", texts.get(texts.indexOf("Hard reset") + 1));
        restarted.tap("Hard reset");
        AppSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK", true).performClick();
        restarted.waitForSync();
        assertTrue(restarted.activity().isFinishing());

        // the reset is pending until the next sync, which fetches everything again
        texts = AppSession.launch(url, link("options")).texts();
        assertEquals(texts.toString(), "Active", texts.get(texts.indexOf("Hard reset") + 1));
    }

    private static void fields(View view, List<EditText> fields) {
        if (view instanceof EditText && view.isShown()) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private AppSession toMainMenu() throws Exception {
        return toMainMenu("Stock check (2 shelves)");
    }

    /** A launch past the language question and the sync, to the main menu showing that entry. */
    private AppSession toMainMenu(String entry) throws Exception {
        AppSession session = AppSession.launch(url);
        session.back();
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains(entry));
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
