/*
 * Asks the touched view's parent not to intercept the gesture; returning false leaves the event
 * for the view itself.
 */
package app.download;

import android.view.MotionEvent;
import android.view.View;

public final class DisallowInterceptTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
