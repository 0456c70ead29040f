/*
 * Reacts on the WA activity to a single argument whose type depends on variant: a session path
 * string for 0, the OnBackPressedCallback for 1, and a Boolean for any other value. Variant 0
 * hands the path to a StreamTakeoverRunnable on the UI thread. Variant 1 implements back
 * navigation. Every other variant chooses between the no-internet and the invalid-link dialog.
 */
package app.download;

import android.webkit.WebView;

import com.lornelor.WA;
import androidx.activity.OnBackPressedCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityCallback implements Function1<Object, Object>, SessionSink {
    public final int variant;
    public final WA activity;

    public ActivityCallback(WA activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object argument) {
        int variant = this.variant;
        WA activity = this.activity;
        Unit unit = Unit.INSTANCE;
        switch (variant) {
            case 0: {
                // A wrong argument type for the variant fails here with ClassCastException.
                String sessionPath = (String) argument;
                Intrinsics.checkNotNullParameter(sessionPath, "sessionPath");
                // Posting through runOnUiThread lets this callback be invoked from a background
                // thread.
                activity.runOnUiThread(new StreamTakeoverRunnable(activity, sessionPath, 0));
                return unit;
            }
            case 1: {
                OnBackPressedCallback callback = (OnBackPressedCallback) argument;
                Intrinsics.checkNotNullParameter(callback, "$this$addCallback");
                // On back press, the web view steps back in its history when it can; otherwise the
                // exit confirmation opens, with ActionHandler variant 1 exiting and variant 2
                // cancelling.
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                } else if (webView.canGoBack()) {
                    WebView webViewToGoBack = activity.webView;
                    if (webViewToGoBack != null) {
                        webViewToGoBack.goBack();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                } else if (!activity.dialogShowing) {
                    activity.dialogShowing = true;
                    activity.showConfirmDialog("Exit App", "Are you sure you want to exit the app?", "Exit", "Cancel", new ActionHandler(activity, 1), new ActionHandler(activity, 2));
                }
                return unit;
            }
            default:
                // false shows the no-internet dialog, true the invalid-link dialog; a null Boolean
                // throws on unboxing.
                if (!(Boolean) argument) {
                    activity.showNoInternetDialog();
                } else {
                    activity.showInvalidLinkDialog();
                }
                return unit;
        }
    }
}
