/*
 * Turns a tap on a text span into an accessibility action on a host. The span remembers which
 * original clickable span it stands for and which virtual view node owns it, and onClick hands
 * both to the host.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {

    private final int mVirtualDescendantId;
    private final int mOriginalClickableSpanId;
    private final AccessibilityActionHost mActionHost;


    public AccessibilityClickableSpan(int originalClickableSpanId, AccessibilityActionHost host, int virtualDescendantId) {
        this.mOriginalClickableSpanId = originalClickableSpanId;
        this.mActionHost = host;
        this.mVirtualDescendantId = virtualDescendantId;
    }

    @Override
    public void onClick(View view) {
        Bundle arguments = new Bundle();
        // The original span id travels in the arguments under a fixed key so the host can tell
        // which span to click, while the virtual descendant id picks the node.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.mOriginalClickableSpanId);
        this.mActionHost.performAction(this.mVirtualDescendantId, arguments);
    }
}
