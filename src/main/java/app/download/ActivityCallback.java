package app.download;

import android.webkit.WebView;

import com.lornelor.WA;

/**
 * Variant 0 starts a stream takeover for a session path, 1 handles Back, any other value reacts to
 * a link check result.
 */
public final class ActivityCallback implements e9.l_2 {
    public final int variant;
    public final WA activity;

    public ActivityCallback(WA activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object a(Object obj) {
        int i = this.variant;
        WA activity = this.activity;
        r8.k_2 kVar = r8.k_2.a;
        switch (i) {
            case 0: {
                String streamPath = (String) obj;
                int i2 = WA.DEFAULT_FLAGS;
                f9.h.e(streamPath, "sessionPath");
                activity.runOnUiThread(new StreamTakeoverRunnable(activity, streamPath, 0));
                return kVar;
            }
            case 1: {
                androidx.fragment.app.c0_2 callback = (androidx.fragment.app.c0_2) obj;
                int i3 = WA.DEFAULT_FLAGS;
                f9.h.e(callback, "$this$addCallback");
                WebView webView = activity.webView;
                if (webView == null) {
                    f9.h.h("webView");
                    throw null;
                } else if (webView.canGoBack()) {
                    WebView webView2 = activity.webView;
                    if (webView2 != null) {
                        webView2.goBack();
                    } else {
                        f9.h.h("webView");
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
