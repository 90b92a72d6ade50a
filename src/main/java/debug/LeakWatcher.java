package debug;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Debug builds only: keeps weak references to the registered activities and, when one resumes,
 * logs the others that are still reachable after they were unregistered (leaked).
 */
public final class LeakWatcher {

    private static LeakWatcher instance;

    private final List<WeakReference<Activity>> released = new ArrayList<>();

    private LeakWatcher() {
    }

    public static synchronized LeakWatcher getInstance(Context context) {
        if (instance == null) {
            instance = new LeakWatcher();
        }
        return instance;
    }

    public synchronized void register(Activity activity) {
        forget(activity);
    }

    public synchronized void unregister(Activity activity) {
        released.add(new WeakReference<>(activity));
    }

    public synchronized void resume(Activity activity) {
        forget(activity);
        for (WeakReference<Activity> ref : released) {
            Activity leaked = ref.get();
            if (leaked != null) {
                Log.w("LeakWatcher", "still referenced: " + leaked);
            }
        }
    }

    private void forget(Activity activity) {
        for (Iterator<WeakReference<Activity>> it = released.iterator(); it.hasNext();) {
            Activity a = it.next().get();
            if (a == null || a == activity) {
                it.remove();
            }
        }
    }
}
