/*
 * Static helpers over Android platform services: making a service intent explicit, reading the
 * app's label, and checking whether the app is in the foreground or the screen is on. Each takes a
 * Context; resolveServiceIntent also reads the current activity from ZenlaroClientProxy.
 */
package app.util2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;

import com.zenlaro.client.android.ExtendedApplication;

import java.util.List;

import app.core2.ZenlaroClientProxy;

public class AppUtils {
    public static Intent resolveServiceIntent(Intent intent, Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> queryIntentServices = packageManager.queryIntentServices(intent, 0);
        // With no matching service the caller's intent comes back unchanged and still implicit.
        if (queryIntentServices == null || queryIntentServices.size() < 1) {
            return intent;
        }
        // Prefer a service from the current package; otherwise the last match is used
        ResolveInfo resolveInfo = null;
        int i = 0;
        while (true) {
            if (i >= queryIntentServices.size()) {
                break;
            }
            // Example: matches from packages [p1, own, p2] give own; [p1, p2] give p2, the last
            // one read.
            resolveInfo = queryIntentServices.get(i);
            // Requires ZenlaroClientProxy to hold an activity whenever any service matches.
            if (resolveInfo.serviceInfo.packageName.equals(ZenlaroClientProxy.getInstance().getActivity().getPackageName())) {
                break;
            }
            i++;
        }
        ComponentName componentName = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
        // The copy keeps the caller's action, data and extras; only the copy gets the component.
        Intent explicitIntent = new Intent(intent);
        explicitIntent.setComponent(componentName);
        return explicitIntent;
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int labelRes = applicationInfo.labelRes;
        // A label resource of 0 means none is set, so the literal label stands in for it.
        if (labelRes == 0) {
            return applicationInfo.nonLocalizedLabel.toString();
        }
        return context.getString(labelRes);
    }

    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
        if (runningTasks != null && runningTasks.size() != 0) {
            boolean equals = runningTasks.get(0).topActivity.
                    getPackageName().toLowerCase().
                    equals(context.getPackageName().toLowerCase());
            // An ExtendedApplication's own isInForeground decides and the package comparison is
            // discarded; otherwise the top task's package is compared with ours, ignoring case.
            return context.getApplicationContext() instanceof ExtendedApplication ? ((ExtendedApplication) context.getApplicationContext()).isInForeground() : equals;
        }
        return false;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
        // isInteractive exists from API 20; older versions fall back to isScreenOn.
        return Build.VERSION.SDK_INT >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();
    }
}
