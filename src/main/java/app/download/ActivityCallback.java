package app.download;

import android.webkit.WebView;

import com.lornelor.WA;
import androidx.activity.OnBackPressedCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Variant 0 starts a stream takeover for a session path, 1 handles Back, any other value reacts to
 * a link check result.
 */
public final class ActivityCallback implements Function1<Object, Object>, SessionSink {
    public final int variant;
    public final WA activity;

    public ActivityCallback(WA activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.variant;
        WA activity = this.activity;
        Unit kVar = Unit.INSTANCE;
        switch (i) {
            case 0: {
                String streamPath = (String) obj;
                int i2 = WA.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(streamPath, "sessionPath");
                activity.runOnUiThread(new StreamTakeoverRunnable(activity, streamPath, 0));
                return kVar;
            }
            case 1: {
                OnBackPressedCallback callback = (OnBackPressedCallback) obj;
                int i3 = WA.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(callback, "$this$addCallback");
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                } else if (webView.canGoBack()) {
                    WebView webView2 = activity.webView;
                    if (webView2 != null) {
                        webView2.goBack();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                } else if (!activity.dialogShowing) {
                    activity.dialogShowing = true;
                    activity.showConfirmDialog("Exit App", "Are you sure you want to exit the app?", "Exit", "Cancel", new ActionHandler(activity, 1), new ActionHandler(activity, 2));
                }
                return kVar;
            }
            default:
                // False means no connection; true shows the invalid link dialog.
                if (!(Boolean) obj) {
                    int i4 = WA.DEFAULT_FLAGS;
                    activity.showNoInternetDialog();
                } else {
                    int i5 = WA.DEFAULT_FLAGS;
                    activity.showInvalidLinkDialog();
                }
                return kVar;
        }
    }
}
