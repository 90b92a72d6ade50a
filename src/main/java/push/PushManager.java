/*
 * Stores the push listener settings in shared preferences and schedules the repeating alarm that
 * restarts the listener. The settings are the secret, host address, user, install and device ids,
 * the on/off switch and up to three password hashes. Every accessor goes through getPreferences,
 * which switches to the encrypted store only once its "succeeded" flag is true. Until
 * migrateToEncryptedPreferences has succeeded, all reads and writes use the plain store. startPush
 * starts the service and replaces any alarm with one that first fires 30 seconds later and then
 * repeats roughly every three minutes.
 */
package push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Base64;

import app.secure.prefs.EncryptedPrefs;
import app.util.DataUtils;
import app.util.StringUtil;

import com.zenlaro.client.android.push.PushListenerService;
import com.zenlaro.client.android.push.PushListenerStartServiceReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushManager {

	/**
	 * Highest password-hash slot, giving slots 0 to 2; getPasswordHashKey must recognise the same
	 * indices.
	 */
	private static final int MAX_KEY_INDEX = 2;

	private static final String PASSWORD_HASH_KEY_PREFIX = "encPwH";

	private static final String PREFERENCE_NAME = "pushPreferences";

	private static final String ENCRYPTED_PREFERENCE_NAME = "pushPreferencesEnc";

	private final Context context;

	public PushManager(Context context) {
		this.context = context;
	}

	/**
	 * Starts the listener service and its repeating alarm when push is switched on.
	 */
	public void startPush() {
		if (isListenerActive(context)) {
			startPushService(context);
			// Cancelling first leaves a single alarm whose first firing is counted from now.
			cancelAlarm(context);
			scheduleRepeatingAlarm(context, 30, false);
		}
	}

	/**
	 * Builds the PendingIntent without the boot extra. Intent matching ignores extras, so this
	 * also cancels an alarm scheduled with fromBoot set.
	 */
	public static void cancelAlarm(Context context) {

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getReceiverPendingIntent(context, false);

		alarmManager.cancel(pendingIntent);
	}

	public static void clearPasswordHashes(Context context) throws Exception {

		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();

		editor.remove(getPasswordHashKey(0));
		editor.remove(getPasswordHashKey(1));
		editor.remove(getPasswordHashKey(2));

		// commit writes synchronously, so the slots are gone when this returns.
		editor.commit();
	}

	public static byte[][] getPasswordHashes(Context context) throws Exception {

		SharedPreferences prefs = getPreferences(context);

		// One entry per slot, never null: an unset or blank slot gives a zero-length array, and
		// others are decoded from Base64 with DEFAULT flags.
		byte[][] result = new byte[MAX_KEY_INDEX + 1][];

		for (int index = 0; index <= MAX_KEY_INDEX; index++) {
			String key = getPasswordHashKey(index);
			String base64UrlSafe = prefs.getString(key, null);

			if (StringUtil.isBlank(base64UrlSafe)) {
				result[index] = new byte[0];
			} else {
				result[index] = Base64.decode(base64UrlSafe, Base64.DEFAULT);
			}
		}

		return result;
	}

	public static int getDeviceId(Context context) {

		SharedPreferences prefs = getPreferences(context);
		int result = prefs.getInt("deviceId", 0);

		return result;
	}

	public static int getInstallId(Context context) {

		SharedPreferences prefs = getPreferences(context);
		int result = prefs.getInt("installId", 0);

		return result;
	}

	private static PendingIntent getReceiverPendingIntent(Context context, boolean fromBoot) {

		Intent receiverIntent = new Intent(context, PushListenerStartServiceReceiver.class);

		if (fromBoot) {
			receiverIntent.putExtra("BOOT_COMPLETED_FLAG", true);
		}

		// The request code and target are fixed, so every call refers to the same broadcast
		// PendingIntent.
		return PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	public static String getPushHostAddress(Context context) {

		SharedPreferences prefs = getPreferences(context);
		String result = prefs.getString("pushHostAddress", null);

		return result;
	}

	private static Intent getServiceIntent(Context context) {

		return new Intent(context, PushListenerService.class);
	}

	public static long getSecret(Context context) {

		SharedPreferences prefs = getPreferences(context);
		long result = prefs.getLong("secret", 0);

		return result;
	}

	/**
	 * Reads the migration flag from the encrypted store on every call, so a successful migration
	 * takes effect for the next lookup.
	 */
	public static SharedPreferences getPreferences(Context context) {

		SharedPreferences prefs;

		if (isEncryptedPreferencesReady(context)) {

			prefs = EncryptedPrefs.getEncryptedPreferences(context, ENCRYPTED_PREFERENCE_NAME,
					Context.MODE_PRIVATE);

		} else {

			prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		}

		return prefs;
	}

	public static long getUserId(Context context) {

		SharedPreferences prefs = getPreferences(context);
		long result = prefs.getLong("userId", 0);

		return result;
	}

	public static boolean migrateToEncryptedPreferences(Context context) {

		// On older releases it returns without setting the flag, so the plain store stays in use.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;

		try {

			SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = preferences.edit();
			Editor encPrefEditor = EncryptedPrefs.getEncryptedPreferences(context,
					ENCRYPTED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

			Map<String, ?> availablePreferences = preferences.getAll();
			List<String> handledKeys = new ArrayList<>();

			for (Map.Entry<String, ?> currentEntry : availablePreferences.entrySet()) {
				String key = currentEntry.getKey();
				Object value = currentEntry.getValue();

				if (value instanceof Boolean) {
					encPrefEditor.putBoolean(key, (Boolean) value);
				} else if (value instanceof String) {
					encPrefEditor.putString(key, (String) value);
				} else if (value instanceof Integer) {
					encPrefEditor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					encPrefEditor.putLong(key, (Long) value);
				} else if (value instanceof Float) {
					encPrefEditor.putFloat(key, (Float) value);
				} else if (value instanceof Set) {
					encPrefEditor.putStringSet(key, (Set) value);
				}

				// Every key is queued for removal from the plain store, whatever its value type.
				handledKeys.add(key);
			}

			// remove all keys from unencd. preferences
			for (String currentKey : handledKeys) {
				prefEditor.remove(currentKey);
			}

			// Both editors use apply, so the copies and removals are written asynchronously,
			// encrypted writes queued first.
			encPrefEditor.apply();
			prefEditor.apply();
		} catch (Exception e) {
			// error! set result in preferences failed
			setMigrationResult(context, false);

			return false;
		}

		// migration successful!
		setMigrationResult(context, true);

		return true;
	}

	/**
	 * Starts counterInSeconds from now and repeats about every 3 minutes. Example: 30 gives a
	 * first alarm half a minute out. The inexact repeating alarm lets the system shift each
	 * firing.
	 */
	public static void scheduleRepeatingAlarm(Context context, int counterInSeconds, boolean fromBoot) {

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = getReceiverPendingIntent(context, fromBoot);

		Calendar rightNow = Calendar.getInstance();

		rightNow.add(Calendar.SECOND, counterInSeconds);

		int delayMillis = 1000 * 60 * 3;
		// RTC counts wall-clock time and does not wake a sleeping device.
		int timeReferenceType = AlarmManager.RTC;
		long firstAlarmAtMillis = rightNow.getTimeInMillis();

		alarmManager.setInexactRepeating(timeReferenceType, firstAlarmAtMillis, delayMillis,
				alarmIntent);
	}

	public static void storePasswordHash(Context context, int index, byte[] result)
			throws Exception {

		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();

		String key = getPasswordHashKey(index);

		// An index outside 0 to 2 yields no key, so nothing changes, but commit still runs. An
		// array that DataUtils.isEmptyBytes reports empty removes the slot instead of storing it.
		if (key != null) {

			if (DataUtils.isEmptyBytes(result)) {

				editor.remove(key);
			} else {

				String base64UrlSafe = Base64.encodeToString(result, Base64.DEFAULT);

				editor.putString(key, base64UrlSafe);
			}
		}

		editor.commit();
	}

	/**
	 * Written to the encrypted store, which is where isEncryptedPreferencesReady looks for it.
	 */
	private static void setMigrationResult(Context context, boolean result) {

		Editor encPrefEditor = EncryptedPrefs.getEncryptedPreferences(context,
				ENCRYPTED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

		encPrefEditor.putBoolean("succeeded", result);
		encPrefEditor.apply();
	}

	public static void setPushServiceData(Context context, long secret, String pushHostAddress,
			long userId, int installId, int deviceId) {

		new StringBuilder().append("setPushServiceData() secret=").append(secret).append(" userId=")
				.append(userId).append(" installId=").append(installId).append(" deviceId=").append(deviceId);

		// All five values go into one synchronous commit into whichever store getPreferences
		// picks.
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();

		prefsEditor.putLong("secret", secret);
		prefsEditor.putString("pushHostAddress", pushHostAddress);
		prefsEditor.putLong("userId", userId);
		prefsEditor.putInt("deviceId", deviceId);
		prefsEditor.putInt("installId", installId);
		prefsEditor.commit();
	}

	public static void setUsePush(Context context, boolean enabled) {

		new StringBuilder().append("setUsePush to ").append(enabled);

		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();

		// Read back by isListenerActive, which gates startPush.
		editor.putBoolean("listenerActive", enabled);
		editor.commit();
	}

	private static boolean isEncryptedPreferencesReady(Context context) {

		SharedPreferences encryptedPreferences = EncryptedPrefs.getEncryptedPreferences(context,
				ENCRYPTED_PREFERENCE_NAME, Context.MODE_PRIVATE);

		// Defaults to false, so an unmigrated install keeps using the plain store.
		return encryptedPreferences.getBoolean("succeeded", false);
	}

	public static void startPushService(Context context) {

		context.startService(getServiceIntent(context));
	}

	public static void stopPushService(Context context) {

		context.stopService(getServiceIntent(context));
	}

	public static boolean isListenerActive(Context context) {

		SharedPreferences prefs = getPreferences(context);

		return prefs.getBoolean("listenerActive", false);
	}

	private static String getPasswordHashKey(int index) {

		// Fixed keys for slots 0 to 2; any other index returns null, which storePasswordHash
		// treats as a request to change nothing.
		switch (index) {
			case 0:
				return (PASSWORD_HASH_KEY_PREFIX + "0");
			case 1:
				return (PASSWORD_HASH_KEY_PREFIX + "1");
			case 2:
				return (PASSWORD_HASH_KEY_PREFIX + "2");
			default:
				return null;
		}
	}

}
