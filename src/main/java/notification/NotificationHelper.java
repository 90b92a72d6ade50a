/*
 * Builds and posts push notifications on the app's push channel, either from an ItemDescriptor or
 * from a record that is first decoded and turned into one with a cipher. Both entry points make a
 * launch intent tagged with the item ID, wrap it in a PendingIntent and pass it to buildAndPost,
 * which attaches a dismissal broadcast and uses the ID as the notification ID. On Android O and
 * later, createChannel must run before posting, since the builder targets the channel it creates.
 * A lazily created singleton holds only an enabled flag, which starts as true.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zenlaro.client.android.app.NotificationDismissedReceiver;
import com.zenlaro.client.android.app.demo.R;

import app.manager.ManagerFactory;

import app.core.DeflateCompressionCodec;

import app.util.StringUtil;

import androidx.core.app.NotificationCompat;

import app.menu.model.ItemDescriptor;

import app.synevel.ExtendedRecord;

import app.text2.TextCodec;

import app.crypto.Cipher;

public class NotificationHelper {
    private static NotificationHelper instance;
    private boolean enabled = true;

    private NotificationHelper() {
    }

    public static void showNotification(ItemDescriptor itemDescriptor, NotificationManager notificationManager, Context context) {
        // Launches the app's own launcher activity, carrying the item ID and a notification-start
        // marker as extras.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.putExtra("SYNEVEL_ID", itemDescriptor.getId());
        launchIntent.putExtra("NOTIFICATION_START", true);

        // The item ID is the request code, so each ID gets its own PendingIntent, and
        // FLAG_CANCEL_CURRENT replaces an earlier one for the same ID with this intent.
        PendingIntent intent = PendingIntent.getActivity(context, itemDescriptor.getId(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A value of -1 leaves only lights, because buildAndPost adds defaults only when they are
        // positive; flagged items pass DEFAULT_SOUND and also play a sound.
        int defaultValues = -1;
        if (itemDescriptor.isFlagged()) {
            defaultValues = Notification.DEFAULT_SOUND;
        }
        buildAndPost(notificationManager, context, intent, itemDescriptor.getLabel(), itemDescriptor.getJoinedName(), itemDescriptor.getId(), defaultValues);
    }

    public static void showNotificationFromData(ExtendedRecord o_record, NotificationManager notificationManager, byte[][] bArr, Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.putExtra("SYNEVEL_ID", o_record.getMuid());
        launchIntent.putExtra("NOTIFICATION_START", true);

        PendingIntent intent = PendingIntent.getActivity(context, o_record.getMuid(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The record's data is decoded with a deflate codec before the cipher and descriptor are
        // built from the record; this path always asks for sound.
        o_record.decodeData(new DeflateCompressionCodec(), false);
        Cipher uAMSCipher = ManagerFactory.createCipher(o_record, null, bArr);
        ItemDescriptor itemDescriptor = new ItemDescriptor(o_record, uAMSCipher);
        buildAndPost(notificationManager, context, intent, itemDescriptor.getLabel(), itemDescriptor.getJoinedName(), itemDescriptor.getId(), Notification.DEFAULT_SOUND);
    }

    public static void buildAndPost(NotificationManager notificationManager, Context context, PendingIntent intent, String title, String content, int notificationID, int defaults) {
        // The ticker falls back to the content text when the title is blank.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PushChannelId")
                .setTicker(!StringUtil.isBlank(title) ? title : content)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(content));

        // the large icon is only set below Android O
        builder.setLargeIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon) : null);

        builder.setSmallIcon(R.drawable.i99)
                .setContentIntent(intent)
                .setDeleteIntent(createDismissIntent(context, notificationID))
                .setContentTitle(title)
                .setContentText(content).setGroup("PushChannelGroupId");
        Notification build = builder.build();
        // Example: defaults 1 (DEFAULT_SOUND) gives 1 | DEFAULT_LIGHTS (4) = 5, while defaults -1
        // gives just 4.
        if (defaults > 0) {
            build.defaults |= defaults;
        }
        build.defaults |= Notification.DEFAULT_LIGHTS;
        // Posting again with the same ID updates the notification already shown rather than adding
        // a second one.
        notificationManager.notify(notificationID, build);
    }

    public static void cancelAll(NotificationManager notificationManager) {
        notificationManager.cancelAll();
    }

    private static PendingIntent createDismissIntent(Context context, int i) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("notificationID", i);
        // The request code is the notification ID, so each notification gets its own dismiss
        // broadcast that carries the ID that was cleared.
        return PendingIntent.getBroadcast(context.getApplicationContext(), i, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public static void cancelNotification(NotificationManager notificationManager, int i) {
        notificationManager.cancel(i);
    }

    public void createChannel(Context context, TextCodec textCodec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name comes from the codec; its ID must match the PushChannelId
            // that buildAndPost uses.
            String replaceAll = textCodec.strip("notification-channel-push-messages");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Importance is HIGH, with lights, badge and vibration; Android keeps an existing
            // channel's importance, so later calls with other values do not change it.
            NotificationChannel notificationChannel = new NotificationChannel("PushChannelId", replaceAll, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }
}
