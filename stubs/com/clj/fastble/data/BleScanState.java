/* Stand-in for the FastBle library (not served), over android.bluetooth: only the members this app calls, written from its callers. */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE, STATE_SCANNING
}
