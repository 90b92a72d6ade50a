package app.ui5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core2.ZenlaroClientProxy;
import app.run.AppSession;
import app.synevel.ErrorRecord;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/** A crash in the running client is queued as error 4 for the next sync and handed on to the old handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private Thread.UncaughtExceptionHandler before;

    @After
    public void stop() {
        SyncServer.stop();
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void aCrashIsQueuedAndHandedOn() throws Exception {
        before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));

        IllegalStateException crash = new IllegalStateException("boom", new ArithmeticException("zero"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn.get());
        assertFalse(new File(session.activity().getFilesDir(), "crash_stack.trace").exists());
        ErrorRecord[] errors = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate()
                .getManagerFactory().getDataAccess().getTrees().readAllErrors();
        ErrorRecord last = errors[errors.length - 1];
        assertEquals(4, last.getCode());
        assertTrue(last.getMessage(), last.getMessage().contains("boom") && last.getMessage().contains("zero"));
    }
}
