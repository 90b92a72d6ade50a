package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.scanning.ScanActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.camera2.CameraController;
import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.events2.ClickData;
import app.events2.FocusChangeData;
import app.events2.ScreenValueChangeData;
import app.events2.StateChangeData;
import app.events2.TextValueData;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.state.ScreenBase;
import app.tablescreen.BarcodeScreenView;
import app.ui.helpers.Size2;
import screen.ScreenHandler;
import server.SyncServer;
import sync.SyncManager;

/** A QR code question (type 24) from the server: its screen scans with the camera and answers with the code. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Test
    public void theScannedCodeAnswersTheQuestion() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 104, "name=Pallet\nquestions=1\nq1.type=24\nq1.title=Pallet\nq1.text=Scan the pallet\nq1.answers=1\n"
                + "q1.a1.text=Code\n");
        // a device with a camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        SyncManager sync = factory.getSyncManager();
        assertTrue(sync.startSync((byte) 1, null, null, -1, -1));
        for (int i = 0; i < 600 && !sync.isStopped(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ScreenBase question = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, (short) 1,
                new DataAccessManager(factory, 104, 0, 0, new byte[0][]), null);
        question.reloadScreen(false);

        final List<AnswerRecord> answers = new ArrayList<AnswerRecord>();
        ScreenHandler handler = new ScreenHandler() {
            public void refresh() { }
            public void onRequest(TextValueData data) { }
            public void onResult(Object data, int resultCode) {
                answers.add((AnswerRecord) data);
            }
            public void onAction(ScreenValueChangeData data) {
                answers.add(data.getAnswer());
            }
            public void onStateChanged(StateChangeData data) { }
            public void onUpdate(ClickData data) { }
            public void onSubmit(FocusChangeData data) { }
        };
        View frame = LayoutInflater.from(session.activity()).inflate(R.layout.synevel_screen, null);
        new BarcodeScreenView(frame, question, false, handler, null, null, new Size2(480, 800));

        // the screen opened the scanner
        Intent started = shadowOf(session.activity()).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        int width = 320, height = 240;
        BitMatrix code = new QRCodeWriter().encode("PALLET-4711", BarcodeFormat.QR_CODE, height, height);
        byte[] frameData = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frameData[y * width + x] = (byte) (x < height && code.get(x, y) ? 0 : 255);
            }
        }
        Method processFrame = CameraController.class.getDeclaredMethod("processFrame", byte[].class, int.class, int.class, int.class);
        processFrame.setAccessible(true);
        processFrame.invoke(CameraController.getInstance(scan), frameData, width, height, width);
        ShadowLooper.idleMainLooper();

        assertEquals(1, answers.size());
        assertEquals("PALLET-4711", answers.get(0).getReplyText());
    }
}
