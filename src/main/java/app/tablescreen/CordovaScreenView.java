/*
 * Shows the screen's URL in an embedded Cordova web view and tracks the soft keyboard to move the
 * footer bar out of its way. openExternal drives setup: when the superclass does not handle the
 * URL, it shows a progress dialog, empties the container, runs parseConfig and then initWebView,
 * adds the web view and posts the page load. The chrome client dismisses the dialog at full
 * progress. onMeasure checks the keyboard on each measure pass and calls onKeyboardOpened or
 * onKeyboardClosed, which share a flag in SharedPreferences plus the saved footer size.
 * onScreenHidden sets destroyed so a still-posted load is skipped, and tears down the plugins and
 * engine.
 */
package app.tablescreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import app.screen2.WebScreen;
import app.core2.ZenlaroClientProxy;
import app.webview.ClientWebView;
import app.webview.WebViewClientImpl;
import app.radio.BaseScreenView;
import app.radio.ProgressDialog;
import app.events3.ErrorLog;
import app.form4.FormViewOptions;
import app.quiz.model.QuizContext;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;
import screen.QuestionScreen;
import screen.ScreenHandler;

/**
 * Displays web content in an embedded Cordova web view.
 */
@SuppressWarnings("deprecation")
public class CordovaScreenView extends WebScreen {

    private final String TAG2 = CordovaScreenView.class.getSimpleName();

    /**
     * Key of the flag that records whether the keyboard is being handled as open; it lives in a
     * preferences file named after this class, so it outlasts a single instance.
     */
    private final String PREF_KEY_KEYBOARD = "spKey";
    /**
     * what code of the delayed message sent by onScaleChanged; each new scale change removes the
     * pending message first, so only the last change within SCROLL_DELAY_MS triggers a scroll.
     */
    private final int SCROLL_MESSAGE = 12345;
    private final int SCROLL_DELAY_MS = 750;

    /**
     * Created in the constructor on the thread that builds the view; it handles only
     * SCROLL_MESSAGE, by calling scrollTo on the web view's view, and does nothing while the web
     * view or its view is null.
     */
    private final Handler scrollHandler;
    protected CordovaInterfaceImpl cordovaInterface;
    protected ArrayList<PluginEntry> pluginEntries;
    private CordovaWebView webView;
    protected CordovaPreferences preferences;
    protected String launchUrl;
    private CordovaWebViewEngine webViewEngine;
    private SystemWebViewClient webViewClient;
    private SystemWebChromeClient chromeClient;

    /**
     * True between onKeyboardOpened and onKeyboardClosed; read through getSoftKeyboardState.
     */
    private boolean keyboardOpen = false;
    /**
     * Footer bar size saved when the keyboard opens and reapplied when it closes; a width or
     * height of 0 counts as nothing usable saved, and the footer is then not restored.
     */
    private int savedWidth = 0;
    private int savedHeight = 0;
    private float savedWeight = 0;
    /**
     * Set in onKeyboardOpened from hasWebView and read when restoreLayoutRunnable runs, so the
     * footer is collapsed only if it existed at opening time.
     */
    private boolean resizeAllowed = false;
    /**
     * Set by onScreenHidden and cleared at the start of openExternal; the posted loadUrl checks it
     * so no page loads after teardown.
     */
    boolean destroyed = false;

