package app.run;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.SyncServer;

/**
 * The README's start command: starts the sync-server stand-in on 127.0.0.1 with the synevels of
 * -Drun.data (default stubs/sample-sync), starts the client against it, prints what the screen
 * shows after start-up and after each step of -Drun.steps (tap:TEXT;type:TEXT;key:KEY;back;wait;restart;shot:FILE;
 * photo:FILE;pick:FILE;gps:LAT,LNG;sign, on a device with a camera and GPS),
 * and writes a PNG of the window to -Drun.png (default target/screen.png). -Drun.link starts it
 * through a deep link (zenlaro://?action=COMMAND&ARG...) instead of the launcher icon;
 * -Drun.testbuild=true starts a test build's launcher (TestBuildLauncher); -Drun.qualifiers sets the
 * device configuration (Robolectric qualifiers, e.g. w1280dp-h800dp-land-mdpi for a landscape tablet).
 * Runs only when asked for (-Drun=true).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void run() throws Exception {
        Assume.assumeTrue(Boolean.getBoolean("run"));
        String url = SyncServer.start(new File(System.getProperty("run.data", "stubs/sample-sync")), 0);
        try {
            if (System.getProperty("run.qualifiers", "").length() > 0) {
                org.robolectric.RuntimeEnvironment.setQualifiers(System.getProperty("run.qualifiers"));
            }
            String link = System.getProperty("run.link", "");
            android.content.Intent start = link.length() > 0
                    ? new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link)) : new android.content.Intent();
            if (Boolean.getBoolean("run.testbuild")) {
                start.setClass(org.robolectric.RuntimeEnvironment.getApplication(), TestBuildLauncher.class);
            }
            // a device with a camera and GPS (on), both allowed to the app
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
            org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                    .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            AppSession session = AppSession.launch(url, start);
            session.print("start");
            String steps = System.getProperty("run.steps", "");
            for (String step : steps.split(";")) {
                if (step.trim().length() > 0) {
                    session.step(step.trim());
                    session.print(step.trim());
                }
            }
            session.screenshot(new File(System.getProperty("run.png", "target/screen.png")));
        } finally {
            SyncServer.stop();
        }
    }
}
