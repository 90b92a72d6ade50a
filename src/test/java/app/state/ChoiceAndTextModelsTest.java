package app.state;

import static org.junit.Assert.assertEquals;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.reply.PreparedReply;
import app.run.AppSession;
import app.ui.SelectionModel;
import sync.SyncManager;
import ui.DefaultSurface;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/**
 * The models the page builds for the sample visit report (synevel 100): the customer's name
 * (question 1, full text, type 3) and the satisfaction (question 2, single choice, type 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ChoiceAndTextModelsTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    private ScreenBase model(short question) throws Exception {
        AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        SyncManager sync = factory.getSyncManager();
        sync.startSync((byte) 1, null, null, -1, -1);
        long end = System.currentTimeMillis() + 30000;
        while (!sync.isStopped() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        DataAccessManager run = new DataAccessManager(factory, 100, 0, 0, new byte[0][]);
        ScreenBase screen = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, question, run, null);
        screen.reloadScreen(false);
        return screen;
    }

    @Test
    public void theTextFieldHoldsAndSendsTheTypedText() throws Exception {
        SelectionModel name = (SelectionModel) model((short) 1);
        name.applyReplyChange(new AnswerRecord(name.getKey(), name.getEntryKey(), "ACME Ltd"));
        assertEquals("ACME Ltd", name.getEntryText());
        PreparedReply[] replies = name.getReplyArray();
        assertEquals(1, replies.length);
        assertEquals("ACME Ltd", replies[0].getReplyText());
    }

    @Test
    public void theChosenItemIsTheOnlyReply() throws Exception {
        DefaultSurface satisfaction = (DefaultSurface) model((short) 2);
        assertEquals(3, satisfaction.getItemCount());
        assertEquals("Satisfied", satisfaction.getItemText(1));
        assertEquals("ok", satisfaction.getItemValue(1));

        satisfaction.applyReplyChange(new AnswerRecord(satisfaction.getItemKey(1), satisfaction.getItemValue(1), satisfaction.getItemText(1)));
        PreparedReply[] replies = satisfaction.getReplyArray();
        assertEquals(1, replies.length);
        assertEquals("ok", replies[0].getClientKey());
    }
}
