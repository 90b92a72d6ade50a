package app.state;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.run.AppSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * Each question type of sample synevel 103 takes its answer as a user gives it: the question runs
 * alone as a synevel of its own from the main menu, is answered (a tap, a signature, …) and
 * confirmed, and the next sync hands the reply to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenAnswersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    interface Answer {
        void give(AppSession session) throws Exception;
    }

    /**
     * Question of sample 103, how it is answered, and what its reply holds ("" for a screen that
     * only shows: message, image, web link, PDF, video, HTML5 app, chart, unknown type).
     */
    private static Object[] type(int question, Answer answer, String reply) {
        return new Object[] {question, answer, reply};
    }

    private static final Object[][] TYPES = {
        type(1, s -> assertTrue(s.texts().toString(), s.texts().contains("Message two")), ""),
        type(2, s -> s.tap("Image one"), ""),
        type(3, s -> s.tap("Menu one"), "text=Menu one"),
        type(4, s -> s.tap("Menu list one"), "text=Menu list one"),
        type(6, s -> tapSpot(s, 750, 500), "answer=2 value= content= text=Right"),
        type(7, s -> tapFirst(s, app.colorpicker.ColorCell.class, 16), "content= text=20"),
        type(8, s -> s.tap("Table row one"), "content=r1 text=Table row one"),
        type(10, s -> { s.tap("Table 3 row one"); s.type(" checked"); }, "content=r1 text=Table 3 row one checked"),
        type(12, s -> photo(s), "text=photo.jpg"),
        type(14, s -> sign(s), ".png"),
        type(15, s -> { }, ""),
        type(18, s -> locate(s), "text=52.5200:13.4050"),
        type(16, s -> s.tap("Tile menu one"), "text=Tile menu one"),
        type(17, s -> s.tap("Link menu one"), "text=Link menu one"),
        type(19, s -> reader(s, "CODE-4711"), "text=CODE-4711"),
        type(20, s -> scan(s, com.google.zxing.BarcodeFormat.CODE_128, 300, 100), "text=CODE-4711"),
        type(21, s -> scan(s, com.google.zxing.BarcodeFormat.DATA_MATRIX, 200, 200), "text=CODE-4711"),
        type(23, s -> scan(s, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200), "text=CODE-4711"),
        type(24, s -> { }, ""),
        type(25, s -> { }, ""),
        type(26, s -> { }, ""),
        type(27, s -> appOk(s), ""),
        type(28, s -> { }, ""),
        type(29, s -> s.tap("Til"), "text=Tiles one"),
        type(30, s -> s.tap("Til"), "text=Tile list one"),
        type(31, s -> { }, ""),
        type(32, s -> map(s), "question=1 answer=4 "),
    };

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static void tapFirst(AppSession s, Class<? extends View> type, int index) throws Exception {
        views(s.activity().getWindow().getDecorView(), type, new ArrayList<>()).get(index).performClick();
    }

    /** A tap on the image spots' picture (240 x 160, not the blank menu the view draws without one), at permille of it. */
    private static void tapSpot(AppSession s, int x, int y) throws Exception {
        android.widget.ImageView image = views(s.activity().getWindow().getDecorView(), ui.imagemenu.ImageMenuView.class, new ArrayList<>()).get(0);
        assertTrue(image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight(),
                image.getDrawable().getIntrinsicWidth() == 240 && image.getDrawable().getIntrinsicHeight() == 160);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240 * x / 1000f, 160 * y / 1000f, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240 * x / 1000f, 160 * y / 1000f, 0));
        s.waitForSync();
    }

    /** The camera activity the photo button opens answers with a picture it took. */
    private static void photo(AppSession s) throws Exception {
        s.tap("[FB_MB_ACTION]");
        org.robolectric.shadows.ShadowActivity host = org.robolectric.Shadows.shadowOf(s.activity());
        android.content.Intent camera = host.getNextStartedActivityForResult().intent;
        // it writes the picture to the app's files, as the camera activity does
        try (java.io.OutputStream out = s.activity().openFileOutput("photo.jpg", 0)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.receiveResult(camera, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("imageData", "photo.jpg").putExtra("imageFileName", "photo.jpg").putExtra("rotate degree", 0));
        s.waitForSync();
    }

    /** The location screen (capturing for up to 5 s, its answer's setting) gets a GPS fix. */
    private static void locate(AppSession s) throws Exception {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(10);
        org.robolectric.shadows.ShadowLocationManager gps = org.robolectric.Shadows.shadowOf(
                (android.location.LocationManager) s.activity().getSystemService(android.content.Context.LOCATION_SERVICE));
        // the fix comes while the screen is capturing (its progress dialog shows)
        for (int i = 0; i < 50 && s.dialog() != null; i++) {
            fix.setTime(System.currentTimeMillis());
            gps.simulateLocation(fix);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // the screen sends the fix as its answer 100 ms later
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        s.waitForSync();
    }

    /** The scan screen opens the scanner, whose camera sees a code (a Y plane with the code's modules black). */
    private static void scan(AppSession s, com.google.zxing.BarcodeFormat format, int w, int h) throws Exception {
        android.content.Intent started = org.robolectric.Shadows.shadowOf(s.activity()).getNextStartedActivity();
        com.zenlaro.client.android.scanning.ScanActivity scanner = org.robolectric.Robolectric.buildActivity(
                com.zenlaro.client.android.scanning.ScanActivity.class, started).setup().get();
        com.google.zxing.common.BitMatrix code = new com.google.zxing.MultiFormatWriter().encode("CODE-4711", format, w, h);
        int width = 320, height = 240;
        byte[] frame = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x >= 10 && x - 10 < code.getWidth() && y >= 10 && y - 10 < code.getHeight() && code.get(x - 10, y - 10) ? 0 : 255);
            }
        }
        java.lang.reflect.Method processFrame = app.camera2.CameraController.class.getDeclaredMethod("processFrame", byte[].class, int.class, int.class, int.class);
        processFrame.setAccessible(true);
        processFrame.invoke(app.camera2.CameraController.getInstance(scanner), frame, width, height, width);
        s.waitForSync();
    }

    /**
     * The HTML5 app 34 shows only its web view: its page leaves it through the Cordova bridge, the
     * plugin calling the web view's fireOKEvent (Robolectric's web view runs no script).
     */
    private static void appOk(AppSession s) throws Exception {
        ((com.zenlaro.cordova.ZenlaroCordovaWebViewInterface) views(s.activity().getWindow().getDecorView(),
                org.apache.cordova.engine.SystemWebView.class, new ArrayList<>()).get(0).getCordovaWebView()).fireOKEvent();
        s.waitForSync();
    }

    /**
     * The map screen shows its question, the my-location button its route options ask for, and the
     * map fragment's view (Google Play services' placeholder here) and fetches its route; OK sends its pins.
     */
    private static void map(AppSession s) {
        View map = views(s.activity().getWindow().getDecorView(), app.map.MapScreenView.class, new ArrayList<>()).get(0);
        android.view.ViewParent p = s.activity().getFragmentManager().findFragmentById(com.zenlaro.client.android.app.demo.R.id.map).getView().getParent();
        while (p != null && p != map) p = p.getParent();
        assertTrue(s.texts().toString(), p == map && s.texts().contains("Map question") && s.texts().contains("[FB_MB_ACTION]"));
        // its route between the two pins came from the server, asked with the device address the sync assigned
        app.manager.ManagerFactory f = ((app.core2.BaseSplashActivity) s.activity()).getStartupDelegate().getManagerFactory();
        assertTrue(f.getOptionStore().getUserName(), f.getRoutes().contains("waypoints=48.1371,11.5754|48.15,11.58&mode=driving"));
    }

    /** A reader that types as a keyboard puts the code into the field the user tapped, and ends it with Enter. */
    private static void reader(AppSession s, String code) throws Exception {
        views(s.activity().getWindow().getDecorView(), android.widget.EditText.class, new ArrayList<>()).get(0).requestFocus();
        for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            s.activity().dispatchKeyEvent(key);
        }
        s.press(android.view.KeyEvent.KEYCODE_ENTER);
    }

    /** A stroke across the signature pad. */
    private static void sign(AppSession s) throws Exception {
        View pad = views(s.activity().getWindow().getDecorView(), app.signature.SignatureView.class, new ArrayList<>()).get(0);
        long t = SystemClock.uptimeMillis();
        float w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        for (int i = 1; i <= 8; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * (0.1f + 0.1f * i), h * (i % 2 == 0 ? 0.3f : 0.7f), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0));
    }

    /** A picture file, decoded. */
    private static android.graphics.Bitmap picture(File file) throws java.io.IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Starts the client on a device with a camera, whose GPS is on, both of which may be used. */
    private static AppSession launchOnDevice(File data) throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA);
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        return AppSession.launch(SyncServer.start(data, 0));
    }

    /** Runs the start command's steps; the server's reply text of the synevel's first run. */
    private static String run(File data, String steps) throws Exception {
        AppSession session = launchOnDevice(data);
        for (String step : (steps + ";tap:[MAIN_MENU_BUTTON_0];wait").split(";")) session.step(step);
        File reply = new File(data, "replies/" + new File(data, "synevels").list()[0].replace(".properties", "-1.txt"));
        return reply.exists() ? new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8) : "no reply";
    }

    /**
     * A photo taken on a portrait screen (64 x 48, its left half red) reaches the server as the
     * picture turned a quarter to the screen (48 x 64, the red half on top), also when the user went
     * back to its question (whose header shows again) and on.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPhotoReachesTheServerTurnedToTheScreen() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 120, "name=Shelf\nquestions=1,2\nq1.type=10\nq1.title=Shelf photo\n"
                + "q1.answers=1\nq1.a1.text=Shelf\nq1.a1.next=2\nq2.type=3\nq2.title=Note\nq2.answers=1\nq2.a1.text=Note\n");
        android.graphics.Bitmap taken = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        taken.eraseColor(android.graphics.Color.WHITE);
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(android.graphics.Color.RED);
        new android.graphics.Canvas(taken).drawRect(0, 0, 32, 48, red);
        File photo = tmp.newFile("taken.jpg");
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            taken.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
        }
        String text = run(data, "back;wait;tap:Shelf;photo:" + photo + ";tap:[FB_LB];tap:[FB_RB];tap:[FB_RB]");
        assertTrue(text, text.contains("question=1 answer=1 value=120-1-1-1.jpg"));
        android.graphics.Bitmap got = picture(new File(data, "replies/120-1-1-1.jpg"));
        assertTrue(got.getWidth() + "x" + got.getHeight(), got.getWidth() == 48 && got.getHeight() == 64);
        int top = got.getPixel(24, 8), bottom = got.getPixel(24, 56);
        assertTrue(Integer.toHexString(top) + " " + Integer.toHexString(bottom),
                android.graphics.Color.green(top) < 60 && android.graphics.Color.green(bottom) > 200);
    }

    /** An image chosen in the gallery reaches the server as that picture. */
    @Test
    public void anImageChosenReachesTheServer() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 121, "name=Gallery\nquestions=1\nq1.type=33\nq1.title=Gallery\n"
                + "q1.answers=1\nq1.a1.text=Image one\n");
        File chosen = new File("stubs/sample-sync/pictures/spots.png");
        String text = run(data, "back;wait;tap:Gallery;pick:" + chosen.getAbsolutePath());
        assertTrue(text, text.contains("question=1 answer=1 value=121-1-1-1.png content= text=spots.png"));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(chosen.toPath()), Files.readAllBytes(new File(data, "replies/121-1-1-1.png").toPath())));
    }

    /**
     * A signature drawn on its question's pad reaches the server as a picture of its stroke, in the
     * pen's colour (#0D47A1) and width 2 (customizing id 620, set by the synevel's receive script:
     * MEL statement 62).
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSignatureDrawnReachesTheServerWithItsStroke() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 123, "name=Sign\nreceiveScript=3e06ec04060200\nquestions=1\nq1.type=11\n"
                + "q1.title=Signature\nq1.answers=1,2\nq1.a1.text=Signature one\nq1.a1.type=73\nq1.a2.text=Coverage\nq1.a2.type=74\n");
        String text = run(data, "back;wait;tap:Sign;sign;tap:[FB_RB]");
        assertTrue(text, text.contains("question=1 answer=1 value=123-1-1-1.png"));
        android.graphics.Bitmap png = picture(new File(data, "replies/123-1-1-1.png"));
        int pen = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                int c = png.getPixel(x, y);
                if (android.graphics.Color.red(c) < 40 && android.graphics.Color.blue(c) > 140) pen++;
            }
        }
        int all = png.getWidth() * png.getHeight();
        assertTrue(pen + " of " + all, pen > all / 200 && pen < all / 5);
    }

    /**
     * A location screen that captures for a second goes on without a fix when that time is out;
     * back on it, it captures again. A location taken with the capture button shows on its screen.
     * Both reach the server.
     */
    @Test
    public void aLocationCapturedAgainAfterItsTimeOutShowsAndArrives() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 122, "name=Visit place\nquestions=1,2\nq1.type=20\nq1.title=Place\n"
                + "q1.answers=1\nq1.a1.text=Place one\u00a41\nq1.a1.next=2\nq2.type=20\nq2.title=Spot\nq2.answers=1\nq2.a1.text=Spot one\n");
        AppSession session = launchOnDevice(data);
        for (String step : "back;wait;tap:Visit place;wait;tap:[FB_LB];gps:52.52,13.405;tap:[FB_MB_ACTION];gps:48.137,11.575".split(";")) session.step(step);
        assertTrue(session.texts().toString(), session.texts().contains("Spot") && session.texts().contains("48.1370:11.5750"));
        for (String step : "tap:[FB_RB];tap:[MAIN_MENU_BUTTON_0];wait".split(";")) session.step(step);
        String text = new String(Files.readAllBytes(new File(data, "replies/122-1.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("question=1 answer=1 value= content= text=52.5200:13.4050")
                && text.contains("question=2 answer=1 value= content= text=48.1370:11.5750"));
    }

    @Test
    public void eachScreenTypeTakesItsAnswer() throws Exception {
        File data = tmp.newFolder("sync");
        new File(data, "synevels").mkdirs();
        new File(data, "pictures").mkdirs();
        Files.copy(new File("stubs/sample-sync/pictures/spots.png").toPath(), new File(data, "pictures/spots.png").toPath());
        Properties sample = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream("stubs/sample-sync/synevels/103.properties"), StandardCharsets.UTF_8)) {
            sample.load(r);
        }
        // each question a synevel of its own (200 + its number), listed in the menu as "T<number>"
        for (Object[] t : TYPES) {
            int q = (Integer) t[0];
            Properties def = new Properties();
            def.setProperty("name", "T" + q);
            def.setProperty("questions", "1");
            for (String k : sample.stringPropertyNames()) {
                if (k.startsWith("q" + q + ".")) def.setProperty("q1" + k.substring(k.indexOf('.')), k.endsWith(".next") ? "-1" : sample.getProperty(k));
            }
            try (java.io.Writer w = Files.newBufferedWriter(new File(data, "synevels/" + (200 + q) + ".properties").toPath(), StandardCharsets.UTF_8)) {
                def.store(w, null);
            }
        }
        AppSession session = launchOnDevice(data);
        session.back();
        session.waitForSync();
        List<String> failed = new ArrayList<>();
        for (Object[] t : TYPES) {
            int q = (Integer) t[0];
            try {
                session.tap("T" + q);
                ((Answer) t[1]).give(session);
                if (!session.texts().contains("[MAIN_MENU_BUTTON_0]")) session.tap("[FB_RB]");
                if (!session.texts().contains("[MAIN_MENU_BUTTON_0]")) failed.add(q + ": stays on " + session.texts());
            } catch (Throwable e) {
                failed.add(q + ": " + e);
            }
            for (int i = 0; i < 3 && !session.texts().contains("[MAIN_MENU_BUTTON_0]"); i++) session.back();
        }
        session.tap("[MAIN_MENU_BUTTON_0]");
        session.waitForSync();
        for (Object[] t : TYPES) {
            int q = (Integer) t[0];
            File reply = new File(data, "replies/" + (200 + q) + "-1.txt");
            String text = reply.exists() ? new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8) : "no reply";
            if (!text.contains("synevel=" + (200 + q)) || !text.contains(((String) t[2]).isEmpty() ? "" : "question=1 ") || !text.contains((String) t[2])) {
                failed.add(q + ": " + text);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    /**
     * A table with row selection and a search row (question flags 1 and 2, a searchable column) shows its rows once, and its
     * search field takes the typed text (its focus is no row's); the view then lists only the
     * matching row, whatever the case of the text.
     */
    @Test
    public void aTableWithASearchRowListsTheMatchingRows() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 110, "name=Shelf\nquestions=1\nq1.type=9\nq1.title=Shelf\n"
                + "q1.flags=3\nq1.answers=1,2,3\nq1.a1.text=Article\nq1.a1.width=-1\nq1.a1.searchable=true\nq1.a1.next=-1\n"
                + "q1.a2.text=Screws\nq1.a2.key=r1\nq1.a2.value=Screws\nq1.a2.next=-1\n"
                + "q1.a3.text=Nails\nq1.a3.key=r2\nq1.a3.value=Nails\nq1.a3.next=-1\n");
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Shelf");
        List<app.tablefield.event.SelectableRow> rows = views(session.activity().getWindow().getDecorView(), app.tablefield.event.SelectableRow.class, new ArrayList<>());
        assertTrue(session.texts().toString(), rows.size() == 2 && session.texts().contains("Screws"));
        session.type("nai");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        session.waitForSync();
        rows = views(session.activity().getWindow().getDecorView(), app.tablefield.event.SelectableRow.class, new ArrayList<>());
        assertTrue(session.texts().toString(), session.texts().contains("nai") && session.texts().contains("Nails")
                && !session.texts().contains("Screws") && rows.size() == 1);
    }

    /** A calendar (type 8) lists the selected day's (today's) appointments, "date¤begin¤end¤title" answers, timed and all-day. */
    @Test
    public void aCalendarListsTheDaysAppointments() throws Exception {
        String today = java.time.LocalDate.now().toString();
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 112, "name=Days\nquestions=1\nq1.type=8\nq1.answers=1,2,3\n"
                + "q1.a1.type=72\nq1.a1.next=-1\nq1.a2.text=" + today + "\\u00a409:00\\u00a410:00\\u00a4Meeting\nq1.a2.next=-1\n"
                + "q1.a3.text=" + today + "\\u00a4\\u00a4\\u00a4Holiday\nq1.a3.next=-1\n");
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Days");
        assertTrue(session.texts().toString(), session.texts().contains("Meeting") && session.texts().contains("Holiday"));
    }

    /** A table with row selection and a search row (flags 3): a tapped row (its select answer, type 32) opens in the detail view by the header's switch, its next row button shows the next row, and back. */
    @Test
    public void aTablesSelectedRowOpensInTheDetailView() throws Exception {
        StringBuilder def = new StringBuilder("name=Stock\nquestions=1\nq1.type=9\nq1.title=Stock\nq1.flags=3\nq1.answers=1,2,3,4,5,6,7,8\n"
                + "q1.a1.text=Article\nq1.a1.width=-1\nq1.a1.searchable=true\nq1.a2.text=Qty\nq1.a2.width=-1\nq1.a2.colIndex=1\n");
        String[] cells = {"Screws", "40", "Nails", "75"};
        for (int i = 0; i < 4; i++) {
            def.append(String.format("q1.a%d.value=%s\nq1.a%1$d.text=%2$s\nq1.a%1$d.key=r%d\nq1.a%1$d.readOnly=true\nq1.a%1$d.colIndex=%d\n", 3 + i, cells[i], i / 2 + 1, i % 2));
        }
        def.append("q1.a7.type=32\nq1.a7.key=r1\nq1.a7.readOnly=true\nq1.a8.type=32\nq1.a8.key=r2\nq1.a8.readOnly=true\n");
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 113, def.toString());
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Stock");
        session.tap("Screws");
        session.tap("[HeaderIconBarIconButton]");
        List<String> detail = session.texts();
        assertTrue(detail.toString(), detail.contains("Next row") && detail.contains("40") && !detail.contains("Nails"));
        session.tap("Next row");
        assertTrue(session.texts().toString(), session.texts().contains("75") && !session.texts().contains("40"));
        session.tap("[HeaderIconBarIconButton]");
        assertTrue(session.texts().toString(), session.texts().contains("Nails") && !session.texts().contains("Next row"));
    }

    /** A tap on a sortable column's header (type 36, flag 4) sorts the rows by it, a second tap reverses them. */
    @Test
    public void aTablesColumnHeaderSortsItsRows() throws Exception {
        StringBuilder def = new StringBuilder("name=Sorted\nquestions=1\nq1.type=36\nq1.flags=4\nq1.answers=1,2,3,4\n"
                + "q1.a1.text=Article\nq1.a1.width=-1\nq1.a1.searchable=true\nq1.a1.sortable=true\n");
        String[] rows = {"Screws", "Bolts", "Nails"};
        for (int i = 0; i < 3; i++) def.append(String.format("q1.a%d.value=%s\nq1.a%1$d.key=r%d\n", 2 + i, rows[i], i));
        AppSession session = AppSession.launch(SyncServer.start(AppSession.writeSynevel(tmp.newFolder("sync"), 114, def.toString()), 0));
        session.back();
        session.waitForSync();
        session.tap("Sorted");
        session.tap("Article");
        List<String> texts = session.texts();
        assertTrue(texts.toString(), texts.indexOf("Bolts") < texts.indexOf("Nails") && texts.indexOf("Nails") < texts.indexOf("Screws"));
        session.tap("Article");
        texts = session.texts();
        assertTrue(texts.toString(), texts.indexOf("Screws") < texts.indexOf("Nails") && texts.indexOf("Nails") < texts.indexOf("Bolts"));
    }

    /**
     * A menu table (type 16; 37 takes the same path) shows its rows' cells: a row is its select
     * answer (attribute type 32, read-only) with its cells; a tap on a row selects it and ends the
     * question with that row's select answer as the reply.
     */
    @Test
    public void aMenuTableShowsItsRowsCells() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 111, "name=Pick\nquestions=1\nq1.type=16\nq1.title=Pick\n"
                + "q1.answers=1,2,3,4,5\nq1.a1.text=Article\nq1.a1.width=-1\nq1.a1.next=-1\n"
                + "q1.a2.text=Pick row\nq1.a2.type=32\nq1.a2.readOnly=true\nq1.a2.key=r1\nq1.a2.next=-1\n"
                + "q1.a3.text=Screws\nq1.a3.key=r1\nq1.a3.value=Screws\nq1.a3.next=-1\n"
                + "q1.a4.text=Pick row\nq1.a4.type=32\nq1.a4.readOnly=true\nq1.a4.key=r2\nq1.a4.next=-1\n"
                + "q1.a5.text=Nails\nq1.a5.key=r2\nq1.a5.value=Nails\nq1.a5.next=-1\n");
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Pick");
        assertTrue(session.texts().toString(), session.texts().contains("Screws"));
        // a tap on a row selects it and ends the question with that row's reply alone
        session.tap("Nails");
        assertTrue(session.texts().toString(), session.texts().contains("[MAIN_MENU_BUTTON_0]"));
        session.tap("[MAIN_MENU_BUTTON_0]");
        session.waitForSync();
        File reply = new File(data, "replies/111-1.txt");
        String text = reply.exists() ? new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8) : "no reply";
        assertTrue(text, text.contains("content=r2 text=X") && !text.contains("r1"));
    }

    /** A menu (type 6) shows a group's header (attribute type 33, the group's key) above its items, then an item of another group. */
    @Test
    public void aMenuShowsItsGroupsHeader() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 131, "name=Grouped menu\nquestions=1\nq1.type=6\nq1.answers=1,2,3,4\n"
                + "q1.a1.text=Fruit\nq1.a1.type=33\nq1.a1.group=1\nq1.a2.text=Apple\nq1.a2.type=68\nq1.a2.group=1\n"
                + "q1.a3.text=Pear\nq1.a3.type=68\nq1.a3.group=1\nq1.a4.text=Bread\nq1.a4.type=68\nq1.a4.group=2\n");
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Grouped menu");
        List<String> texts = session.texts();
        assertTrue(texts.toString(), texts.indexOf("Fruit") >= 0 && texts.indexOf("Fruit") < texts.indexOf("Apple")
                && texts.indexOf("Apple") < texts.indexOf("Pear") && texts.indexOf("Pear") < texts.indexOf("Bread"));
    }
}
