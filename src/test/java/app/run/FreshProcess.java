package app.run;

import android.app.Application;

import com.evernote.android.job.JobApi;
import com.zenlaro.client.android.push.PushListenerService;

/**
 * The application Robolectric makes for each test (robolectric.properties). On Android each start
 * of the client is a new process, whose singletons start empty; Robolectric keeps the loaded
 * classes, and with them their static fields, from one test to the next, so a later test would get
 * an earlier test's activity, database, job manager, location manager or file provider roots.
 * This empties them first.
 */
public class FreshProcess extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            LauncherHost.newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PushListenerService.registeredIds.clear();
        try {
            // FileProvider keeps the roots of its paths, under the files folder of the run that first asked
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // android-job keeps a scheduler proxy per API, made with an earlier test's context
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
    }
}
