package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.state.ScreenBase;
import directions.GeoPoint;
import directions.Route2;
import sync.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/**
 * The map screen's route: its route-options answer (type 34) switches routing on, and the route
 * between its waypoint answers comes from the server's directions endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMapScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Test
    public void routeOptionsFetchTheRouteBetweenTheWaypoints() throws Exception {
        File data = tmp.newFolder("sync");
        AppSession.copySample(data);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(data, "synevels/102.properties")),
                StandardCharsets.UTF_8)) {
            w.write("name=Tour\nquestions=1\nq1.type=15\nq1.text=Tour\nq1.answers=1,2,3\n"
                    + "q1.a1.text=ROUTE;STANDARD;OFF;walking\nq1.a1.type=34\n"
                    + "q1.a2.text=Start\u00a448.137100:11.575400\u00a4#FF0000\n"
                    + "q1.a3.text=End\u00a448.150000:11.580000\u00a4#0000FF\n");
        }
        AppSession.launch(SyncServer.start(data, 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        SyncManager sync = factory.getSyncManager();
        assertTrue(sync.startSync((byte) 1, null, null, -1, -1));
        long end = System.currentTimeMillis() + 30000;
        while (!sync.isStopped() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(266, sync.getState());

        // the sync assigned the device the participant and device address the directions request sends
        assertEquals("device-" + factory.getOptionStore().getParticipantId(), factory.getOptionStore().getUserName());
        DataAccessManager run = new DataAccessManager(factory, 102, 0, 0, new byte[0][]);
        RouteMapScreen map = (RouteMapScreen) ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null,
                (short) 1, run, null);
        map.reloadScreen(false);

        assertEquals(2, map.getMarkerCount());
        assertTrue(map.hasPath());
        Route2 route = map.getPath();
        assertNotNull(route);
        // about 1.5 km between the two waypoints, the line running from the first to the second
        assertTrue(String.valueOf(route.getDistance()), route.getDistance() > 1000 && route.getDistance() < 2000);
        GeoPoint start = (GeoPoint) route.getPoints().get(0);
        assertEquals(48.1371, start.getLatitude(), 1e-4);
        assertEquals(11.5754, start.getLongitude(), 1e-4);
    }
}
