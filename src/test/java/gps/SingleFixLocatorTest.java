package gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import app.core.DefaultAppContainer;
import app.run.LauncherHost;
import app.transport.TransportDriver;

@RunWith(RobolectricTestRunner.class)
public class SingleFixLocatorTest {

    @Test
    public void aScriptsGpsConnectionReadsOneAccurateFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ZenlaroClientMain43 launcher = LauncherHost.create();
        // the scripts' connections, as the app container hands them on
        TransportDriver scripts = new DefaultAppContainer(null, launcher.createClientConfig()).getTransportDriver();

        scripts.openConnection((short) 5, (short) 0, "gps://", (short) 1, null, new Hashtable(), new Hashtable(),
                0, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1374);
        fix.setLongitude(11.5755);
        fix.setAccuracy(12);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("48.1374:11.5755", new String(scripts.readBytes((short) 1, 1000), "UTF-8"));
    }
}
