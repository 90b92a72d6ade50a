package path;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.core2.ZenlaroClientProxy;
import app.manager.ManagerFactory;
import app.run.AppSession;
import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PathResolverTest {

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    @Test
    public void aScriptsPathPlaceholderIsTheFolderTheStartFound() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();

        // as the script runtime resolves a file path (MelRuntimeBase.resolveUrl)
        String sandbox = factory.getPlatform().getRecordStore().getKeyStore().getSandboxPath();
        assertEquals(sandbox + "/notes/today.txt", PathResolver.resolvePath("%SANDBOX%\\notes/today.txt",
                factory.getPlatform().getNetworkInfo().getPath(), factory.getOptionStore().getBaseDirectory(), "/"));
        assertEquals(session.activity().getPackageName(), factory.getOptionStore().getBaseDirectory().get("%APP_PACKAGE_NAME%"));
    }
}
