/*
 * Manages which screen the Android client shows and how it is laid out. The constructor classifies
 * the display as tablet, phone or neither, then builds a root LinearLayout. On tablets that layout
 * is horizontal, so an optional sidebar and a thin divider can sit beside the main content.
 * scheduleTask stores the incoming content, level, screen id and event sink, then posts this
 * object to the UI handler so run() can cancel the old BaseScreen, build a new one through
 * ScreenFactory, and install its view. The shared fields screenSize, mainDim, sideBarDim and the
 * static sideBarWidth and sideBarCollapsed are recomputed by updateSideBarDimensions whenever
 * content, orientation or the sidebar toggle changes, and the current screen is rebound to
 * mainDim. setSession must be called before any path that reads the session's manager factory.
 */
package screen;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import accessibility.AccessibilityHelper;
import app.callback.NotifyListener;
import app.core.OptionsStore;
import app.core.SplashScreenPrefs;
import app.core2.BaseSplashActivity;
import app.core2.ZenlaroClientProxy;
import app.core2.ProxyCallback;
import app.core2.PropertyStore;
import app.core2.ViewUtils;
import app.customization.LookupView;
import app.dialog.CloseableDialog;
import app.dialog.ModalDialog2;
import app.events2.ChangeTracker;
import app.events3.ClientContext2;
import app.events3.ControllerEvent;
import app.events3.EventOptions;
import app.events3.EventSink;
import app.events3.ObjectHolder;
import app.events3.ResultCallback2;
import app.events3.StartupDelegate;
import app.events3.StatusLevel;
import app.form4.AnswerSet;
import app.form4.FormElement;
import app.form4.FormView;
import app.form4.FormViewOptions;
import app.layout.Frame;
import app.layout.Model;
import app.manager.AppSettings;
import app.menu.model.ItemDescriptor;
import app.menu.model.ItemKey;
import app.model2.Canvas2;
import app.model2.ColorPair;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.MessageToast;
import app.radio.ProgressDialog;
import app.selection.Selection2;
import app.sidebar.SideBar;
import app.sidebar.SidebarListener;
import app.store4.ObjectStore;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.FontSizes;
import app.ui.style.UiDimens;
import event.EventInfo;
import event.SidebarEventData;
import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the UI-thread Runnable that swaps screens, as the listener for decor size changes
 * (onNotify) and sidebar clicks and toggles, and as the activity's destroy hook that unregisters
 * the rotation observer and releases the sound pool.
 */
