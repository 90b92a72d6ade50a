package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.form4.AnswerRecord;
import app.lorlalor.ReplyManager;
import app.manager.ManagerFactory;
import app.quiz.QuizSession;
import app.reply.PreparedReply;
import app.run.AppSession;
import sync.SyncManager;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/**
 * The models the page builds for the sample visit report (synevel 100): the multiple choice
 * (question 3, type 4) and the form with a date field (question 4, type 5).
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionModelsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** Starts the client, syncs with the sample server and opens a run of synevel 100. */
    private DataAccessManager syncedRun() throws Exception {
        AppSession.launch(SyncServer.start(AppSession.copySample(tmp.newFolder("sync")), 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        SyncManager sync = factory.getSyncManager();
        assertTrue(sync.startSync((byte) 1, null, null, -1, -1));
        long end = System.currentTimeMillis() + 30000;
        while (!sync.isStopped() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(266, sync.getState());
        return new DataAccessManager(factory, 100, 0, 0, new byte[0][]);
    }

    private static ScreenBase model(DataAccessManager run, short question) {
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        ScreenBase screen = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, question, run, null);
        screen.reloadScreen(false);
        return screen;
    }

    @Test
    public void theChoiceAndFormModelsTakeTheirAnswers() throws Exception {
        DataAccessManager run = syncedRun();

        // multiple choice: a checked box answers its topic
        ReplyManager topics = (ReplyManager) model(run, (short) 3);
        assertEquals(2, topics.getListItemCount());
        assertEquals("Prices", topics.getText(0));
        assertEquals("Delivery", topics.getText(1));

        topics.applyReplyChange(new AnswerRecord(topics.getAnswerKey(1), topics.getClientKey(1), topics.getRawAnswerText(1)));
        assertTrue(topics.isChecked(1));
        assertFalse(topics.isChecked(0));
        PreparedReply[] replies = topics.getReplyArray();
        assertEquals(1, replies.length);
        assertEquals("Delivery", replies[0].getReplyText());

        // unchecking sends an empty value: the topic is no longer answered
        topics.applyReplyChange(new AnswerRecord(topics.getAnswerKey(1), topics.getClientKey(1), ""));
        assertFalse(topics.isChecked(1));
        assertEquals(0, topics.getReplyArray().length);

        // form: the date field takes the typed date
        QuizSession form = (QuizSession) model(run, (short) 4);
        assertEquals(65, form.getType(0));
        assertEquals("Date", form.getItemLabel(0));

        form.applyReplyChange(new AnswerRecord(form.getAnswerId(0), form.getPairing(0), "24.12.2026"));
        assertEquals("24.12.2026", form.getDateText(0));
        PreparedReply[] dates = form.getReplyArray();
        assertEquals(1, dates.length);
        assertEquals("24.12.2026", dates[0].getReplyText());
    }
}
