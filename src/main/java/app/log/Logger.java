/*
 * Static wrappers over android.util.Log that write error, info and warn messages under one shared
 * tag, dropping a message when logging is disabled or it is null.
 */
package app.log;

import android.util.Log;

public final class Logger {
	private static String logTag = "FastBle";//全局的tag
	public static boolean enabled = true;//是否打印log

	/**
	 * 打印Error级log
	 */
	public static void logError(String msg) {
		if (enabled && msg != null) {
			Log.e(logTag, msg);
		}
	}

	/**
	 * 打印Info级log
	 */
	public static void logInfo(String msg) {
		if (enabled && msg != null) {
			Log.i(logTag, msg);
		}
	}

	/**
	 * 打印warn级log
	 */
	public static void logWarn(String msg) {
		if (enabled && msg != null) {
			Log.w(logTag, msg);
		}
	}

}
