package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A {@link ClickableSpan} for use with accessibility.
 */
public final class AccessibilitySpan extends ClickableSpan {
    private final SpanCallback callback;
    private final int requestId;
    private final int spanId;

    /**
     * Initializes the span with the clickable span Id and the {@link SpanCallback} that will
     * be notified when the span is clicked.
     */
    public AccessibilitySpan(int spanId, SpanCallback callback, int requestId) {
        this.spanId = spanId;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored. The receiver finds the span through the request id and the
        // span id stored under this bundle key.
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        callback.performAction(requestId, arguments);
    }
}
