package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.run.AppSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * The map screen's own map code, on a map handed to it as the map fragment's getMapAsync would
 * (Play services, which makes the real one, is not on this device): a GoogleMap over a delegate
 * that keeps what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each marker the map was given (its proxy) with its properties: Position, Title, Draggable, then what is set on it. */
    private final Map<Object, Map<String, Object>> markers = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();

    @After
    public void stop() {
        SyncServer.stop();
    }

    /**
     * A Play services delegate: setX(v) (and a listener) is kept as X and getX/isX gives it back; a
     * value handed in under an obfuscated name (a marker's tag) is kept by its type and given back
     * by the method returning that type; other interface results are delegates too.
     */
    private Object fake(Class<?> type, Map<String, Object> state) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            String name = m.getName();
            Class<?> r = m.getReturnType();
            if (name.equals("hashCode")) return System.identityHashCode(self);
            if (name.equals("equals")) return self == args[0];
            if (name.equals("toString")) return type.getSimpleName();
            calls.add(name + (args == null ? "" : Arrays.toString(args)));
            if (args != null && args.length == 1 && r == void.class) {
                state.put(name.startsWith("set") ? name.substring(3) : m.getParameterTypes()[0].getSimpleName(), args[0]);
                return null;
            }
            if (args == null && state.containsKey(name.replaceFirst("^(get|is)", ""))) return state.get(name.replaceFirst("^(get|is)", ""));
            if (args == null && state.containsKey(r.getSimpleName())) return state.get(r.getSimpleName());
            if (name.equals("addMarker")) {
                MarkerOptions o = (MarkerOptions) args[0];
                Map<String, Object> marker = new HashMap<>(Map.of("Position", o.getPosition(), "Title", o.getTitle(), "Draggable", o.isDraggable()));
                Object delegate = fake(r, marker);
                markers.put(delegate, marker);
                return delegate;
            }
            if (r.isInterface()) return fake(r, new HashMap<>());
            return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
        });
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The sample's map question (q32 of 103) as synevel 232, "Route map", alone. */
    private File routeMap() throws Exception {
        File data = AppSession.copySample(tmp.newFolder("sync"));
        Properties sample = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream("stubs/sample-sync/synevels/103.properties"), StandardCharsets.UTF_8)) {
            sample.load(r);
        }
        Properties def = new Properties();
        def.setProperty("name", "Route map");
        def.setProperty("questions", "1");
        for (String k : sample.stringPropertyNames()) {
            if (k.startsWith("q32.")) def.setProperty("q1" + k.substring(3), k.endsWith(".next") ? "-1" : sample.getProperty(k));
        }
        try (Writer w = Files.newBufferedWriter(new File(data, "synevels/232.properties").toPath(), StandardCharsets.UTF_8)) {
            def.store(w, null);
        }
        // location may be used (the route options show the my-location button)
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return data;
    }

    /** The client started on the server of data, past the first sync, showing "Route map". */
    private static AppSession openRouteMap(File data) throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Route map");
        return session;
    }

    /**
     * The map question of sample 103 (run alone from the main menu) draws its stops and its pin as
     * markers with their titles, positions and colours, its route as a line, and fits the camera to them; the pin, dragged
     * (through the listener the view set on the map), is answered with its new "lat:lng" when OK
     * ends the question.
     */
    @Test
    public void theMapShowsItsStopsAndADraggedPinIsTheAnswer() throws Exception {
        File data = routeMap();
        AppSession session = openRouteMap(data);
        MapScreenView view = find(session.activity().getWindow().getDecorView(), MapScreenView.class);
        // what MapsInitializer would give the factories, and the map getMapAsync would hand on
        BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zze) fake(com.google.android.gms.internal.maps.zze.class, new HashMap<>()));
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class, new HashMap<>()));
        Map<String, Object> map = new HashMap<>();
        view.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, map)));

        List<String> drawn = new ArrayList<>();
        for (Map<String, Object> m : markers.values()) drawn.add(m.get("Title") + " " + m.get("Position") + " " + m.get("Draggable"));
        assertEquals("[Depot lat/lng: (48.1371,11.5754) false, Customer lat/lng: (48.15,11.58) false, Van lat/lng: (48.14,11.57) true]", drawn.toString());
        // the markers' hues (red, blue, green), the map type STANDARD, the route (fetched from the
        // server) as a line, the camera fitted to all markers
        assertTrue(calls.toString(), calls.containsAll(List.of("zza[0.0]", "zza[240.0]", "zza[120.0]")) && map.get("MapType").equals(GoogleMap.MAP_TYPE_NORMAL)
                && calls.stream().anyMatch(c -> c.startsWith("addPolyline")) && calls.stream().anyMatch(c -> c.startsWith("newLatLngBounds")));

        Object pin = markers.keySet().toArray()[2];
        Marker dragged = new Marker((com.google.android.gms.internal.maps.zzt) pin);
        dragged.setPosition(new LatLng(48.16, 11.59));
        Object listener = map.get("OnMarkerDragListener");
        for (Field f : listener.getClass().getDeclaredFields()) {
            if (f.getType() == GoogleMap.OnMarkerDragListener.class) {
                f.setAccessible(true);
                ((GoogleMap.OnMarkerDragListener) f.get(listener)).onMarkerDragEnd(dragged);
            }
        }
        session.tap("[FB_RB]");
        session.tap("[MAIN_MENU_BUTTON_0]");
        session.waitForSync();
        File reply = new File(data, "replies/232-1.txt");
        String text = reply.exists() ? new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8) : "no reply";
        assertTrue(text, text.contains("question=1 answer=4 value=") && text.contains("text=48.1600000:11.5900000"));
    }

    private static int shown(View view, String text) {
        int n = view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) n += shown(((ViewGroup) view).getChildAt(i), text);
        return n;
    }

    /** A disconnect request rebuilds the map screen in place: its content and its text are there once. */
    @Test
    public void aDisconnectRequestRebuildsTheMapScreenInPlace() throws Exception {
        AppSession session = openRouteMap(routeMap());
        MapScreenView view = find(session.activity().getWindow().getDecorView(), MapScreenView.class);
        int children = view.getChildCount();
        view.reloadContent();
        assertEquals(children, view.getChildCount());
        assertEquals(1, shown(view, "Map question"));
    }
}
