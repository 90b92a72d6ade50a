package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.calendar2.CalendarScreen;
import app.colorpicker.ColorCell;
import app.colorpicker.MonthView;
import app.core2.BaseSplashActivity;
import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.session4.SecureSession;

import com.zenlaro.client.android.ui.video.FensterVideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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

    private AppSession session;
    private BaseSplashActivity host;
    private ManagerFactory factory;
    private DataAccessManager run;

    /** Starts the client against the samples, syncs, and opens a run of synevel 103. */
    private void start() throws Exception {
        start(null);
    }

    /** As start(), with the definition of a synevel 102 added to the samples. */
    private void start(String synevel102) throws Exception {
        File data = tmp.newFolder("sync");
        AppSession.copySample(data);
        if (synevel102 != null) Files.write(new File(data, "synevels/102.properties").toPath(), synevel102.getBytes("UTF-8"));
        session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        host = ZenlaroClientProxy.getInstance().getHostActivity();
        factory = host.getStartupDelegate().getManagerFactory();
        run = new DataAccessManager(factory, 103, 0, 0, new byte[0][]);
    }

    /** The model of a question of synevel 103, as the page builds it. */
    private ScreenBase model(int question) throws Exception {
        ScreenBase model = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, (short) question, run, null);
        model.reloadScreen(false);
        return model;
    }

    /** Shows the model on the question screen (level 9), whose factory makes the view of its type. */
    private void show(ScreenBase model) throws Exception {
        host.controller.scheduleTask(model.getId(), 9, model, host.controller.getDispatcher());
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The n-th view of a type below a view, in layout order. */
    private static <T> T find(View view, Class<T> type, int n) {
        List<View> all = new ArrayList<>();
        collect(view, all);
        for (View v : all) if (type.isInstance(v) && n-- == 0) return type.cast(v);
        return null;
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    /** A transition question (type 40, model ReportReader) opens the synevel its answer 31 names. */
    @Test
    public void aTransitionQuestionOpensTheSynevelItNames() throws Exception {
        start("name=Chain check\nquestions=1\nq1.type=40\nq1.answers=1\nq1.a1.type=31\nq1.a1.value=101\nq1.a1.next=-1\n");
        session.tap("Chain check");
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Article number"));
    }

    /**
     * A trigger question (type 35, VelroraScreen) keeps each trigger value's first valid answer and
     * drops a repeat and a bad replacement; with no trigger left its header says so.
     */
    @Test
    public void aTriggerQuestionKeepsItsValidTriggers() throws Exception {
        String t = "q%1$d.a%2$d.text=%3$s\nq%1$d.a%2$d.type=56\nq%1$d.a%2$d.value=%4$s\\u00a4%5$s\\u00a43\nq%1$d.a%2$d.next=-1\n";
        start("name=Trigger check\nquestions=1,2\nq1.type=35\nq1.text=Triggers\nq1.answers=1,2,3\n"
                + String.format(t, 1, 1, "48.1:11.5", "Hello", "1.5") + String.format(t, 1, 2, "48.1:11.5", "Again", "1")
                + String.format(t, 1, 3, "48.2:11.6", "Bad", "x")
                + "q2.type=35\nq2.text=No triggers\nq2.answers=1\n" + String.format(t, 2, 1, "nowhere.png", "Gone", "1"));
        run = new DataAccessManager(factory, 102, 0, 0, new byte[0][]);
        assertEquals(1, model(1).getAnswerCount());
        show(model(2));
        assertTrue(session.texts().toString(), session.texts().contains("Velrora no valid objects"));
    }

    /**
     * Following questions of one navigation type share a page (SurveyPage, level 10), one row each, with the footer's OK;
     * each keeps its answer when another is tapped (the tap's focus and the page's one selection), and the reply holds both.
     */
    @Test
    public void questionsOfOneNavigationTypeShowOnOnePage() throws Exception {
        start("name=Page check\nquestions=1,2\n"
                + "q1.type=2\nq1.navigation=1\nq1.text=First on page\nq1.answers=1,2\nq1.a1.text=Red\nq1.a1.next=2\nq1.a2.text=Blue\nq1.a2.next=2\n"
                + "q2.type=2\nq2.navigation=1\nq2.displayMode=1\nq2.text=Second on page\nq2.answers=1,2\nq2.a1.text=Small\nq2.a1.next=-1\nq2.a2.text=Large\nq2.a2.next=-1\n");
        session.tap("Page check");
        assertTrue(session.texts().toString(), session.texts().containsAll(java.util.Arrays.asList("First on page", "Second on page", "[FB_RB]")));
        session.tap("Large");
        session.tap("Blue");
        // its footer's OK ends it
        session.tap("[FB_RB]");
        assertTrue(session.texts().toString(), session.texts().contains("[MAIN_MENU_BUTTON_0]"));
        session.tap("[MAIN_MENU_BUTTON_0]");
        session.waitForSync();
        String reply = new String(Files.readAllBytes(new File(tmp.getRoot(), "sync/replies/102-1.txt").toPath()), "UTF-8");
        assertTrue(reply, reply.contains("question=1 answer=2 value= content= text=Blue") && reply.contains("question=2 answer=2 value= content= text=Large"));
    }

    @Test
    public void eachScreenTypeShowsItsQuestion() throws Exception {
        start();
        List<String> failed = new ArrayList<>();
        for (Object[] shown : SHOWN) {
            short question = ((Integer) shown[0]).shortValue();
            try {
                show(model(question));
                List<String> texts = session.texts();
                View window = session.activity().getWindow().getDecorView();
                for (int i = 1; i < shown.length; i++) if (shown[i] instanceof Class ? find(window, (Class<?>) shown[i]) == null : !texts.contains(shown[i])) { failed.add(question + ": " + texts); break; }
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

    /** The month calendar (type 8) shows the month of the selected day (today); a tap on a day of it picks that day. */
    @Test
    public void calendarShowsTheMonthAndATapPicksADay() throws Exception {
        start();
        CalendarScreen calendar = (CalendarScreen) model(7);
        show(calendar);
        Calendar today = Calendar.getInstance();
        assertTrue(session.texts().toString(), session.texts().contains(new SimpleDateFormat("MMMM yyyy").format(today.getTime())));

        int day = today.get(Calendar.DATE) == 15 ? 16 : 15;
        MonthDisplayHelper month = new MonthDisplayHelper(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.getFirstDayOfWeek());
        MonthView view = find(session.activity().getWindow().getDecorView(), MonthView.class);
        ColorCell cell = null;
        for (int i = 0; cell == null; i++) {
            ColorCell c = find(view, ColorCell.class, i);
            if (c.isAt(month.getRowOf(day), month.getColumnOf(day))) cell = c;
        }
        cell.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cell.isSelected());
        assertEquals(String.format("%tY-%<tm-%02d", today, day), calendar.getSelectedDateString());
    }

    /** A turn of the device while the calendar's date wheel is open shows the wheel again, once. */
    @Test
    public void aTurnWhileTheDateWheelIsOpenShowsItOnce() throws Exception {
        start();
        show(model(7));
        calendar.DateSelectionView selection = find(session.activity().getWindow().getDecorView(), calendar.DateSelectionView.class);
        java.lang.reflect.Field dateText = calendar.DateSelectionView.class.getDeclaredField("dateText");
        dateText.setAccessible(true);
        ((View) dateText.get(selection)).performClick();
        ShadowLooper.idleMainLooper();
        android.content.res.Configuration turned = new android.content.res.Configuration(selection.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        selection.dispatchConfigurationChanged(turned);
        ShadowLooper.idleMainLooper();
        int wheels = 0;
        for (android.app.Fragment f : session.activity().getFragmentManager().getFragments()) if (f instanceof app.date.DateValue) wheels++;
        assertEquals(1, wheels);
    }

    /**
     * The PDF (type 30) and video (type 31) screens of a question whose answer names a file (type
     * 41). The packaged properties hold no PDF licence keys, so the licence check refuses the
     * in-app viewer: the PDF screen hands the file to an outside viewer. The video plays in the
     * screen's player.
     */
    @Test
    public void documentScreensOpenTheirFiles() throws Exception {
        start();
        assertFalse(ZenlaroClientProxy.getInstance().getPdfLicensed());
        SecureSession pdf = (SecureSession) model(24);
        File document = new File(pdf.getDocumentReference());
        document.getParentFile().mkdirs();
        Files.write(document.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        show(pdf);
        Intent viewer = shadowOf(session.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().toString(), viewer.getData().getPath().endsWith("/manual.pdf"));

        SecureSession video = (SecureSession) model(25);
        File clip = new File(video.getDocumentUrl());
        Files.write(clip.toPath(), new byte[16]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(session.activity(), Uri.parse(clip.getPath())), new ShadowMediaPlayer.MediaInfo(5000, 0));
        show(video);
        FensterVideoView player = find(session.activity().getWindow().getDecorView(), FensterVideoView.class);
        assertTrue(player.isPlaying());
    }
}
