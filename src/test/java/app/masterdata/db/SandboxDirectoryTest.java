package app.masterdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SandboxDirectoryTest {

    @Test
    public void sandboxLivesInTheFilesFolderAndLogoutRemovesItsTree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SandboxDirectory sandbox = new SandboxDirectory(context);
        File dir = new File(sandbox.getSandboxPath());
        assertEquals(new File(context.getFilesDir(), "sandbox"), dir);

        File nested = new File(dir, "app/data");
        assertTrue(nested.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(nested, "state.json"))) {
            out.write("{}".getBytes());
        }

        sandbox.logout();
        assertFalse(dir.exists());
    }
}