public class ScreenManager implements ClientContext2, Runnable, NotifyListener, SidebarListener,
        BaseSplashActivity.Destroyable {
    private static final String TAG = ScreenManager.class.getSimpleName();
    protected final ZenlaroClientProxy app;
    private final BaseSplashActivity activity;
    private final ProxyCallback progressListener;
    private final ViewGroup rootLayout;
    private final ScreenFactory factory;
    private final EventOptions lifecycle;
    private ProgressDialog messageDialog;
    private StartupDelegate session;
    private EventInfo content;
    private final boolean debug = false;
    private View contentView;
    private CloseableDialog imageDialog;
    private ModalDialog2 progressDialog;
    /**
     * Set by scheduleTask; it becomes the new screen's id in run() and the source id in
     * onItemClicked dispatches.
     */
    private int screenId;
    private EventSink dispatcher;
    private final Vibrator vibrator;
    /**
     * Level passed by scheduleTask; run() gives it to factory.createScreen to choose the screen to
     * build.
     */
    private int contentLevel;
    private SmoothProgressBar progressBar;
    private Size2 screenSize;
    /**
     * Used by isLandscape: the app window must be wider than two-thirds of the physical display
     * width, so a 1200 px window on a 1920 px display (0.625) does not count as landscape.
     */
    private final double aspectRatio = (double) 2 / 3;
    /**
     * screenType holds this value, layoutTablet (2), or 0 when measureDisplay finds the display
     * too close to square.
     */
    private final int layoutPhone = 1;
    private final int layoutTablet = 2;
    /**
     * Written only by measureDisplay, then handed to factory.setVariant and app.setMode and
     * returned by getStatus.
     */
    protected byte screenType;
    /**
     * Thresholds in dp, compared against the display size converted by DisplayUtils.pxToDp.
     */
    private final int minTabletWidthDp = 900;
    private final int minTabletHeightDp = 500;
    /**
     * True when the current Frame asks for a sidebar (isExpanded), or as set by setCheckable;
     * whether the sidebar is actually shown also depends on orientation and sideBarCollapsed.
     */
    private boolean sideBarVisible;
    /**
     * Aspect-ratio cutoff in measureDisplay between phone (1) and type 0 for non-tablet displays.
     */
    private final float sideBarRatio = (float) 1.15;
    private Size2 mainDim;
    private Size2 sideBarDim;
    /**
     * Static so other classes can read it; it is 0 whenever no sidebar is laid out, and run()
     * checks it to detect a hidden sidebar.
     */
    public static int sideBarWidth = 0;
    private SideBar sideBar;
    private final int unsetIndex = -1; //represents an unset/blank/null index value
    /**
     * Volatile because onDismiss clears it on the UI thread while execute polls it from the
     * calling thread.
     */
    private volatile boolean dialogPending = false;
    /**
     * Ids of notifications currently shown, so submit does not post the same id twice and
     * cancelNotification can drop it again.
     */
    private final Vector notificationIds = new Vector();
    /**
     * Most reads and swaps happen inside synchronized (this), including run(), which replaces it
     * on the UI thread.
     */
    private BaseScreen currentScreen = null;
    private boolean loading = false;
    private boolean finishing = false;
    private AppSettings preferences;
    //sound
    private SoundPool soundPool;
    /**
     * Filled in load order by loadSounds, so index 0 is beep, then success, alert, warning and
     * error at 4.
     */
    private List<Integer> soundIds = new ArrayList<>();
    private AudioManager audioManager;
    private FontSizes fontSizes;
    private UiDimens uiDimens;
    /**
     * Cleared at the start of each scheduleTask and set by detectNoRotationContent; while true,
     * sendPreviousKey and sendNextKey do nothing.
     */
    private boolean keyEventsBlocked = false;
    /**
     * True means the sidebar should be shown in landscape; setVisible persists the opposite string
     * under the SideBarCollapsed key, and updateSideBar inverts it again when reading.
     */
    public static boolean sideBarCollapsed = false;
    /**
     * Created only for tablets, as a black divider the width of UiDimens.labelGapTiny; it is shown
     * and hidden together with the sidebar.
     */
    private View fullWidthSpacer;
    private final NotificationManager notificationManager;
    // re-applies the orientation when the auto-rotate system setting changes
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // When selfChange is true the change comes from this observer's own update, so only
            // external changes to the auto-rotate setting reapply the orientation.
            if (!selfChange) {
                applyRotationSetting();
            }
        }
    };

    /**
     * measureDisplay must run before factory.setVariant, because it is what assigns screenType.
     */
    public ScreenManager(ScreenFactory factory, SmoothProgressBar progressBar, EventOptions lifecycle,
                         ProxyCallback progressListener) {
        app = ZenlaroClientProxy.getInstance();
        // The cast requires the proxy's current activity to be a BaseSplashActivity; it has to be
        // assigned before loadSounds, which loads the raw resources through it.
        activity = (BaseSplashActivity) app.getActivity();
        fontSizes = new FontSizes(app.getActivity());
        uiDimens = new UiDimens(app.getActivity());
        this.progressListener = progressListener;
        notificationManager = (NotificationManager) app.getActivity().getSystemService(
                Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        loadSounds();
        this.progressBar = progressBar;
        this.factory = factory;
        measureDisplay();
        factory.setVariant(screenType);
        this.lifecycle = lifecycle;
        // The lifecycle options are initialized once, here, before any content is scheduled.
        lifecycle.initialize();
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        rootLayout = new LinearLayout(app.getBaseContext());
        rootLayout.setContentDescription("AndroidScreenManagerLinearLayout");
        // The tablet root is horizontal; the divider starts at index 0 and hidden, and
        // updateSideBar later inserts the sidebar at index 0 ahead of it, so the order becomes
        // sidebar, divider, content.
        if (screenType == layoutTablet) {
            ((LinearLayout) rootLayout).setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullWidthSpacer = new View(app.getAppContext());
            fullWidthSpacer.setLayoutParams(new ViewGroup.LayoutParams(UiDimens.labelGapTiny, ViewGroup.LayoutParams.MATCH_PARENT));
            fullWidthSpacer.setBackgroundColor(Color.BLACK);
            fullWidthSpacer.setVisibility(View.GONE);
            rootLayout.addView(fullWidthSpacer,0);
        } else {
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((LinearLayout)rootLayout).setOrientation(LinearLayout.VERTICAL);
        }
        // Registers for decor size changes, which arrive in onNotify, and publishes this instance
        // as the app's screen manager.
        app.setOrientationListener(this);
        app.setScreenManager(this);
        // With notifyForDescendants set to true, any change under the ACCELEROMETER_ROTATION
        // setting URI reaches rotationObserver until onDestroy unregisters it.
        activity.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                true, rotationObserver);
        activity.setDestroyListener(this);
    }

    /**
     * When the current content's background is a blended color pair, copies its first color into
     * SideBar.lastPixelColor. Any exception, including content still being null before the first
     * screen, is caught, and the stored color is left as it was.
     */
    private void calculateSideBarLastPixelColor() {
        try {
            Canvas2 canvas = content.getStyle();
            ColorPair color = canvas.getBackgroundColors();
            if (color.isBlended()) {
                SideBar.lastPixelColor = color.getFirst();
            }
        } catch (Exception e) {
            String msg = "Exception in calculateSideBarLastPixelColor: " + e.toString();
        }
    }

    /**
     * Splits screenSize between sidebar and main area. With a sidebar and width W, the divider gap
     * g is removed first; the sidebar gets (W - g) / 3 truncated, and main gets W - sidebar - g.
     * For W = 1200 and g = 3 that gives 399 for the sidebar and 798 for main, so the three parts
     * add up to W. screenSize must already be set, which scheduleTask and onNotify both do.
     */
    private void updateSideBarDimensions(boolean hasSidebar) {
        if (hasSidebar) {
            int w = screenSize.getWidth() - UiDimens.labelGapTiny;
            int h = screenSize.getHeight();
            this.sideBarDim = new app.ui.helpers.Size2((w / 3) * 1, h); //sideBar occupies 1/3 of the screenWidth
            sideBarWidth = sideBarDim.getWidth();
            this.mainDim = new app.ui.helpers.Size2(screenSize.getWidth() - sideBarWidth - UiDimens.labelGapTiny,
                    h); //mainblock occupies the rest of the width
        } else {
            int w = screenSize.getWidth();
            int h = screenSize.getHeight();
            this.sideBarDim = new app.ui.helpers.Size2(0, 0); //there is no sideBar
            sideBarWidth=0;
            this.mainDim = new app.ui.helpers.Size2(w, h); //mainblock occupies the entire observedWidth
            // The no-sidebar path also refreshes the sidebar's edge color from the current
            // content.
            calculateSideBarLastPixelColor();
        }
    }

    /**
     * Configures an indeterminate SmoothProgressDrawable with one section cycling through the bg
     * and fg colors, at speed 2, with an accelerate interpolator of factor 1.5, a 5 dp stroke, no
     * mirroring and no separators; fg also becomes the bar's background.
     */
    public static void styleProgressBar(
            Context context, SmoothProgressBar progressBar, int bg, int fg) {
        int[] colors = new int[]{bg, fg};
        AccelerateInterpolator interpolator = new AccelerateInterpolator(1.5f);
        int sectionCount = 1;
        Drawable indeterminateDrawable = new SmoothProgressDrawable.Builder(context)
                .interpolator(interpolator)
                .build();

        progressBar.setIndeterminateDrawable(indeterminateDrawable);
        progressBar.setSmoothProgressDrawableColors(colors);
        progressBar.setSmoothProgressDrawableSectionsCount(sectionCount);
        progressBar.setSmoothProgressDrawableMirrorMode(false);
        progressBar.setSmoothProgressDrawableSpeed(2f);
        progressBar.setSmoothProgressDrawableStrokeWidth(DisplayUtils.dpToPx(5));
        progressBar.setSmoothProgressDrawableSeparatorLength(0);
        progressBar.setBackgroundColor(fg);
    }

    /**
     * Expects content to be a Frame, because of the cast. On first use it creates the sidebar from
     * the Frame and the persisted toggle; on later calls it reloads all items when the menu tree
     * changed, and otherwise only updates the selected children. Visibility, style and dimensions
     * follow from landscape orientation, sideBarCollapsed and the Frame's expanded flag.
     */
    private void updateSideBar() {
        Frame composite = (app.layout.Frame) content;
        sideBarVisible = composite.isExpanded();
        Canvas2 canvas = composite.getStyle();
        ValueSource valueSource = composite.getFont();
        if (sideBarVisible) {
            if (this.sideBar == null) { //sideBar has not been created?
                String value = PropertyStore.readSetting("SideBarCollapsed");
                // A missing setting, or any value other than "true", gives true (sidebar shown); a
                // stored "true", written by setVisible(false), gives false.
                sideBarCollapsed = value == null || !Boolean.parseBoolean(value);
                this.sideBar = new app.sidebar.SideBar(
                        ZenlaroClientProxy.getInstance().getActivity(), composite, 1f, this);
                // Inserted at index 0 so it lands before the divider and the content view in the
                // horizontal root.
                rootLayout.addView(sideBar, 0);
            } else {
                if (composite.isMenuTreeChanged()) {
                    sideBar.showItems(
                            composite.getNavigator(), composite.getSelectedKeys(), composite.isModified());
                } else {
                    this.sideBar.showChildren(composite.getSelectedKeys());
                }
            }
            setSideBarVisibility(this.isLandscape() && sideBarCollapsed);
        } else { //there is no sideBar
            //turning sideBar visibility off
            setSideBarVisibility(false);
        }
        if (sideBar != null) {
            sideBar.applyStyle(composite.getRootScreen(), canvas, valueSource);
        }
        // Dimensions are only split when all three conditions hold; otherwise main content takes
        // the full width.
        boolean visible =
                this.isLandscape() && sideBarCollapsed && sideBarVisible;
        updateSideBarDimensions(visible);
    }

    //
    // get the name of the application's main Activity
    //
    private static String getLauncherActivityName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appLauncherActivityInfoList = packageManager.queryIntentActivities(launchIntent, 0);
        for (ResolveInfo appLauncherActivityInfo : appLauncherActivityInfoList) {
            if (appLauncherActivityInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return appLauncherActivityInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Reads the system auto-rotate flag. When it is 1, the content's own orientation string (item
     * 3) is applied; when it is 0, the current configuration orientation is applied as a fixed
     * Portrait or Landscape. A missing setting is only printed.
     */
    private void applyRotationSetting() {
        try {
            int infoAlignment = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
            if(infoAlignment == 1) {
                DisplayUtils.setOrientation((String) content.getItem(3)); //sets Android orientation
            } else if(infoAlignment == 0){
                int orientation = activity.getResources().getConfiguration().orientation;
                switch(orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        DisplayUtils.setOrientation("Portrait"); //sets Android orientation
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        DisplayUtils.setOrientation("Landscape"); //sets Android orientation
                        break;
                    default:
                        break;
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inspects only FormView content. A Selection2 sets keyEventsBlocked if any of its leaves has
     * one of the listed getRowHeight codes, and any other FormViewOptions is checked on its own
     * code. Because the Selection2 test comes first, content matching both types is treated as a
     * menu. The flag is set here and cleared only in scheduleTask.
     */
    private void detectNoRotationContent(EventInfo content) {
        if (content instanceof FormView) {
            if (content instanceof Selection2) {
                Selection2 menu = (Selection2) content;
                FormViewOptions[] items = menu.getLeaves();
                for (FormViewOptions leafofile : items) {
                    byte ct = leafofile.getRowHeight();
                    switch (ct) {
                        case 11:
                        case 12:
                        case 30:
                        case 32:
                        case 34:
                        case 38:
                            keyEventsBlocked = true;
                            break;
                        default:
                            break;
                    }
                }
            } else if (content instanceof FormViewOptions) {
                FormViewOptions leaf = (FormViewOptions) content;
                byte ct = leaf.getRowHeight();
                switch (ct) {
                    case 11:
                    case 12:
                    case 30:
                    case 32:
                    case 34:
                    case 38:
                        keyEventsBlocked = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On API 17 and later, landscape requires the physical display to be wider than tall and the
     * app window to cover more than two-thirds of that width. On a 2560x1600 display, a 1280 px
     * split-screen window gives 0.5, which is not landscape. Older APIs just compare the window's
     * width and height.
     */
    private boolean isLandscape() {
        boolean islandscape;
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            app.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            double observedWidth = dm.widthPixels;
            double observedHeight = dm.heightPixels;
            app.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            double currentWidth = dm.widthPixels;
            islandscape = (currentWidth / observedWidth) > aspectRatio && observedWidth > observedHeight;
        } else {
            app.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int checkheight = dm.heightPixels;
            int checkWidth = dm.widthPixels;
            islandscape = checkheight < checkWidth;
        }
        return islandscape;
    }

    /**
     * Null or negative levels play nothing. Otherwise the level indexes soundIds, and the volume
     * is the notification stream's current level over its maximum, so 5 of 7 plays at about 0.71
     * on both channels, once, at normal rate. An index with no loaded sound throws, and the
     * exception is caught.
     */
    private void playSound(StatusLevel level) {
        if(level != null && level.getLevel() >= 0) {
            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            float volume = actualVolume / maxVolume;
            try {
                soundPool.play(soundIds.get(level.getLevel()), volume, volume, 1, 0, 1f);
            } catch(Exception e) {
            }
        }
    }

    /**
     * Sends the badge-count broadcast with the count, package name and launcher class; when no
     * launcher activity is found, nothing is sent.
     */
    private static void sendBadgeCount(Context context, int count) {
        String launcherClassName = getLauncherActivityName(context);
        if (launcherClassName == null) return;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Paints the root layout with the current content's background colors; does nothing before the
     * first content arrives.
     */
    private void applyBackgroundColor() {
        if(content != null && rootLayout != null) {
            Canvas2 canvas = content.getStyle();
            ColorPair color = canvas.getBackgroundColors();
            ViewStyleHelper.applyBackground(color, rootLayout);
        }
    }

    /**
     * Exceptions from resolving the launcher or sending the broadcast are caught here, so callers
     * are not interrupted.
     */
    public static void updateBadge(Context context, int count) {
        try {
            sendBadgeCount(context, count);
        } catch (Exception e) {
        }
    }


    /**
     * The count comes from the store's addEvent(false, true) result; any exception leaves the
     * badge unchanged.
     */
    public static void updateBadgeFromMessages(Context context, ObjectStore store) {
        try {
            int badgeCount = store.addEvent(false, true);
            sendBadgeCount(context, badgeCount);
        } catch (Exception e) {
        }
    }

    /**
     * Either view may be null: phones have no divider, and the sidebar is only created on the
     * first updateSideBar.
     */
    private void setSideBarVisibility(boolean visible) {
        if(sideBar != null)
            sideBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(fullWidthSpacer != null) {
            fullWidthSpacer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On API 23 and later, tints the status bar with the average header background color. The mask
     * 0xE0FFFFFF caps alpha at 0xE0, so opaque white 0xFFFFFFFF becomes 0xE0FFFFFF. The icon color
     * is picked from weighted luminance scaled by 256: mid gray 0x808080 gives exactly 0.5, which
     * is not above the cutoff, so it keeps light icons.
     */
    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(content != null) {
                Activity currentActivity = ZenlaroClientProxy.getInstance().getActivity();
                Window w = currentActivity.getWindow();
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int bgColor = content.getStyle().getHeaderBackground().average();
                w.setStatusBarColor(bgColor & 0xE0FFFFFF);
                // light backgrounds get dark status bar icons
                float luminance = (0.299f * Color.red(bgColor) +
                        0.587f * Color.green(bgColor) +
                        0.114f * Color.blue(bgColor)) / 256;
                View decorView = currentActivity.getWindow().getDecorView();
                int flags = decorView.getSystemUiVisibility();
                if (luminance > 0.5f)
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                else
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Stops the bar's animation and drops the reference, so later calls skip it.
     */
    private void releaseProgressBar() {
        if (progressBar != null) {
            progressBar.progressiveStop();
        }
        progressBar = null;
    }

    /**
     * Creates a pool of up to 10 streams on the notification stream; loading is asynchronous, and
     * the completion listener is empty.
     */
    private void loadSounds() {
        soundPool = ViewUtils.createSoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });
        // the list index is the status level passed to playSound
        soundIds.add(soundPool.load(activity, com.zenlaro.client.android.app.demo.R.raw.beep,
                1));
        soundIds.add(soundPool.load(activity, com.zenlaro.client.android.app.demo.R.raw.success,
                1));
        soundIds.add(soundPool.load(activity, com.zenlaro.client.android.app.demo.R.raw.alert, 1));
        soundIds.add(soundPool.load(activity, com.zenlaro.client.android.app.demo.R.raw.warning,
                1));
        soundIds.add(soundPool.load(activity, com.zenlaro.client.android.app.demo.R.raw.error, 1));
    }

    public EventSink getDispatcher() {
        return dispatcher;
    }

    public int getScreenId() {
        return screenId;
    }

    public ScreenFactory getFactory() {
        return factory;
    }

    /**
     * Converts the real display size to dp. When both sides are at least minTabletHeightDp, the
     * type is tablet (2). Otherwise the long side over the short side decides: 392x872 dp gives
     * 2.22, above 1.15, so phone (1); 480x520 dp gives about 1.08, so 0. The result also goes to
     * app.setMode.
     */
    protected void measureDisplay() {
        DisplayMetrics metrics = new DisplayMetrics();
        app.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        int dp = metrics.densityDpi;
        //
        // check whether we have a tablet
        //
        String msg = "Display width: " + w;
        msg = "Display height: " + h;
        msg = "Display dp: " + dp;
        int wDP = (int) DisplayUtils.pxToDp(w);
        int hDP = (int) DisplayUtils.pxToDp(h);
        msg = "minValue1DP: " + minTabletWidthDp;
        msg = "minValue2DP: " + minTabletHeightDp;
        msg = "wDP: " + wDP;
        msg = "hDP: " + hDP;
        double compare;
        if ((wDP >= minTabletHeightDp) && (hDP >= minTabletHeightDp)) { //we have a phablet
            screenType = layoutTablet;
        } else {
            compare = wDP > hDP ? (float) wDP / (float) hDP : (float) hDP / (float) wDP;
            screenType = compare > sideBarRatio ? (byte) layoutPhone : (byte) 0;
        }
        app.setMode(screenType);
    }

    /**
     * Without a current screen it returns an ObjectHolder wrapping null instead of null.
     */
    @Override
    public ControllerEvent getSession() {
        synchronized (this) {
            if (currentScreen != null)
                return currentScreen.createMessage();
            return new ObjectHolder(null);
        }
    }

    /**
     * Sends code 240 with the current session to the host through the current screen; the nested
     * getSession call re-enters the same monitor.
     */
    public void sendPreviousKey() {
        if(keyEventsBlocked) return;
        synchronized (this) {
            if (currentScreen != null) {
                currentScreen.sendToHost(240, getSession());
            }
        }
    }

    /**
     * Delegates to the current screen's sendNext; does nothing without a screen.
     */
    @Override
    public void reset() {
        synchronized (this) {
            if (currentScreen != null) {
                currentScreen.sendNext();
            }
        }
    }

    /**
     * Counterpart of sendPreviousKey that sends code 241, with the same blocking rule.
     */
    public void sendNextKey() {
        if(keyEventsBlocked) return;
        synchronized (this) {
            if (currentScreen != null) {
                currentScreen.sendToHost(241, getSession());
            }
        }
    }

    /**
     * Ignored unless the layout type is tablet. It sets both sidebar flags to the argument;
     * visibility and dimensions change only in landscape, and portrait picks them up at the next
     * onNotify.
     */
    @Override
    public void setCheckable(boolean hasSideBar) {
        if (screenType != layoutTablet) {
            return;
        }
        sideBarVisible = hasSideBar;
        sideBarCollapsed = hasSideBar;
        if (currentScreen != null) {
            currentScreen.setLoading(!sideBarCollapsed && hasSideBar && isLandscape());
        }
        if (isLandscape()) {
            boolean visible =
                    sideBarCollapsed && hasSideBar;
            setSideBarVisibility(visible);
            updateSideBarDimensions(visible);
        }
    }

    /**
     * Wraps the clicked key and the current screen's message value in SidebarEventData and
     * dispatches it to page 100 under the current screen id; currentScreen and dispatcher must
     * already be set by run().
     */
    @Override
    public void onItemClicked(ItemKey item) {
        ControllerEvent msg = currentScreen.createMessage();
        Object obj = msg != null ? msg.getValue() : null;
        SidebarEventData load = new SidebarEventData(item, obj);
        final int targetPage = 100;
        dispatcher.handleEvent(getScreenId(), targetPage, new ObjectHolder(load));
    }

    /**
     * wait releases this monitor during the pauses. In normal or vibrate ringer mode it waits 100
     * ms plus 500 ms, then vibrates for 500 ms; silent mode only waits 100 ms. Called from run(),
     * so the UI thread pauses for that time. Exceptions are rethrown only when debug is true.
     */
    protected void vibrateIfRinging() {
        synchronized (this) {
            try {
                wait(100); //need some delay before vibration
                AudioManager mAudioManager =
                        (AudioManager) app.getActivity().getSystemService(Context.AUDIO_SERVICE);
                switch (mAudioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_VIBRATE:
                    case AudioManager.RINGER_MODE_NORMAL:
                        wait(500); //need some delay before vibration
                        vibrator.vibrate(500); //500ms vibration
                        break;
                }
            } catch (Exception ex) {
                if (debug) {
                    throw new RuntimeException("AndroidScreenManager cannot start vibration", ex);
                }
            }
        }
    }

    @Override
    public void pause() {
    }

    /**
     * Forwards to the current screen's sendBack.
     */
    @Override
    public void resume() {
        synchronized (this) {
            if (currentScreen != null) {
                currentScreen.sendBack();
            }
        }
    }

    /**
     * Only a QuestionScreen has its results disabled; other screen types are left as they are.
     */
    @Override
    public void flush() {
        if (currentScreen == null) {
            return;
        }
        if (currentScreen instanceof QuestionScreen) {
            ((QuestionScreen) currentScreen).disableResults();
        }
    }

    /**
     * Returns the layout type chosen by measureDisplay: 0, 1 or 2.
     */
    @Override
    public byte getStatus() {
        return screenType;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setExpanded(boolean expanded) {
        if(currentScreen != null) {
            currentScreen.setLoading(expanded);
        }
    }

    /**
     * Persists the opposite of visible, toggles the sidebar and divider, recomputes dimensions,
     * then rebinds the current screen to the new mainDim. setVisible(true) stores "false".
     */
    @Override
    public void setVisible(boolean visible) {
        String sidebar = Boolean.toString(!visible);
        PropertyStore.writeSetting("SideBarCollapsed", sidebar);
        setSideBarVisibility(visible);
        sideBarCollapsed = visible;
        updateSideBarDimensions(visible);
        if(currentScreen != null){
            currentScreen.bindData(mainDim);
        }
    }

    /**
     * Reports true when no screen exists; otherwise the current screen's hasChanges decides.
     */
    @Override
    public boolean isOnline() {
        return currentScreen != null ? currentScreen.hasChanges() : true;
    }

    /**
     * Clears every posted notification, the tracked ids and the launcher badge together, so submit
     * can post any id again.
     */
    @Override
    public void connect() {
        NotificationHelper.cancelAll(notificationManager);
        notificationIds.clear();
        updateBadge(activity, 0);
    }

    /**
     * The image dialog is only touched on the UI thread, matching notifyUser, which creates it
     * there.
     */
    @Override
    public void disconnect() {
        activity.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (imageDialog != null) {
                    imageDialog.dismiss();
                    imageDialog = null;
                }
            }
        });
    }

    /**
     * The event value is also used as the progress value. Code 99 reports an error with the
     * source, code 100 saves option item 4 and cancels, and any other code is passed on as a
     * result. The preferences assigned under code 100 are the ones sendValue writes to.
     */
    @Override
    public void logEvent(int event, String source) {
        progressBar.setProgress(event);
        switch (event) {
            case 99:
                progressListener.onError(source);
                break;
            case 100:
                preferences = session.getManagerFactory().getOptionStore();
                try {
                    Integer alignment =
                            (Integer) preferences.getItem(4);
                    SharedPreferences pref = ZenlaroClientProxy.getInstance().getActivity()
                            .getSharedPreferences(OptionsStore.class.getSimpleName(), 0);
                    // The Integer is stored under the key "4" in preferences named after
                    // OptionsStore, and commit writes synchronously. A null item, a non-Integer
                    // item or a missing session factory throws, and the exception is caught.
                    pref.edit().putInt(String.valueOf(4),
                            alignment).commit();
                } catch (Exception ex) {
                }
                progressListener.onCancel();
                break;
            default:
                progressListener.onResult(event);
        }
    }

    /**
     * The argument is the notification id. Casting it to Integer makes Vector remove that element
     * rather than the one at that index. The badge is then recounted from the session's record
     * lists.
     */
    @Override
    public void cancelNotification(int color) {
        String msg = "removeSynevelNotification: " + color;
        NotificationHelper.cancelNotification(notificationManager, color);
        notificationIds.remove((Integer) color);
        updateBadgeFromMessages(activity,
                session.getManagerFactory().getDataAccess().getRecordLists());
    }

    /**
     * The factory gets the same delegate as its callback; scheduleTask, submit, cancelNotification
     * and logEvent code 100 all read the session afterwards.
     */
    public void setSession(StartupDelegate newSession) {
        session = newSession;
        factory.setCallback(newSession);
    }

    /**
     * The synchronized modifier only covers posting; the posted runnable runs later on the UI
     * thread without the lock. On tablets, a Frame whose menu tree changed refreshes the sidebar
     * from the stored content, then the pending sound plays and the current screen handles the
     * change.
     */
    @Override
    public synchronized void dispatchRequest(final ChangeTracker tracker,
                                             ResultCallback2 target) {
        activity.getUiHandler().post(new Runnable() {
            public void run() {
                dismissMessageDialog();
                applyStatusBarStyle();
                String TAG = ScreenManager.this.TAG;
                if (screenType == layoutTablet && tracker instanceof Frame) {
                    if (((Frame) tracker).isMenuTreeChanged()) {
                        updateSideBar();//updates sideBar and content in case the data is marked
                    }
                }
                if (tracker != null) {
                        playSound(tracker.getPendingUpdate());
                        currentScreen.handleEvent(tracker, target);
                }
                applyBackgroundColor();
            }
        });
    }

    /**
     * Re-reads the decor size after a size or orientation change. On tablets the sidebar is shown
     * only when sideBarCollapsed is true and the display is in landscape, and the screen's loading
     * flag is set when the Frame wants a sidebar that is hidden in landscape. In every case the
     * screen is rebound to the new mainDim.
     */
    @Override
    public void onNotify() {
        screenSize = app.getDecorSize();
        if (screenType == layoutTablet) {
            boolean shouldChange = sideBarCollapsed && isLandscape();
            boolean visible = shouldChange;
            if (sideBarVisible) {
                setSideBarVisibility(visible);
                updateSideBarDimensions(visible);
            } else {
                updateSideBarDimensions(false);
            }
            if (currentScreen != null) {
                currentScreen.setLoading(!sideBarCollapsed && sideBarVisible && isLandscape());
            }
        } else {
            updateSideBarDimensions(false);
        }
        if(currentScreen != null){
            currentScreen.bindData(mainDim);
        }
    }

    /**
     * Shows a non-cancelable modal dialog for the form element and blocks until it is dismissed.
     * It must be called off the UI thread, because both the posted runnable that shows the dialog
     * and the dismiss listener that clears dialogPending run there. The OK and cancel icons come
     * from the customization manager's updater.
     */
    @Override
    public AnswerSet execute(final FormElement question) {
        LookupView lookup = ZenlaroClientProxy.getInstance().getHostActivity().startupDelegate
                .getManagerFactory().getCustomizationManager().getUpdater();
        final Object labels = lookup.getOkIcon(false);
        final Object resources = lookup.getCancelIcon(false);
        dialogPending = true;
        activity.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog =
                        new ModalDialog2(app.getActivity(), question, labels, resources);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogPending = false;
                    }
                });
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });

        // blocks the calling thread until the dialog is dismissed
        while (dialogPending) {
            try {
                Thread.currentThread();
                Thread.sleep(100);
            } catch (Exception e) {
                continue;
            }
        }
        // Reads the submitted flag and the answers from the dialog that was just dismissed.
        return new AnswerSet(progressDialog.isSubmitted(), progressDialog.collectAnswers());
    }

    /**
     * Uses the item id to skip duplicates; a new id is shown, tracked, and then the badge is
     * recounted from the session's record lists.
     */
    @Override
    public void submit(ItemDescriptor item) {
        String msg = "addSynevelNotification: " + item.getId();
        if (!notificationIds.contains(item.getId())) {
            NotificationHelper.showNotification(item, notificationManager, app.getActivity());
            notificationIds.add(item.getId());
            updateBadgeFromMessages(activity, session.getManagerFactory().getDataAccess().getRecordLists());
        }
    }

    /**
     * Undoes the constructor's observer registration and frees the sounds loaded by loadSounds.
     */
    @Override
    public void onDestroy() {
        activity.getContentResolver().unregisterContentObserver(rotationObserver);
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Cancels any open message dialog and clears the field, so the next showMessage creates a new
     * one.
     */
    public void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.cancel();
        }
        messageDialog = null;
    }

    /**
     * If a message dialog is still showing, its text and theme are updated in place; otherwise a
     * new progress dialog is opened without a button.
     */
    @Override
    public void showMessage(final String text, final Theme theme) {
        activity.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.updateMessage(text, theme);
                } else {
                    String title = null;
                    String button=null;
                    messageDialog =
                            ProgressDialog.showProgress(text, button, null, theme);
                }
            }
        });
    }

    /**
     * Any previous image dialog is dismissed first, so at most one is referenced. The item must be
     * a Bitmap because of the cast; the width is limited by app.getBoundedScreenSize and the
     * height wraps the content.
     */
    @Override
    public void notifyUser(final Object item, final String title, final String message,
                           final boolean cancellable, final String buttonText, final Theme theme) {
        activity.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (imageDialog != null) {
                    imageDialog.dismiss();
                    imageDialog = null;
                }
                imageDialog =
                        new CloseableDialog((Bitmap) item, title, message, cancellable, buttonText,
                                theme);
                imageDialog.getWindow().setLayout(app.getBoundedScreenSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
                imageDialog.show();
            }
        });
         }

    /**
     * Writes to the option store captured by logEvent code 100; exceptions, including preferences
     * not yet set, are caught and printed.
     */
    public void sendValue(int index, Object item) {
        try {
            preferences.setCustomOption(index, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scheduleTask(int screenId, int level, final EventInfo newContent, EventSink handler) {
        // Result code 20 (the minimized state, and the sync it runs) has no screen: the client
        // goes to the background and the current screen stays.
        if (level == 20) {
            activity.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.moveTaskToBack(true);
                }
            });
            return;
        }
        // On the first call both sizes start as the full decor size; updateSideBarDimensions below
        // then splits mainDim.
        if (screenSize == null) {
            screenSize = app.getDecorSize();
        }
        if (mainDim == null) {
            mainDim = app.getDecorSize();
        }
        // Key blocking is re-evaluated for each new content, even when the level stops the screen
        // swap below.
        keyEventsBlocked = false;
        detectNoRotationContent(newContent);
        ViewStyleHelper.applyScrollBarTheme(app.getAppContext(), newContent);
        // The sidebar split follows the option store flag here; run() may adjust it again for
        // tablets and Frames.
        boolean processingSideBar = session.getManagerFactory().getOptionStore().isSideBarEnabled();
        updateSideBarDimensions(
                processingSideBar); //sets the size for mainDim and sideBarDim
        SplashScreenPrefs.setDpScale(newContent.getScale());

        // Sizing, scroll bar theme and scale are applied, but a level of zero or less keeps the
        // current screen and the stored content.
        if (level <= 0) {
            return;
        }

        this.screenId = screenId;
        contentLevel = level;
        this.content = newContent;
        this.dispatcher = handler;

        // The restart alarm is cancelled for every new screen and scheduled again only when the
        // content is a Model.
        BaseSplashActivity.cancelRestartAlarm(activity);

        if (content != null && content instanceof Model){
            BaseSplashActivity.scheduleRestartAlarm(activity);
        }

        // Posting this makes run() build the screen on the UI thread, using the fields just
        // stored.
        activity.getUiHandler().post(this);
        updateBadgeFromMessages(activity, session.getManagerFactory().getDataAccess().getRecordLists());
    }

    /**
     * Runs on the UI thread, posted by scheduleTask. It tears down transient UI, cancels the old
     * screen's tasks and builds the new one at mainDim. The monitor is held the whole time, so
     * calls such as getSession and sendNextKey from other threads wait until the swap finishes.
     */
    @Override
    public void run() {
        synchronized (this) {
            applyStatusBarStyle();
            MessageToast.cancelCurrent();
            releaseProgressBar();
            dismissMessageDialog();
            String msg = "ScreenManager: SideBDim w=" + sideBarDim.getWidth();
            msg = "ScreenManager: sepDim w=" + (int) DisplayUtils.dpToPx(3);
            msg = "ScreenManager: mainDim w=" + mainDim.getWidth();

            // sets the Android orientation
            DisplayUtils.setOrientation((String) content.getItem(3));
            // The old screen's tasks are cancelled before the reference is dropped.
            if (currentScreen != null) {
                currentScreen.cancelTasks();
            }
            currentScreen = null;
            View result;

            // The tablet path keeps the sidebar in rootLayout and swaps only the content child.
            // The non-tablet path resets to full-width dimensions and sets the screen's own view
            // as the activity content.
            if (screenType == layoutTablet && content instanceof Frame) {
                updateSideBar();
                currentScreen = factory.createScreen(contentLevel,
                        content, mainDim, this);
                currentScreen.setScreenId(screenId);
                currentScreen.setController(dispatcher);
                currentScreen.handleData(content);
                result = currentScreen.getView();
                if(currentScreen != null){
                    // Loading is flagged when the Frame wants a sidebar in landscape but no width
                    // was given to it, meaning the user hid it.
                    currentScreen.setLoading(sideBarVisible && isLandscape() && sideBarWidth == 0);
                }
                if (result != null) {
                    // The previous content view is removed first, so the root holds only the
                    // sidebar, the divider and one content view.
                    if (contentView != null)
                        rootLayout.removeView(contentView);

                    contentView = result;
                    // A zero width with weight 2 lets the content width come from the layout
                    // weight instead of a fixed size.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
                    contentView.setLayoutParams(params);

                    rootLayout.addView(contentView);
                    activity.setContentView(rootLayout);
                    rootLayout.setFilterTouchesWhenObscured(true);
                }
            } else {
                updateSideBarDimensions(false);
                currentScreen = factory.createScreen(contentLevel,
                        content, mainDim, this);
                currentScreen.setScreenId(screenId);
                currentScreen.setController(dispatcher);
                currentScreen.handleData(content);
                result = currentScreen.getView();
                if(currentScreen != null){
                    currentScreen.setLoading(false);
                }
                if (result != null) {
                    Canvas2 canvas = content.getStyle();
                    // On this path the content background is painted on the screen's own view,
                    // because rootLayout is not installed here.
                    ViewStyleHelper.applyBackground(canvas.getBackgroundColors(), result);
                    activity.setContentView(result);
                    result.setFilterTouchesWhenObscured(true); //deals clickjacking attacks
                }
            }

            // Accessibility is applied to whichever view was installed; result may be null if the
            // screen produced no view.
            if (AccessibilityHelper.isAccessibilityEnabled())
                AccessibilityHelper.makeAccessible(result);

            // Key events and activity callbacks go to the new screen.
            if (currentScreen != null) {
                activity.setKeyHandler(currentScreen);
                activity.setActivityCallback(currentScreen);
            }

            if(content.isVisible()) {
                vibrateIfRinging();
            }
            // The pending status level selects the sound; then rootLayout is repainted with the
            // new content's colors.
            playSound(content.getPendingUpdate());
            applyBackgroundColor();
        }
    }


}
