package com.zenlaro.cordova;

import app.data.DataAccessManager;

/**
 * What a Cordova plugin sees of the client through its web view: the client's data access, script
 * runner and sync manager, and the question screen's back and OK.
 */
public interface ZenlaroCordovaWebViewInterface {

    DataAccessManager getDataAccessManager();

    void fireBackEvent();

    void fireOKEvent();

    Object getMELRunner();

    Object getSyncManager();
}
