package launch;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts another app's service. Such services run as foreground services (see
 * ExternalServiceBase), so from Android O on they are started as those.
 */
public class IntentStarter {

    public static void startIntent(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
