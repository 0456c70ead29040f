/*
 * When touch exploration is toggled, a non-editable field (input type TYPE_NULL) has its container
 * hidden from accessibility while exploration is on, and exposed again when it is off.
 */
package app.ui.input;

import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {


    public final DropdownEndIconDelegate dropdown;

    public TouchExplorationListener(DropdownEndIconDelegate dropdown) {
        this.dropdown = dropdown;
    }


    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        final DropdownEndIconDelegate item = this.dropdown;

        // A missing field or any editable input type leaves the container's accessibility setting
        // untouched.
        if (item.inputView == null || item.inputView.getInputType() != InputType.TYPE_NULL) return;
        item.container.setImportantForAccessibility(enabled ?
                View.IMPORTANT_FOR_ACCESSIBILITY_NO :
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
}
