/*
 * Single-method callback handed a camera2 CaptureRequest.Builder to modify.
 */
package scanner;

import android.hardware.camera2.CaptureRequest;

public interface RequestBuilderCallback {
    void apply(CaptureRequest.Builder builder);
}
