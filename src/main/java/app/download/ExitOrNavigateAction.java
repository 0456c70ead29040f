/*
 * No-argument Kotlin callback that first clears the WA instance's updatePending flag. If exitApp
 * is set it calls finishAffinity. Otherwise it drops the stored update URL and config and loads
 * url into the webView.
 */
package app.download;

import android.webkit.WebView;

import com.lornelor.WA;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;


public final class ExitOrNavigateAction implements Function0<Object> {
    public final boolean exitApp;
    public final WA owner;
    public final String url;

    public ExitOrNavigateAction(WA activity, boolean exitApp, String url) {
        this.owner = activity;
        this.exitApp = exitApp;
        this.url = url;
    }

    @Override
    public final Object invoke() {
        WA activity = this.owner;
        activity.updatePending = false;
        if (this.exitApp) {
            activity.finishAffinity();
        } else {
            activity.updateUrl = null;
            activity.pendingUpdateConfig = null;
            WebView webView = activity.webView;
            if (webView != null) {
                webView.loadUrl(this.url);
            } else {
                // A null webView throws UninitializedPropertyAccessException rather than skipping
                // the load, and by then the pending-update fields have already been cleared.
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }
}
