/*
 * Callback through which the view hosting a virtual descendant carries out an action for it.
 */
package app.accessibility;

import android.os.Bundle;

/**
 * The view host that performs an accessibility action for one of its virtual descendants.
 */
public interface AccessibilityActionHost {
    boolean performAction(int virtualDescendantId, Bundle arguments);
}