    /**
     * Posted 100 ms after the keyboard opens and removed again when it closes, so a quick close
     * cancels the pending resize.
     */
    private Runnable restoreLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            restoreLayout(resizeAllowed);
        }
    };

    public CordovaScreenView(View parent, FormViewOptions model, boolean isDialog, ScreenHandler screen, BaseScreenView callback, ErrorLog eventLog, QuestionScreen qstnScreen) {
        super(parent, model, isDialog, screen, callback, eventLog, qstnScreen);

        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == SCROLL_MESSAGE) {
                    if(webView != null) {
                        View webViewView = webView.getView();
                        if(webViewView != null) {
                            webViewView.scrollTo(webView.getView().getScrollX(), webView.getView().getScrollY());
                        }
                    }
                }
            }
        };
    }

    /**
     * Restores the saved footer bar layout after the virtual keyboard was closed.
     * @param spState the object {@link SharedPreferences}
     */
    private void onKeyboardClosed(SharedPreferences spState) {
        removeCallbacks(restoreLayoutRunnable);
        keyboardOpen = false;
        Log.i(TAG2, "keyboard is CLOSED");
        // Acts only if the open state was recorded, and restores the footer bar only if a size
        // was saved. The flag is cleared in every case so the next opening saves again.
        if(spState.getBoolean(PREF_KEY_KEYBOARD, false)) {
            if(!(savedWidth == 0 || savedHeight == 0) && hasWebView()) {
                findFooterBar().setLayoutParams(new LinearLayout.LayoutParams(savedWidth, savedHeight, savedWeight));
            }
            // Pan mode undoes the resize mode set by restoreLayout.
            ZenlaroClientProxy.getInstance().getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        // Cleared even when the flag was already false, so the stored state always ends as closed.
        spState.edit().putBoolean(PREF_KEY_KEYBOARD, false).apply();
    }

    /**
     * Saves the footer bar layout when the virtual keyboard was opened.
     * @param spState the object {@link SharedPreferences}
     */
    private void onKeyboardOpened(SharedPreferences spState) {
        keyboardOpen = true;
        Log.i(TAG2, " keyboard is OPENED");
        // The save runs only on the first measure pass that sees the keyboard; later passes find
        // the flag set and skip it, so the saved size is not overwritten by the collapsed 0 by 0
        // footer.
        if(!spState.getBoolean(PREF_KEY_KEYBOARD, false)) {
            spState.edit().putBoolean(PREF_KEY_KEYBOARD, true).apply();
            resizeAllowed = hasWebView();
            if(resizeAllowed) {
                // With layout params the declared width, height and weight are saved; without them
                // the measured size is used and savedWeight keeps its earlier value.
                if(findFooterBar().getLayoutParams() != null) {
                    savedWidth = ((LinearLayout.LayoutParams)findFooterBar().getLayoutParams()).width;
                    savedHeight = ((LinearLayout.LayoutParams)findFooterBar().getLayoutParams()).height;
                    savedWeight = ((LinearLayout.LayoutParams)findFooterBar().getLayoutParams()).weight;
                } else {
                    savedWidth = findFooterBar().getMeasuredWidth();
                    savedHeight = findFooterBar().getMeasuredHeight();
                }
            }
            // the runnable is posted in order to execute the changes with a small delay
            postDelayed(restoreLayoutRunnable, 100);
        }
    }

    /**
     * does the resizing and checks if the view is added to parent
     *
     * @param resizeAllowed allows the method to continue if the view is added to parent
     */
    private void restoreLayout(boolean resizeAllowed) {
        // Resize mode makes the window shrink above the keyboard; the footer bar is then collapsed
        // to 0 by 0 only when it existed when the keyboard opened.
        ZenlaroClientProxy.getInstance().getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if(resizeAllowed) {
            findFooterBar().setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
    }

    /**
     * Checks if the footer bar is present
     *
     * @return true if the footer bar exists
     */
    private boolean hasWebView() {
        // Any exception from findFooterBar counts as no footer bar.
        try {
            View view = (findFooterBar());
            return view != null;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * checks if the keyboard is shown or not
     *
     * @param context - activity context
     * @return true if it is shown
     */
    private boolean isKeyboardShown(Context context) {

        // threshold of 150dp
        final float EstimatedKeyboardDP = 150 * context.getResources().getDisplayMetrics().density;

        // Compares the root view's height with the visible frame. With density 2 the threshold is
        // 300 px, so a 1920 px root with a visible frame 1200 px high gives a difference of 720
        // and counts as the keyboard being shown.
        final View decorView = this.getRootView();
        final Rect rect = new Rect();

        decorView.getWindowVisibleDisplayFrame(rect);

        final int heightDiff = decorView.getRootView().getHeight() - (rect.bottom - rect.top);

        return (heightDiff > EstimatedKeyboardDP);
    }

    protected void initWebView() {

        // Uses the preferences filled by parseConfig, so parseConfig must run first; the engine is
        // cast to SystemWebViewEngine for the clients below.
        webViewEngine = CordovaWebViewImpl.createEngine(ZenlaroClientProxy.getInstance().getActivity(), preferences);

        webViewClient = new WebViewClientImpl((SystemWebViewEngine) webViewEngine, this, getContext()) {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                // Each scale change cancels a pending scroll message and schedules a new one
                // SCROLL_DELAY_MS later, then lets the superclass handle the change.
                scrollHandler.removeMessages(SCROLL_MESSAGE);
                final Message scrollMsg = Message.obtain(scrollHandler, SCROLL_MESSAGE);
                scrollHandler.sendMessageDelayed(scrollMsg, SCROLL_DELAY_MS);
                super.onScaleChanged(view, oldScale, newScale);
            }
        };
        chromeClient = new SystemWebChromeClient((SystemWebViewEngine) webViewEngine) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Dismisses the progress dialog once loading reaches 100; a dialog that was never
                // shown is null and is skipped.
                if(dialog != null && newProgress == 100) {
                    dialog.dismiss();
                }
            }
        };
        // quizStatus must be a QuizContext here; its runner, the runner's options and the sync
        // manager are passed to the web view.
        webView = new ClientWebView(((QuizContext) quizStatus).getRunner(), settings, ((QuizContext) quizStatus).getSyncManager(), ((QuizContext) quizStatus).getRunner().getOptions(), webViewEngine);
        cordovaInterface = createCordovaInterface();

        // init runs only on a web view that is not yet initialised, using the plugin entries and
        // preferences from parseConfig.
        if(!webView.isInitialized()) {
            webView.init(cordovaInterface, pluginEntries, preferences);
        }

        // JavaScript, file access, wide viewport and built-in zoom are enabled; the on-screen zoom
        // buttons are hidden only on API 11 and later, where setDisplayZoomControls exists.
        WebSettings ws = ((SystemWebView) webView.getView()).getSettings();

        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);

        // Hide the on-screen zoom controls
        if(Build.VERSION.SDK_INT >= 11) {
            ws.setDisplayZoomControls(false);
        }
        ((SystemWebView) webView.getView()).setWebChromeClient(chromeClient);
        ((SystemWebView) webView.getView()).setWebViewClient(webViewClient);

        // Runs last, after both clients are set, handing the plugin manager to the Cordova
        // interface.
        cordovaInterface.onCordovaInit(webView.getPluginManager());
    }

    /**
     * Must run before initWebView. It also initialises the static Config from the same config.xml,
     * which affects every later reader of it.
     */
    protected void parseConfig(){
        ConfigXmlParser parser = new ConfigXmlParser();
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();
        parser.parse(activity);
        preferences = parser.getPreferences();
        // The activity's intent extras are layered onto the parsed preferences.
        preferences.setPreferencesBundle(activity.getIntent().getExtras());

        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        Config.init(activity);
    }

    protected CordovaInterfaceImpl createCordovaInterface(){
        // The current activity must be an AppCompatActivity, otherwise the cast throws
        // ClassCastException.
        return new CordovaInterfaceImpl((androidx.appcompat.app.AppCompatActivity) ZenlaroClientProxy.getInstance().getActivity());
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
        try{
            // destroyed is set before teardown so a load still queued by openExternal is skipped;
            // exceptions, such as from a web view that was never created, are ignored.
            destroyed = true;
            webView.getPluginManager().onDestroy();
            webViewEngine.destroy();
        }catch (Exception ignored){}
    }

    public boolean getSoftKeyboardState() {
        return keyboardOpen;
    }

    /**
     * Cancel the webView content loading
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops loading and detaches the web view before the superclass handles the cancel; a
        // failure is logged and the superclass call still runs.
        try {
            if(webView != null) {
                //Stop content loading
                ((SystemWebView)webView.getView()).stopLoading();
                container.removeView(webView.getView());
            }
        } catch(Exception e) {
            Log.e(TAG2, Log.getStackTraceString(e));
        }

        super.onCancel(dialog);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Activity context = ZenlaroClientProxy.getInstance().getActivity();
        // While an EditText has focus the keyboard checks are skipped entirely, so the footer is
        // neither saved nor restored during text entry.
        if(context.getCurrentFocus() != null && context.getCurrentFocus() instanceof EditText) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Keyboard tracking runs only when needsSoftKeyboard returns false.
        if(!KeyboardHelper.needsSoftKeyboard(getContext())) {
            final SharedPreferences spState = getContext().getSharedPreferences(CordovaScreenView.class.getSimpleName(), Context.MODE_PRIVATE);
            if(isKeyboardShown(getContext())) {
                onKeyboardOpened(spState);
            } else {
                onKeyboardClosed(spState);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void initUrl() {
        super.initUrl();
        try {
            // A blank or unsupported url, or any exception while checking it, leaves urlValid
            // false.
            if(StringUtil.isBlank(url) || !isSupportedUrl(url)) {
                urlValid = false;
            } else {
                urlValid = true;
            }
        } catch(Exception e) {
            urlValid = false;
        }
    }

    @Override
    protected boolean openExternal() {
        destroyed = false;
        // The Cordova view is built only when super.openExternal returns false, and the progress
        // dialog is shown only when quizStatus is ready.
        if(!super.openExternal()) {
            if(quizStatus.isReady()) {
                this.dialog = ProgressDialog.showProgress(resources.strip("cordova-loading-app"), resources.strip("command-cancel"), this, quizStatus);
            }
            // The order matters: the container is emptied, parseConfig fills preferences and
            // plugin entries, and initWebView uses them; in dialog mode the header button is added
            // before the web view.
            container.removeAllViews();
            parseConfig();
            initWebView();
            if(isDialog) {
                addHeaderButton(quizStatus, container);
            }
            container.setPadding(0, 0, 0, 0);
            container.addView(webView.getView());
            container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The load is posted to the web view's queue so it runs after the view is added; it is
            // skipped if the web view is null or onScreenHidden ran in between.
            webView.getView().post(new Runnable() {
                @Override
                public void run() {
                    if(webView != null && ! destroyed){
                        webView.loadUrl(url);
                    }
                }
            });
            ViewStyleHelper.applyMarginsToViews(quizStatus.getState(), webView.getView());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reloadContent() {
        // Stops the current load and detaches the existing web view before the superclass reload
        // runs.
        if(webView != null) {
            //Stop content loading
            ((SystemWebView)webView.getView()).stopLoading();
            container.removeView(webView.getView());
        }
        super.reloadContent();
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

}
