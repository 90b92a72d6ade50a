package app.webview;

import android.content.Context;
import android.view.View;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The web view client of the HTML5 app screen: Cordova's own client for the given engine, kept
 * with the screen view that shows it and that view's context.
 */
public class WebViewClientImpl extends SystemWebViewClient {
    protected final View screenView;
    protected final Context context;

    public WebViewClientImpl(SystemWebViewEngine engine, View screenView, Context context) {
        super(engine);
        this.screenView = screenView;
        this.context = context;
    }
}
