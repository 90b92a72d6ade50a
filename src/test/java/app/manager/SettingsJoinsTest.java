package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.core2.BaseSplashActivity;
import app.data.DataAccessManager;
import app.mel.MainMenuRunner;
import app.run.AppSession;
import app.script.Mel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * Values set by start-up, the options screen or a receive script's customizing (statement 62)
 * reach what reads them, and those the client keeps are there after a restart (a second launch
 * on the same app data).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJoinsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;

    @After
    public void stop() {
        SyncServer.stop();
    }

    /**
     * The sample and synevel 200: its receive script sets the script log (634 level 3, 635 file,
     * 636 2 MB), offers encryption password 1 (657) and sets 1244; its title shows the log level
     * (112), app name (167), server URL (172), start (-61) and last-run (-60) times, customizing 1244
     * (218) and %EXT_PROPERTIES%'s properties file's first line (-53 of -51); its start script logs
     * a line (288).
     */
    private AppSession toMainMenu() throws Exception {
        Mel m = new Mel();
        byte[] receive = m.num(62).value(634L).value(3L).num(62).value(635L).value(1L).num(62).value(636L).value(2L)
                .num(62).value(657L).bool(true).num(62).value(1244L).bool(true).num(0).take();
        byte[] title = m.num(-21).text("level ").num(-21).num(112).num(-21).text(" app ").num(-21).num(167)
                .num(-21).text(" url ").num(-21).num(172).num(-21).text(" start ").num(-21).num(-61)
                .num(-21).text(" last ").num(-21).num(-60).num(-21).text(" flag ").num(-21).num(218).value(1244L).num(-21).text(" ext ")
                .num(-53).num(-51).text("file:%EXT_PROPERTIES%/properties.properties").text("file").take();
        byte[] start = m.num(288).text("settings log line").num(10).num(10).num(0).take();
        File data = AppSession.writeSynevel(AppSession.copySample(tmp.newFolder()), 200, "name=Built-ins\nreceiveScript="
                + hex(receive) + "\ntitleScript=" + hex(title) + "\nstartScript=" + hex(start)
                + "\nquestions=1\nq1.type=3\nq1.title=Note\nq1.answers=1\nq1.a1.text=Note\nq1.a1.next=-1\n");
        url = SyncServer.start(data, 0);
        AppSession session = AppSession.launch(url);
        session.back();
        session.waitForSync();
        return session;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** A second start of the client on the same app data, at its main menu. */
    private AppSession restart() throws Exception {
        AppSession session = AppSession.launch(url);
        session.waitForSync();
        return session;
    }

    private static ManagerFactory factory(AppSession session) {
        return ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory();
    }

    /** The text shown right after a label: an info or options row's value. */
    private static String row(AppSession session, String label) {
        List<String> texts = session.texts();
        return texts.get(texts.indexOf(label) + 1);
    }

    private static String title(AppSession session) {
        for (String text : session.texts()) {
            if (text.startsWith("level ")) {
                return text;
            }
        }
        throw new AssertionError(session.texts().toString());
    }

    /** The device token (slot 1) and install id (slot 2) on the info screen; the stroke width stays apart. */
    @Test
    public void startUpKeepsDeviceTokenAndInstallId() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_2]");
        String install = row(session, "Install ID");
        assertNotEquals("0", install);
        int token = factory(session).getPlatform().getDeviceInfo().getDeviceHash() & Integer.MAX_VALUE;
        assertEquals(Integer.toString(token), row(session, "Device ID"));
        assertEquals(0, factory(session).getOptionStore().getSignatureStrokeWidth());

        AppSession again = restart();
        again.tap("[MAIN_MENU_BUTTON_2]");
        assertEquals(install, row(again, "Install ID"));
        assertEquals(Integer.toString(token), row(again, "Device ID"));
    }

    /** A registration as another participant clears the customizing; the new participant stays. */
    @Test
    public void newRegistrationClearsTheSettings() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_1]");
        session.tap("Zentarix min uploadrate");
        session.tap("10 kB/s");
        assertEquals("10 kB/s", row(session, "Zentarix min uploadrate"));

        AppSession registered = AppSession.launch(url, "-register", "42", "z9");
        registered.waitForSync();
        assertEquals(42, factory(registered).getOptionStore().getParticipantId());
        assertEquals(0, factory(registered).getOptionStore().getBadDelay());
    }

    /** A saved full sync is the info screen's "Last full sync". */
    @Test
    public void fullSyncTimeOnTheInfoScreen() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_2]");
        assertNotEquals("-", row(session, "Last full sync"));
    }

    /** Options 31 and 32 (downloads/uploads accumulated, on by default) switch the sync screen's sum rows. */
    @Test
    public void syncCounterOptionsReachTheSyncScreen() throws Exception {
        AppSession session = toMainMenu();
        AppSettings settings = factory(session).getOptionStore();
        assertTrue(settings.isRetryStatsCombined() && settings.isSuccessStatsCombined());
        session.tap("[MAIN_MENU_BUTTON_1]");
        session.tap("Sync counter downloads accumulated");
        session.tap("Sync counter uploads accumulated");
        assertFalse(settings.isRetryStatsCombined());
        assertFalse(settings.isSuccessStatsCombined());
    }

    /** QoS options 22 and 25 reach what the sync (SyncManager, ZentaRixController) reads, kept after a restart. */
    @Test
    public void qosOptionsReachTheSync() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_1]");
        session.tap("Zentarix min uploadrate");
        session.tap("10 kB/s");
        session.tap("Zentarix min signallevel");
        session.tap("3");
        AppSettings settings = factory(session).getOptionStore();
        assertEquals(10, settings.getBadDelay());
        assertEquals(3, settings.getMinSignalLevel());

        AppSession again = restart();
        again.tap("[MAIN_MENU_BUTTON_1]");
        assertEquals("10 kB/s", row(again, "Zentarix min uploadrate"));
    }

    /** Option 19 "Sync silent" is what the main menu's sync reads to run silent (mode 17). */
    @Test
    public void syncSilentOptionReachesTheMainMenuSync() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_1]");
        session.tap("Sync silent");
        assertTrue(factory(session).getOptionStore().isCompactLayout());
    }

    /** Customizing 634-636 reach the script log: opcode 112 gives the level, statement 288 writes the file. */
    @Test
    public void scriptLogWritesAtTheCustomizedLevel() throws Exception {
        AppSession session = toMainMenu();
        assertTrue(title(session), title(session).startsWith("level 3 "));
        session.tap("Built-ins");
        File logs = new File(factory(session).getPlatform().getFileLogger().getLogDirectory());
        File[] files = logs.listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("[INFO]\tsettings log line"));
    }

    /** Built-ins 167, 172, -61 and -60: app label, SyncURL in use, this start and, after a restart, the last run. */
    @Test
    public void builtInsGiveAppNameServerUrlAndStartTimes() throws Exception {
        AppSession session = toMainMenu();
        Matcher first = Pattern.compile("app Zenlaro Client url (\\S+) start (\\d+) last 0 ").matcher(title(session));
        assertTrue(title(session), first.find());
        assertEquals(url, first.group(1));

        AppSession again = restart();
        Matcher second = Pattern.compile(" start (\\d+) last (\\d+) ").matcher(title(again));
        assertTrue(title(again), second.find());
        assertEquals(first.group(2), second.group(2));
        assertTrue(Long.parseLong(second.group(1)) >= Long.parseLong(first.group(2)));
    }

    /** Customizing 1244 set by a receive script reads back (218) as set. */
    @Test
    public void customizing1244ReadsBack() throws Exception {
        AppSession session = toMainMenu();
        assertTrue(title(session), title(session).contains(" flag true "));
    }

    /** Customizing 611 (module connection codepage) is the encoding a script's connection reads text with. */
    @Test
    public void connectionCodepageReachesTheScriptConnections() throws Exception {
        ManagerFactory factory = factory(toMainMenu());
        MainMenuRunner runner = new MainMenuRunner(factory, new DataAccessManager(factory, 200, 0, 0, new byte[0][]));
        Mel m = new Mel();
        byte[] read = m.num(-53).num(-51).text("file:%EXT_PROPERTIES%/properties.properties").text("file").take();
        assertTrue(runner.evalToString(read).startsWith("#"));
        runner.runBytes(m.num(62).value(611L).text("IBM037").num(0).take());
        assertFalse(runner.evalToString(read).startsWith("#"));
    }

    /** An encryption password set on the options screen (offered by customizing 657) is kept after a restart. */
    @Test
    public void encryptionPasswordKeptAfterRestart() throws Exception {
        AppSession session = toMainMenu();
        session.tap("[MAIN_MENU_BUTTON_1]");
        assertEquals("No", row(session, "Encryption set password"));
        session.tap("Encryption set password");
        session.type("secret");
        session.tap("OK");
        assertEquals("Active", row(session, "Encryption set password"));

        AppSession again = restart();
        again.tap("[MAIN_MENU_BUTTON_1]");
        assertEquals("Active", row(again, "Encryption set password"));
    }

    /** %EXT_PROPERTIES% is the folder of the device's properties file: a script reads that file through it. */
    @Test
    public void extPropertiesPlaceholderIsTheFolder() throws Exception {
        AppSession session = toMainMenu();
        assertTrue(title(session), title(session).contains(" ext #"));
    }
}
