/*
 * Forwards a click on a span of text to an accessibility node: the span's id goes into a Bundle,
 * and the stored action is performed on the host node.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityClickSpan extends ClickableSpan {
    public final int action;
    public final AccessibilityNodeInfoCompat host;
    public final int spanId;

    public AccessibilityClickSpan(int spanId, AccessibilityNodeInfoCompat host, int action) {
        this.spanId = spanId;
        this.host = host;
        this.action = action;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        // The receiving node reads the span id under this key to tell which clickable span was
        // activated.
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.host.unwrap().performAction(this.action, bundle);
    }
}
