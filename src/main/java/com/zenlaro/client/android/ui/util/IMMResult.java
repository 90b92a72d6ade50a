package com.zenlaro.client.android.ui.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Receives the result code of an input method request (show or hide the keyboard). The code is
 * -1 until the input method has answered.
 */
public class IMMResult extends ResultReceiver {

    private int resultCode = -1;

    public IMMResult() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
