/*
 * Shows a web link in an embedded WebView when the inherited openExternal returns false, and
 * handles HTTP authentication and certificate errors for that page. openExternal builds the
 * WebView, attaches progress, error, authentication and certificate callbacks, applies the
 * settings and loads the URL. An HTTP auth request opens a credentials dialog, whose result comes
 * back through onCredentialsEntered or onCredentialsCancelled using the stored handler.
 * reloadContent, removeViews and onCancel stop or detach the WebView before the inherited handling
 * runs.
 */
package app.tablescreen;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.radio.ProgressDialog;
import app.screen2.WebScreen;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ProxyCredentialsDialog;
import app.ui.helpers.ProxyCredentialsListener;
import app.ui5.SslErrorDialog;
import app.form4.FormViewOptions;
import app.events3.ErrorLog;
import app.radio.BaseScreenView;
import screen.ScreenHandler;

public class WebLinkView extends WebScreen implements ProxyCredentialsListener {

    private final String TAG = WebLinkView.class.getSimpleName();
    private WebView webView;
    private String authUser;
    private String authPassword;
    /**
     * Handler from the latest auth request, kept so the credentials callbacks can answer it later.
     */
    private HttpAuthHandler authHandler;
    /**
     * Credentials dialog, created anew for each auth request and dismissed on cancel or when the
     * screen is hidden.
     */
    private ProxyCredentialsDialog loadingDialog;

    public WebLinkView(
            View rootView,
            FormViewOptions screenData,
            boolean stylePoolOnly,
            ScreenHandler eventSink,
            BaseScreenView oldScreenView,
            ErrorLog errorLog
    ) {
        super(
                rootView,
                screenData,
                stylePoolOnly,
                eventSink,
                oldScreenView,
                errorLog,
                null
        );

        // Outside a dialog, the inherited container is stretched to fill its parent.
        if (!isDialog) {
            final LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            container.setLayoutParams(contentLp);
        }
    }

    @Override
    public void onCredentialsCancelled() {
        // The dialog is closed, the access denied text is shown and the page load is stopped.
        loadingDialog.dismiss();
        showMessage(resources.strip("document-access-denied"));
        webView.stopLoading();
    }

    @Override
    public void onCredentialsEntered(String username, String password) {
        // Passes the entered credentials to the handler of the pending request.
        authHandler.proceed(username, password);
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();

        // Posted so that the dialog is dismissed on the UI thread after this call returns.
        post(new Runnable() {
            @Override
            public void run() {
                if (null != loadingDialog && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The WebView is stopped and detached before the inherited cancel handling runs.
        if (webView != null) {
            webView.stopLoading();
            container.removeView(webView);
        }
        super.onCancel(dialogInterface);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean openExternal() {

        // The embedded view is built only when the inherited openExternal did not handle the link;
        // returning true means the page is shown here.
        if (!super.openExternal()) {

            // webview
            if (quizStatus.showsLoadingProgress())
                dialog = ProgressDialog.showProgress(resources.strip("webview-loading-page"), resources.strip("command-cancel"), this, quizStatus);
            webView = new WebView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // dismiss the loading dialog once the page has been loaded
                    if (dialog != null) {
                        // The loading dialog closes only when progress reaches 100.
                        if (progress == 100) {
                            dialog.dismiss();
                        }
                    }
                }
            });


            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Load errors are only logged; the page stays as the WebView shows it.
                    String message = new StringBuilder().append("ReceivedError: ").append(errorCode).append(" desc: ").append(description).append(" failedUrl: ").append(failingUrl).toString();
                    Log.i("movii", " onReceivedError " + message);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                    // The handler is stored so the dialog's result can answer this request; host
                    // and realm are also passed to the dialog.
                    authHandler = handler;
                    authUser = host;
                    authPassword = realm;

                    loadingDialog = new ProxyCredentialsDialog(host, realm, WebLinkView.this, quizStatus);
                    // Not cancelable, so the user has to answer through the dialog itself.
                    loadingDialog.setCancelable(false);
                    Window window = loadingDialog.getWindow();
                    window.setLayout(ZenlaroClientProxy.getInstance().getBoundedScreenSize(),
                            LayoutParams.WRAP_CONTENT);
                    loadingDialog.show();
                    // Clearing these flags after show lets the dialog's input fields take focus
                    // and receive the soft keyboard.
                    loadingDialog.getWindow().clearFlags
                            (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                    KeyboardHelper.toggleKeyboard(container);


                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                               SslError error) {

                    String reason;
                    // The primary error is mapped to a resource key for the message; any code not
                    // listed uses the generic text.
                    int errorCode = error.getPrimaryError();
                    if (errorCode == SslError.SSL_DATE_INVALID) {
                        reason = "error-ssl-date-invalid";
                    } else if (errorCode == SslError.SSL_EXPIRED) {
                        reason = "error-ssl-expired";
                    } else if (errorCode == SslError.SSL_UNTRUSTED) {
                        reason = "error-ssl-untrusted";
                    } else {
                        reason = "error-ssl-generic";
                    }
                    String message = resources.strip("error-ssl") + "\n\n" + resources.strip(reason);

                    // The handler goes to SslErrorDialog together with the message, so the dialog
                    // is what answers this error.
                    SslErrorDialog stored = new SslErrorDialog(message, handler, resources, false, quizStatus);
                    stored.showFullWidth();
                }
            });

            container.addView(webView);

            WebSettings settings = webView.getSettings();
            // Built-in zoom is on, but from Honeycomb on its on-screen buttons are hidden below,
            // which leaves pinch zoom.
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            ViewUtils.setPluginState(
                    settings,
                    WebSettings.PluginState.ON
            );
            settings.setAllowFileAccess(true);
            settings.setGeolocationEnabled(true);

            // Together with the wide viewport, pages open zoomed out to fit the view's width.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                settings.setDisplayZoomControls(false);
            }

            // The URL comes from the inherited state; clicks on the WebView go to this view's
            // inherited click handling.
            webView.loadUrl(url);
            webView.setOnClickListener(this);
            return true;
        }

        return false;
    }

    @Override
    public void reloadContent() {

        // remove views
        if (webView != null) {
            // The old WebView is stopped and removed before the inherited reload runs.
            webView.stopLoading();
            container.removeView(webView);
        }

        // default
        super.reloadContent();
    }

    @Override
    public void removeViews() {

        if (webView != null) {
            // Detaches the WebView before the inherited removal.
            container.removeView(webView);
        }

        super.removeViews();
    }

    @Override
    public boolean canNavigate(boolean currentNavigationAllowed) {
        // A web page never blocks navigation.
        return true;
    }
}
