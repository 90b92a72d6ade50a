/*
 * Records a crash report for an uncaught exception and then passes the exception on to the handler
 * that was the default when this object was built. uncaughtException builds the text report and
 * writes it to the app-private file crash_stack.trace. It then hands the report to the host
 * activity's error log as a ProtocolException, deletes the file, and last calls the saved handler.
 */
package app.ui5;

import android.app.Activity;
import android.util.Log;

import app.core2.ZenlaroClientProxy;
import app.error.ProtocolException;
import app.events3.ErrorLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private Activity activity = null;
	private Thread.UncaughtExceptionHandler defaultHandler = null;

	public CrashReporter(Activity _activity) {
		super();
		activity = _activity;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private String buildTrace(Throwable ex) {
		StackTraceElement[] arr = ex.getStackTrace();
		StringBuilder report = new StringBuilder(ex.toString() + "\n\n");
		report.append("--------- Stack trace ---------\n\n");
		for (int i = 0; i < arr.length; i++) {
			report.append("    ").append(arr[i].toString()).append("\n");
		}
		report.append("-------------------------------\n\n");
		report.append("--------- Cause ---------\n\n");
		// Only the direct cause is listed; a cause's own cause is left out of the report.
		Throwable cause = ex.getCause();
		if (cause != null) {
			report.append(cause.toString()).append("\n\n");
			arr = cause.getStackTrace();
			for (int i = 0; i < arr.length; i++) {
				report.append("    ").append(arr[i].toString()).append("\n");
			}
		}
		report.append("-------------------------------\n\n");
		return report.toString();
	}

	public static void sendTrace(Activity _activity, String trace) {
		if (!trace.isEmpty()) {
			byte severity = 3;
			ProtocolException prev = new ProtocolException((short) 4, trace, severity);
			ErrorLog l = ZenlaroClientProxy.getInstance().getHostActivity()
			                                      .getErrorLog();
			if (l != null) {
				l.handleException(prev);
			}
		}
		// The file is deleted even when the trace is empty or no error log exists.
		_activity.deleteFile("crash_stack.trace");
	}

	private void saveTrace(String trace) {
		if (!trace.isEmpty()) {
			FileOutputStream os = null;
			try {
				// Mode 0 is Context.MODE_PRIVATE, so the write replaces any earlier file of that
				// name.
				os = activity.openFileOutput("crash_stack.trace", 0);
				os.write(trace.getBytes(Charset.defaultCharset()));
			}
			catch (IOException e) {
				Log.e("appclient", "IOException: " + e);
			}
			finally {
				if (os != null) {
					try {
						os.close();
					}
					catch (IOException e) {
						Log.e("appclient", "trace.close() failed: " + e);
					}
				}
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String trace = buildTrace(ex);
		saveTrace(trace);
		sendTrace(activity, trace);
		// Called last so the default crash handling still runs after the report has been stored
		// and sent.
		defaultHandler.uncaughtException(thread, ex);
	}
}
