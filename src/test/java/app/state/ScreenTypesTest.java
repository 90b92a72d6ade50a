package app.state;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.core2.BaseSplashActivity;
import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.run.AppSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/**
 * The screen types of sample synevel 103, one question each: the page builds each question's model
 * and shows it on the question screen (level 9, as MultiScreenQuestionState hands it on), whose
 * factory makes the view of the question's type.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTypesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    /**
     * Question number → a text its view shows (the question's own answers where the view lists
     * them), or its key widget; then a row or tile of the question's answers that must show too.
     */
    private static final Object[][] SHOWN = {
        {1, "Message question"}, {2, "Image question"}, {3, "Menu one"}, {4, "Menu list one"},
        {5, "Image spots question"}, {6, "Image spots 2 question"}, {7, "Calendar question"},
        {8, "Table question", "Table row one"}, {9, "Table 2 question"}, {10, "Table 3 question"}, {11, "Table 4 question"},
        {12, "Photo question"}, {13, "Photo choice question"}, {14, "Signature question"}, {15, WebView.class},
        {16, "Tile menu one"}, {17, "Link menu one"}, {18, "Location question"}, {19, "Barcode field question"},
        {20, "Barcode scan question"}, {21, "Data matrix question"}, {22, "QR code question"}, {23, "Barcode 4 question"},
        {24, "PDF question"}, {25, "Video question"}, {26, WebView.class}, {27, WebView.class},
        {28, "Chart question"}, {29, "Tiles question", tiles.BaseCellView.class}, {30, "Tile list question"}, {31, "Unknown question"},
    };

    private static boolean contains(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), type)) return true;
            }
        }
        return false;
    }

    private File copyOfSample() throws Exception {
        File data = tmp.newFolder("sync");
        Path from = new File("stubs/sample-sync").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        return data;
    }

    /** A transition question (type 40, model ReportReader) opens the synevel its answer 31 names. */
    @Test
    public void aTransitionQuestionOpensTheSynevelItNames() throws Exception {
        File data = copyOfSample();
        Files.write(new File(data, "synevels/102.properties").toPath(), ("name=Chain check\nquestions=1\nq1.type=40\n"
                + "q1.answers=1\nq1.a1.type=31\nq1.a1.value=101\nq1.a1.next=-1\n").getBytes("UTF-8"));
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Chain check");
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Article number"));
    }

    @Test
    public void eachScreenTypeShowsItsQuestion() throws Exception {
        File data = copyOfSample();
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        BaseSplashActivity host = ZenlaroClientProxy.getInstance().getHostActivity();
        ManagerFactory factory = host.getClientSession().getManagerFactory();
        DataAccessManager run = new DataAccessManager(factory, 103, 0, 0, new byte[0][]);

        app.events3.EventSink states = host.controller.getDispatcher();
        List<String> failed = new ArrayList<>();
        for (Object[] shown : SHOWN) {
            short question = ((Integer) shown[0]).shortValue();
            try {
                ScreenBase model = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, question, run, null);
                model.reloadScreen(false);
                host.controller.scheduleTask(question, 9, model, states);
                for (int i = 0; i < 5; i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(20);
                }
                List<String> texts = session.texts();
                View window = session.activity().getWindow().getDecorView();
                for (int i = 1; i < shown.length; i++) if (shown[i] instanceof Class ? !contains(window, (Class<?>) shown[i]) : !texts.contains(shown[i])) { failed.add(question + ": " + texts); break; }
            } catch (Throwable e) {
                StringBuilder at = new StringBuilder();
                for (StackTraceElement s : e.getStackTrace()) if (s.getClassName().startsWith("app.") || s.getClassName().startsWith("screen.")) { at.append(" at ").append(s); break; }
                failed.add(question + ": " + e + at + (e.getCause() != null ? " / " + e.getCause() : ""));
                // a screen that failed half-built can't be replaced: drop it so the next type starts clean
                java.lang.reflect.Field current = screen.ScreenManager.class.getDeclaredField("currentScreen");
                current.setAccessible(true);
                current.set(host.controller, null);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
