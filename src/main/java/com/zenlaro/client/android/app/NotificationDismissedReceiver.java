/*
 * Handles the dismissal of a notification by marking its database entry as no longer valid and
 * refreshing the launcher badge with the number that remains.
 */
package com.zenlaro.client.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.masterdata.db.DatabaseManager;
import app.masterdata.db.SynevelDatabaseHelper;
import app.masterdata.db.SynevelNotificationAccess;

import screen.ScreenManager;

public class NotificationDismissedReceiver extends BroadcastReceiver {
	public NotificationDismissedReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent must carry an int extra named notificationID; getExtras() returns null when
		// there are none.
		int notificationID = intent.getExtras().getInt("notificationID"); //synevelId

        final SynevelDatabaseHelper dbHelper = new SynevelDatabaseHelper(context);
        final DatabaseManager databaseManager = DatabaseManager.getInstance(dbHelper);
        // The database is acquired from the shared manager and released after the badge update; an
        // exception before release skips it.
        final SQLiteDatabase db = databaseManager.acquire();
        SynevelNotificationAccess.setValidFlag(db, notificationID, false);

        // The count is taken after the flag is cleared, so the badge already excludes this
        // notification.
        int count = SynevelNotificationAccess.countNotifications(db, false, true);
        ScreenManager.updateBadge(context, count);
        databaseManager.release();
	}
}
