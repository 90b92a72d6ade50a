/*
 * Cordova web view that also serves ZenlaroCordovaWebViewInterface, handing the page side four app
 * objects given at construction and turning page back and OK into question-screen steps. The
 * getters return the stored objects as they are.
 */
package app.webview;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import com.zenlaro.cordova.ZenlaroCordovaWebViewInterface;

import app.data.DataAccessManager;
import app.script.ScriptInterpreter;

import screen.QuestionScreen;

import sync.SyncManager;

public class ClientWebView extends CordovaWebViewImpl implements ZenlaroCordovaWebViewInterface {

    private final DataAccessManager dataAccessManager;
    private final QuestionScreen questionScreen;
    private final ScriptInterpreter scriptInterpreter;
    private final SyncManager syncManager;

    /**
     * Only the engine reaches CordovaWebViewImpl; the other four go into final fields and are
     * never replaced.
     */
    public ClientWebView(ScriptInterpreter scriptInterpreter, QuestionScreen questionScreen, SyncManager syncManager, DataAccessManager dataAccessManager, CordovaWebViewEngine cordovaWebViewEngine) {
        super(cordovaWebViewEngine);
        this.scriptInterpreter = scriptInterpreter;
        this.questionScreen = questionScreen;
        this.syncManager = syncManager;
        this.dataAccessManager = dataAccessManager;
    }

    @Override
    public DataAccessManager getDataAccessManager() {
        return this.dataAccessManager;
    }

    @Override
    public void fireBackEvent() {
        // Back from the page maps to sendBackFromPage on the question screen.
        this.questionScreen.sendBackFromPage();
    }

    @Override
    public void fireOKEvent() {
        // OK from the page maps to sendNextFromPage on the question screen.
        this.questionScreen.sendNextFromPage();
    }

    /**
     * The script interpreter is handed out as Object under this name.
     */
    @Override
    public Object getMELRunner() {
        return this.scriptInterpreter;
    }

    @Override
    public Object getSyncManager() {
        return this.syncManager;
    }
}
