/*
 * Single-method callback receiving a DateValue paired with a long value.
 */
package callbacks;

import app.date.DateValue;

public interface ProgressListener {
	void onProgress(DateValue dateValue, long value);
}
