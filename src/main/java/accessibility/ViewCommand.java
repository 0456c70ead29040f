/*
 * Contract with one call that dismisses a child view, reporting a boolean.
 */
package accessibility;

import android.view.View;

public interface ViewCommand {

    boolean dismissView(View child);
}
