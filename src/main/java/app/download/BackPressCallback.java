package app.download;

import android.content.Intent;

import androidx.fragment.app.BackPressedCallback;

import com.lornelor.DA;
import com.lornelor.WA;

import runtime.Intrinsics;

/**
 * Handles back presses on the downloads screen: exit the whole task, return to the browser, or
 * just close.
 */
public final class BackPressCallback implements functions.ValueAction {
    public final boolean exitAll;
    public final DA activity;
    public final boolean openBrowser;

    public BackPressCallback(boolean exitAll, DA activity, boolean openBrowser) {
        this.exitAll = exitAll;
        this.activity = activity;
        this.openBrowser = openBrowser;
    }

    @Override // functions.ValueAction
    public final Object invoke(Object obj) {
        BackPressedCallback backPressedCallback = (BackPressedCallback) obj;
        Intrinsics.checkNotNullParameter(backPressedCallback, "$this$addCallback");
        // exitAll takes precedence over openBrowser.
        if (this.exitAll) {
            this.activity.finishAffinity();
        } else if (this.openBrowser) {
            DA activity = this.activity;
            // Reopens the browser at the last saved page; a blank or absent URL opens it without
            // the extra.
            String string = activity.getSharedPreferences("browser", 0).getString("lastWebViewUrl", null);
            Intent intent = new Intent(activity, (Class<?>) WA.class);
            intent.setFlags(537001984);
            if (string != null && !text.StringUtils.isBlank(string)) {
                intent.putExtra("url", string);
            }
            activity.startActivity(intent);
            // This screen is finished after the browser starts so back does not return here.
            activity.finish();
        } else {
            this.activity.finish();
        }
        return core.Unit.INSTANCE;
    }
}
