/*
 * A TimerTask that, on each run, sends an empty message with the stored what code to its Handler,
 * so the work runs on that Handler's thread rather than on the Timer thread.
 */
package timer;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class HandlerTimerTask extends TimerTask {
    private final Handler handler;
    private final int what;

    public HandlerTimerTask(Handler handler, int i) {
        this.handler = handler;
        this.what = i;
    }

    @Override
    public void run() {
        Message.obtain(this.handler, this.what).sendToTarget();
    }
}
