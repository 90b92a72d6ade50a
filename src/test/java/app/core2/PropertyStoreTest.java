package app.core2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertyStoreTest {

    @Test
    public void syncUrlSetOnTheDeviceOverridesThePackagedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0", new PropertyStore(null, context).lookupValue("Version", null));
        Properties overrides = new Properties();
        overrides.setProperty("SyncURL", "http://127.0.0.1:4711/sync");
        try (OutputStream out = context.openFileOutput(PropertyStore.OVERRIDES, Context.MODE_PRIVATE)) {
            overrides.store(out, null);
        }
        PropertyStore store = new PropertyStore(null, context);
        assertEquals("http://127.0.0.1:4711/sync", store.lookupValue("SyncURL", null));
        assertEquals("1.0", store.lookupValue("Version", null));
    }

    @Test
    public void aWrittenSettingIsReadAfterARestart() {
        Context context = RuntimeEnvironment.getApplication();
        new PropertyStore(null, context);
        PropertyStore.writeSetting("SideBarCollapsed", "true");
        new PropertyStore(null, context);
        assertEquals("true", PropertyStore.readSetting("SideBarCollapsed"));
    }
}
