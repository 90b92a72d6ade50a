package gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class GpsModuleTest {

    private static String read(InputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) text.append((char) c);
        return text.toString();
    }

    private static Location fix(String provider, double lat, double lng, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void providerFixesAreBufferedAndReadOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsModule gps = GpsModule.getInstance(locationManager);
        gps.initProviders();

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1374, 11.5755, 5f, 1000L));
        shadowOf(Looper.getMainLooper()).idle();
        gps.recordCurrentFix();
        // the same best fix again is not recorded twice
        gps.recordCurrentFix();

        assertEquals("g: 48.1374, 11.5755, 1000, 5.0", read(gps.openInputStream()));
        assertEquals("", read(gps.openInputStream()));

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.2, 11.6, 8f, 2000L));
        shadowOf(Looper.getMainLooper()).idle();
        gps.recordCurrentFix();
        Hashtable table = gps.stopAndCollect();
        assertEquals(1, table.size());
        assertEquals(48.2, (Double) ((Hashtable) table.get("2000")).get("lt"), 1e-9);
    }
}
