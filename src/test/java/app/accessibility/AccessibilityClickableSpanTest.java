/*
 * Checks that clicking an AccessibilityClickableSpan calls its host's performAction. The host
 * receives the last constructor argument as the virtual id and the first one as the span id extra.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AccessibilityClickableSpanTest {
    @Test
    public void clickPerformsTheHostActionWithTheSpanId() {
        final int[] performed = new int[2];
        AccessibilityActionHost host = new AccessibilityActionHost() {
            @Override
            public boolean performAction(int virtualDescendantId, Bundle arguments) {
                performed[0] = virtualDescendantId;
                performed[1] = arguments.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID");
                return true;
            }
        };
        // Constructor order is span id 42, then the host, then virtual id 7; the asserts show
        // where each value lands.
        new AccessibilityClickableSpan(42, host, 7).onClick(null);
        assertEquals(7, performed[0]);
        assertEquals(42, performed[1]);
    }
}
