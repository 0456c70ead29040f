/*
 * When the dropdown popup is dismissed, marks the delegate pressed, stamps lastTapTime with uptime
 * and closes it. TouchHandler type 0 compares ACTION_UP times against this stamp on the same
 * uptime clock.
 */
package app.ui.input;

import android.os.SystemClock;
import android.widget.AutoCompleteTextView;

public final class DropdownDismissListener implements AutoCompleteTextView.OnDismissListener {


    public final DropdownEndIconDelegate dropdown;

    public DropdownDismissListener(DropdownEndIconDelegate dropdown) {
        this.dropdown = dropdown;
    }


    @Override
    public final void onDismiss() {
        final DropdownEndIconDelegate item = this.dropdown;

        item.pressed = true;
        item.lastTapTime = SystemClock.uptimeMillis();
        item.setOpen(false);
    }
}
