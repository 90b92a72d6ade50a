/*
 * Polls a GpsModule in the background until cancelled: on each pass it records the module's
 * current best fix and then sleeps for the module's maxAgeMs, so the poll interval equals that age
 * limit.
 */
package gps;

import android.os.AsyncTask;
import android.os.Build;

public class LocationPollTask extends AsyncTask<GpsModule, Void, Void> {

    private GpsModule source;
    private boolean stopped = false;

    @Override
    protected Void doInBackground(GpsModule... sources) {
        source = sources[0];
        while (!isCancelled()) {
            if (! stopped)
                source.recordCurrentFix();
            long sleepTime = source.getMaxAgeMs();
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ignore) {
            }
        }
        return null;
    }

    /**
     * From API level 11, the task runs on the shared thread pool so it does not wait behind other
     * AsyncTasks on the serial executor.
     */
    public AsyncTask<GpsModule, Void, Void> start(GpsModule... modules){
        if (Build.VERSION.SDK_INT >= 11)
            return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, modules);
        else
            return this.execute(modules);
    }
}
