package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.LayoutInflater;

import com.github.mikephil.charting.charts.PieChart;
import com.zenlaro.client.android.app.demo.R;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.state.ScreenBase;
import app.tablescreen.ChartScreenView;
import app.ui.helpers.Size2;
import server.SyncServer;
import sync.SyncManager;

/** A chart question (type 38) from the server, shown by the chart screen. */
@RunWith(RobolectricTestRunner.class)
public class ChartScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A picture file, decoded. */
    private static android.graphics.Bitmap picture(File file) throws java.io.IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Pixels of the window near the colour (each channel within 40). */
    private static int pixels(android.graphics.Bitmap shown, int color) {
        int n = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                int c = shown.getPixel(x, y);
                if (Math.abs(android.graphics.Color.red(c) - android.graphics.Color.red(color)) < 40
                        && Math.abs(android.graphics.Color.green(c) - android.graphics.Color.green(color)) < 40
                        && Math.abs(android.graphics.Color.blue(c) - android.graphics.Color.blue(color)) < 40) n++;
            }
        }
        return n;
    }

    /**
     * Pie, line, bar and combined charts, run from the main menu, draw their values in the colours
     * their answers give (fillColor), told apart from each other and from the chart's background.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void eachChartKindDrawsItsValuesInItsColours() throws Exception {
        File data = tmp.newFolder("sync");
        String axes = "q1.type=38\nq1.a1.type=86\nq1.a1.chart=0\nq1.a1.xAxis=1\nq1.a1.yAxis=2\nq1.a2.type=95\nq1.a2.axis=1\n"
                + "q1.a3.type=94\nq1.a3.axis=2\nq1.a7.type=96\nq1.a7.column=0\nq1.a7.value=30\nq1.a7.text=1\nq1.a8.type=96\nq1.a8.column=0\nq1.a8.value=70\nq1.a8.text=2\n";
        AppSession.writeSynevel(data, 140, "name=Pie\nquestions=1\nq1.type=38\nq1.answers=1,2,3,4\nq1.a1.type=86\nq1.a1.chart=0\n"
                + "q1.a2.type=88\nq1.a2.chart=0\nq1.a2.column=0\nq1.a3.type=96\nq1.a3.column=0\nq1.a3.value=30\nq1.a3.text=0\nq1.a3.fillColor=#E53935\n"
                + "q1.a4.type=96\nq1.a4.column=0\nq1.a4.value=70\nq1.a4.text=1\nq1.a4.fillColor=#8E24AA\n");
        AppSession.writeSynevel(data, 141, "name=Line\nquestions=1\nq1.answers=1,2,3,5,7,8\n" + axes
                + "q1.a5.type=90\nq1.a5.chart=0\nq1.a5.column=0\nq1.a5.fillColor=#E53935\n");
        AppSession.writeSynevel(data, 142, "name=Bar\nquestions=1\nq1.answers=1,2,3,5,7,8\n" + axes
                + "q1.a5.type=92\nq1.a5.chart=0\nq1.a5.column=0\nq1.a5.fillColor=#8E24AA\n");
        // bars on the left axis, a line on a right one
        AppSession.writeSynevel(data, 143, "name=Combined\nquestions=1\nq1.answers=1,2,3,4,5,6,7,8,9,10\n" + axes
                + "q1.a4.type=94\nq1.a4.axis=3\nq1.a5.type=92\nq1.a5.chart=0\nq1.a5.column=0\nq1.a5.yAxis=2\nq1.a5.fillColor=#8E24AA\n"
                + "q1.a6.type=90\nq1.a6.chart=0\nq1.a6.column=1\nq1.a6.yAxis=3\nq1.a6.fillColor=#E53935\n"
                + "q1.a9.type=96\nq1.a9.column=1\nq1.a9.value=300\nq1.a9.text=1\nq1.a10.type=96\nq1.a10.column=1\nq1.a10.value=500\nq1.a10.text=2\n");
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.step("back");
        session.step("wait");
        int red = 0xFFE53935, purple = 0xFF8E24AA;
        for (String chart : new String[] {"Pie", "Line", "Bar", "Combined"}) {
            session.step("tap:" + chart);
            session.step("wait");
            File png = tmp.newFile(chart + ".png");
            session.screenshot(png);
            android.graphics.Bitmap shown = picture(png);
            boolean redShown = pixels(shown, red) > 30, purpleShown = pixels(shown, purple) > 30;
            assertTrue(chart + ": red " + redShown + ", purple " + purpleShown, chart.equals("Line") ? redShown && !purpleShown
                    : chart.equals("Bar") ? purpleShown && !redShown : redShown && purpleShown);
            session.step("tap:[FB_RB]");
        }
    }

    @Test
    public void aPieChartQuestionShowsItsValuesAsSlices() throws Exception {
        File data = tmp.newFolder("sync");
        // a chart (86), its one pie data column (88) and that column's two values (96: value, position)
        AppSession.writeSynevel(data, 103, "name=Sales\nquestions=1\nq1.type=38\nq1.title=Sales by region\nq1.answers=1,2,3,4\n"
                + "q1.a1.type=86\nq1.a1.chart=0\nq1.a1.text=Regions\n"
                + "q1.a2.type=88\nq1.a2.chart=0\nq1.a2.column=0\nq1.a2.text=Revenue\n"
                + "q1.a3.type=96\nq1.a3.column=0\nq1.a3.value=30\nq1.a3.text=0\n"
                + "q1.a4.type=96\nq1.a4.column=0\nq1.a4.value=70\nq1.a4.text=1\n");
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        SyncManager sync = factory.getSyncManager();
        assertTrue(sync.startSync((byte) 1, null, null, -1, -1));
        for (int i = 0; i < 600 && !sync.isStopped(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        DataAccessManager run = new DataAccessManager(factory, 103, 0, 0, new byte[0][]);
        ScreenBase question = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, (short) 1, run, null);
        question.reloadScreen(false);
        // the question screen's frame (header, content, footer) that the chart screen fills
        View frame = LayoutInflater.from(session.activity()).inflate(R.layout.synevel_screen, null);
        ChartScreenView screen = new ChartScreenView(frame, question, false, null, null, null, new Size2(480, 800));

        PieChart chart = find(screen, PieChart.class);
        assertNotNull(chart);
        PieDataSet slices = ((PieData) chart.getData()).getDataSets().get(0);
        assertEquals(2, slices.getEntryCount());
        assertEquals(30f, slices.getEntryForIndex(0).getValue(), 0f);
        assertEquals(70f, slices.getEntryForIndex(1).getValue(), 0f);
        // an axis label of 1500 keeps the decimals of its mantissa
        assertEquals("1.50 k", ((app.quiz.model.QuizItemModel) question).formatValue(0, 1500f));
    }
}
