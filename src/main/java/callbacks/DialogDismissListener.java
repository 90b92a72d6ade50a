/*
 * Single-method callback that passes an Android DialogInterface to its implementer on dismissal.
 */
package callbacks;

import android.content.DialogInterface;

public interface DialogDismissListener {
	void onDismiss(DialogInterface dialogInterface);
}
