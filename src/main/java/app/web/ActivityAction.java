package app.web;

import com.lornelor.WA;

import app.download.ActivityCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands the result of a main-page link check to the activity on its UI thread, where
 * ActivityCallback of the same kind shows the no-connection (false) or invalid-link (true) dialog.
 */
public final class ActivityAction implements Function1<Boolean, Unit> {
    public final WA activity;
    public final int kind;

    public ActivityAction(WA activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Boolean linkBroken) {
        // invoke can be called from a background thread, so the dialog work is posted to the UI
        // thread. A null linkBroken is passed on as it is.
        activity.runOnUiThread(() -> new ActivityCallback(activity, kind).invoke(linkBroken));
        return Unit.INSTANCE;
    }
}
