package app.run;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the client under Robolectric as a person would: starts the launcher activity with the
 * app's SyncURL pointing at the given server, then taps texts, types, goes back and waits, and
 * reads what the screen shows.
 */
public class AppSession {

    public static final String LAUNCHER = "com.zenlaro.client.android.app.ZenlaroClientMain43";

    private static final String[] BOUND_SERVICES = {
            "com.zenlaro.client.android.services.ZenlaroForegroundService",
            "com.zenlaro.client.android.extevents.ExternalEventListenerService",
            "com.zenlaro.client.android.push.PushListenerService"};

    private ActivityController<? extends Activity> controller;
    /** The server the client syncs with, for a restart. */
    private String syncUrl;

    private AppSession(ActivityController<? extends Activity> controller) {
        this.controller = controller;
    }
    /** Copies the sample server's definitions (stubs/sample-sync) into the folder, for a test that changes them. */
    public static File copySample(File into) throws java.io.IOException {
        java.nio.file.Path from = new File("stubs/sample-sync").toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path to = into.toPath().resolve(from.relativize(p).toString());
                if (java.nio.file.Files.isDirectory(p)) {
                    java.nio.file.Files.createDirectories(to);
                } else {
                    java.nio.file.Files.copy(p, to);
                }
            }
        }
        return into;
    }

    /** Writes a synevel definition (the sync-server stand-in's format) as the folder's synevel of that id. */
    public static File writeSynevel(File folder, int id, String definition) throws java.io.IOException {
        File synevels = new File(folder, "synevels");
        synevels.mkdirs();
        java.nio.file.Files.write(new File(synevels, id + ".properties").toPath(), definition.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return folder;
    }


    /**
     * Starts the client with SyncURL = syncUrl and waits until the start-up has shown its first
     * screen.
     */
    public static AppSession launch(String syncUrl) throws Exception {
        return launch(syncUrl, new String[0]);
    }

    /** As {@link #launch(String)}, the launch intent carrying a command line (extra "args"). */
    public static AppSession launch(String syncUrl, String... args) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Class.forName(LAUNCHER));
        if (args.length > 0) {
            start.putExtra("args", args);
        }
        return launch(syncUrl, start);
    }

    /**
     * Starts the client as launch(syncUrl) does, with the given intent (a command as action and
     * extras, or a deep link as data); an intent naming an activity starts that launcher.
     */
    @SuppressWarnings("unchecked")
    public static AppSession launch(String syncUrl, Intent start) throws Exception {
        // The host plays a real device: a release build that is neither an emulator nor rooted.
        ShadowBuild.setBrand("zenlaro");
        ShadowBuild.setDevice("fieldphone");
        ShadowBuild.setProduct("fieldphone");
        ShadowBuild.setModel("Field Phone");
        ShadowBuild.setManufacturer("Zenlaro");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setFingerprint("zenlaro/fieldphone/fieldphone:14/UP1A/1:user/release-keys");
        ShadowBuild.setTags("release-keys");
        // Each launch is a fresh process: the client's process-wide proxy starts empty (Robolectric
        // keeps static fields from one test to the next).
        java.lang.reflect.Field proxy = Class.forName("app.core2.ZenlaroClientProxy").getDeclaredField("proxy");
        proxy.setAccessible(true);
        proxy.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        shadowApp.grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.POST_NOTIFICATIONS);
        Properties overrides = new Properties();
        overrides.setProperty("SyncURL", syncUrl);
        try (OutputStream out = app.openFileOutput("properties.properties", Context.MODE_PRIVATE)) {
            overrides.store(out, null);
        }
        // The host runs the services the launcher binds to and hands their binders to it.
        for (String name : BOUND_SERVICES) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
                start != null && start.getComponent() != null ? start.getComponent().getClassName() : LAUNCHER);
        AppSession session = new AppSession(Robolectric.buildActivity(launcher, start).setup());
        session.syncUrl = syncUrl;
        session.waitForScreen(30000);
        return session;
    }

    public Activity activity() {
        return controller.get();
    }

    /** The texts the window shows, top to bottom as the views are laid out, then those of a dialog on top. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    /** The dialog shown on top of the activity, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.getWindow() != null ? dialog : null;
    }

    /** The windows shown: the activity's, and a dialog's over it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(activity().getWindow().getDecorView());
        if (dialog() != null) {
            windows.add(dialog().getWindow().getDecorView());
        }
        return windows;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = shownText((TextView) view);
            if (text.length() > 0) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** A view's text, or for a button that shows only a picture its description in brackets. */
    private static String shownText(TextView view) {
        String text = String.valueOf(view.getText()).trim();
        if (text.length() == 0 && view.isClickable() && view.getContentDescription() != null) {
            return "[" + view.getContentDescription() + "]";
        }
        return text;
    }

    /** Taps the first shown view whose text is the given one (or contains it), a dialog's first. */
    public void tap(String text) throws Exception {
        TextView target = null;
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && target == null; i--) {
            // of several views with that text, the one that reacts to a tap itself (a field next to its label)
            List<TextView> shown = new ArrayList<>();
            findAll(windows.get(i), text, true, shown);
            if (shown.isEmpty()) {
                findAll(windows.get(i), text, false, shown);
            }
            for (TextView view : shown) {
                if (target == null || view.hasOnClickListeners() && !target.hasOnClickListeners()) {
                    target = view;
                }
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no text on screen: " + text);
        }
        if (target instanceof EditText) {
            // a finger on a field focuses it: type() then types into it
            target.requestFocus();
        }
        View view = target;
        while (view != null) {
            ViewParent parent = view.getParent();
            // a list row with its own click listener (a side bar's row) takes the finger itself
            if (parent instanceof AdapterView && !view.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle(300);
                return;
            }
            if (view.isClickable()) {
                if (hasTouchListener(view)) {
                    // The view reacts to the touch itself (e.g. a list row's text): touch it.
                    long now = android.os.SystemClock.uptimeMillis();
                    float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                } else {
                    view.performClick();
                }
                settle(300);
                return;
            }
            view = parent instanceof View ? (View) parent : null;
        }
        target.performClick();
        settle(300);
    }

    private static boolean hasTouchListener(View view) {
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(view);
            if (listeners == null) {
                return false;
            }
            java.lang.reflect.Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            return touch.get(listeners) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    static TextView find(View view, String text, boolean exact) {
        List<TextView> found = new ArrayList<>();
        findAll(view, text, exact, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void findAll(View view, String text, boolean exact, List<TextView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            // an empty field shows its hint
            String shown = shownText((TextView) view);
            if (shown.length() == 0 && ((TextView) view).getHint() != null) {
                shown = ((TextView) view).getHint().toString();
            }
            if (exact ? shown.equals(text) : shown.contains(text)) {
                found.add((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findAll(group.getChildAt(i), text, exact, found);
            }
        }
    }

    /** Types into the focused field; without one, into the first shown field, as a tap on it would. */
    public void type(String text) throws Exception {
        // the top window's focused view (Robolectric's getCurrentFocus names none)
        List<View> windows = windows();
        View focus = windows.get(windows.size() - 1).findFocus();
        if (!(focus instanceof EditText)) {
            focus = firstField(windows.get(windows.size() - 1));
            if (focus == null) {
                throw new IllegalStateException("no text field on screen");
            }
            focus.requestFocus();
        }
        ((EditText) focus).getText().append(text);
        settle(300);
    }

    private static EditText firstField(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText && view.isEnabled()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstField(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The back key, pressed and released: a dialog shown over the screen takes it first (as the
     * language choice of a first start), then the screen.
     */
    public void back() throws Exception {
        if (dialog() != null) {
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle(50);
        }
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(300);
    }

    /** A key of the keyboard (KeyEvent.KEYCODE_...), pressed and released. */
    public void press(int keyCode) throws Exception {
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(300);
    }

    /**
     * Closes the client (its activity ends, and its process: the process-wide instances are gone)
     * and starts it again from its launcher on the same app data (settings, store, files).
     */
    public void restart() throws Exception {
        Class<? extends Activity> launcher = activity().getClass();
        controller.pause().stop().destroy();
        // what the closing posted (a focused field's delayed runnable) runs before the process ends
        settle(500);
        LauncherHost.newProcess();
        controller = launch(syncUrl, new Intent(RuntimeEnvironment.getApplication(), launcher)).controller;
    }

    /** Waits until the screen has not changed for two seconds (a sync, a timer), at most a minute. */
    public void waitForSync() throws Exception {
        settle(2000);
    }

    /** Writes a PNG of the window. */
    public void screenshot(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits until the start-up thread has replaced the splash screen, at most timeoutMillis. */
    private void waitForScreen(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (activity().findViewById(splashId()) == null || activity().isFinishing()) {
                break;
            }
        }
        settle(1000);
    }

    private int splashId() {
        return activity().getResources().getIdentifier("SplashLayout", "id", activity().getPackageName());
    }

    /** Runs the main looper until the shown texts stay the same for quietMillis (at most 60 s). */
    private void settle(long quietMillis) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        List<String> last = texts();
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            idle(50);
            List<String> now = texts();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince >= quietMillis) {
                return;
            }
        }
    }

    private static void idle(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs one step: tap:TEXT, type:TEXT, key:KEY (a key's name: S, 7, ENTER...), back, wait, restart,
     * shot:FILE, photo:FILE, pick:FILE, gps:LAT,LNG, sign.
     */
    public void step(String step) throws Exception {
        if (step.startsWith("tap:")) {
            tap(step.substring(4));
        } else if (step.startsWith("type:")) {
            type(step.substring(5));
        } else if (step.startsWith("key:")) {
            press(KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4).toUpperCase()));
        } else if (step.equals("back")) {
            back();
        } else if (step.equals("wait")) {
            waitForSync();
            // the device's clock runs on meanwhile: work it put off (a chart's sizing, a screen's delayed answer) is done
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            settle(300);
        } else if (step.equals("restart")) {
            restart();
        } else if (step.startsWith("shot:")) {
            screenshot(new File(step.substring(5)));
        } else if (step.startsWith("photo:")) {
            photo(new File(step.substring(6)));
        } else if (step.startsWith("pick:")) {
            pick(new File(step.substring(5)));
        } else if (step.startsWith("gps:")) {
            String[] at = step.substring(4).split(",");
            gps(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
        } else if (step.equals("sign")) {
            sign();
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /**
     * The camera activity the app started (its photo button, or the screen by itself) takes a
     * picture: Robolectric's camera gives no bytes, so the picture written is the given file's;
     * the activity's result goes back to the app.
     */
    public void photo(File picture) throws Exception {
        if (org.robolectric.Shadows.shadowOf(activity()).peekNextStartedActivityForResult() == null) {
            tap("[FB_MB_ACTION]");
        }
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = org.robolectric.Shadows.shadowOf(activity()).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Activity camera = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent).setup().get();
        int ids = activity().getResources().getIdentifier("CameraActivityMainFrameLayout", "id", activity().getPackageName());
        ((android.view.SurfaceHolder.Callback) ((ViewGroup) camera.findViewById(ids)).getChildAt(0)).surfaceCreated(null);
        camera.findViewById(activity().getResources().getIdentifier("captureButton", "id", activity().getPackageName())).performClick();
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field field = Class.forName("camera2.CameraManager2").getDeclaredField("camera");
        field.setAccessible(true);
        android.hardware.Camera device = (android.hardware.Camera) field.get(Class.forName("camera2.CameraManager2").getMethod("getInstance").invoke(null));
        org.robolectric.Shadows.shadowOf(device).invokeAutoFocusCallback(true, device);
        ShadowLooper.idleMainLooper();
        Intent result = org.robolectric.Shadows.shadowOf(camera).getResultIntent();
        java.nio.file.Files.copy(picture.toPath(), new File(activity().getFilesDir(), result.getStringExtra("imageData")).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        org.robolectric.Shadows.shadowOf(activity()).receiveResult(started.intent, org.robolectric.Shadows.shadowOf(camera).getResultCode(), result);
        waitForSync();
    }

    /** The gallery app the app opened (its choose button, or the screen by itself) answers with the picture of the given file. */
    public void pick(File picture) throws Exception {
        if (org.robolectric.Shadows.shadowOf(activity()).peekNextStartedActivityForResult() == null) {
            tap("[FB_MB_ACTION]");
        }
        Intent chooser = org.robolectric.Shadows.shadowOf(activity()).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(activity()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picture.getAbsoluteFile())));
        waitForSync();
    }

    /** The GPS gives fixes at that place while the screen is capturing (its progress dialog shows). */
    public void gps(double latitude, double longitude) throws Exception {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        org.robolectric.shadows.ShadowLocationManager gps = org.robolectric.Shadows.shadowOf(
                (android.location.LocationManager) activity().getSystemService(Context.LOCATION_SERVICE));
        for (int i = 0; i < 50 && dialog() != null; i++) {
            fix.setTime(System.currentTimeMillis());
            gps.simulateLocation(fix);
            idle(100);
        }
        step("wait");
    }

    /** A stroke across the signature pad, a zigzag from its left to its right. */
    public void sign() throws Exception {
        View pad = findByClass(activity().getWindow().getDecorView(), "app.signature.SignatureView");
        long t = android.os.SystemClock.uptimeMillis();
        float w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        for (int i = 1; i <= 8; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * (0.1f + 0.1f * i), h * (i % 2 == 0 ? 0.3f : 0.7f), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0));
        settle(300);
    }

    private static View findByClass(View view, String name) {
        if (view.getClass().getName().equals(name) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByClass(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void print(String title) {
        System.out.println("== " + title + (activity().isFinishing() ? " (the client has closed)" : ""));
        for (String text : texts()) {
            System.out.println(text);
        }
    }

    static boolean isMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
