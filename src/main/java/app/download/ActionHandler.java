/*
 * Runs one of ten actions against the WA activity, chosen by variant, so that dialog buttons and
 * other callbacks can be passed around as plain Function0 objects. Variant 0 and any unknown
 * variant return a URL: originalUrl, or resolvedServerUrl when no original is set. Every other
 * variant performs a side effect and returns Unit. Variants 1 through 7 clear dialogShowing, which
 * ActivityCallback checks before opening the exit dialog, so a handler that skipped it would stop
 * back presses from showing that dialog again. Variants 3 and 7 recheck the network and fall back
 * to showNoInternetDialog.
 */
package app.download;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.lornelor.in.DA;
import com.lornelor.WA;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ActionHandler implements Function0<Object>, BaseUrlProvider {
    /**
     * Selects the branch in invoke; any value outside 1..9 behaves like 0.
     */
    public final int variant;
    public final WA activity;

    public ActionHandler(WA activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int variant = this.variant;
        Unit unit = Unit.INSTANCE;
        WA activity = this.activity;
        switch (variant) {
            case 0: {
                String originalUrl = activity.originalUrl;
                return originalUrl == null ? activity.resolvedServerUrl : originalUrl;
            }
            case 1:
                activity.dialogShowing = false;
                // Exit confirmed: finishAffinity closes this activity and the activities below it
                // in the same task.
                activity.finishAffinity();
                return unit;
            case 2:
                // Cancel only clears the flag, so a later back press can show the exit dialog
                // again.
                activity.dialogShowing = false;
                return unit;
            case 3:
                activity.dialogShowing = false;
                // Retry: with network back, the hidden web view is shown and loaded from its
                // current URL, else resolvedServerUrl, else baseUrl; a null or blank result loads
                // nothing.
                if (activity.isNetworkAvailable()) {
                    View webViewToShow = activity.webView;
                    if (webViewToShow == null) {
                        // The Kotlin helper always throws, so throw null never runs; webView must
                        // be initialized before any variant that touches it is invoked.
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webViewToShow.setVisibility(View.VISIBLE);
                    WebView webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    String url = webView.getUrl();
                    if (url == null) {
                        url = activity.resolvedServerUrl;
                        if (url == null) {
                            url = activity.baseUrl;
                        }
                    }
                    if (url != null && !StringsKt.isBlank(url)) {
                        WebView webViewToLoad = activity.webView;
                        if (webViewToLoad == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        webViewToLoad.loadUrl(url);
                    }
                } else {
                    activity.showNoInternetDialog();
                }
                return unit;
            case 4: {
                activity.dialogShowing = false;
                // Starts DA with opened_offline set to true; this activity is not finished.
                Intent intent = new Intent(activity, DA.class);
                intent.putExtra("opened_offline", true);
                activity.startActivity(intent);
                return unit;
            }
            case 5: {
                View webViewToShow = activity.webView;
                if (webViewToShow == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webViewToShow.setVisibility(View.VISIBLE);
                activity.dialogShowing = false;
                WebView webViewToReload = activity.webView;
                if (webViewToReload == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // reload repeats the page already in the web view, where variant 3 picks a URL
                // itself.
                webViewToReload.reload();
                return unit;
            }
            case 6:
                activity.dialogShowing = false;
                activity.finishAffinity();
                return unit;
            case 7:
                activity.dialogShowing = false;
                if (activity.isNetworkAvailable()) {
                    // Unlike variant 3, a restored connection triggers fetchRemoteConfig instead
                    // of reloading the page.
                    activity.fetchRemoteConfig();
                } else {
                    activity.showNoInternetDialog();
                }
                return unit;
            case 8: {
                // Closes the task without clearing dialogShowing, unlike variants 1 and 6.
                activity.finishAffinity();
                return unit;
            }
            case 9: {
                NativePlayResolver nativePlayResolver = activity.playbackHelper;
                if (nativePlayResolver == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playbackHelper");
                    throw null;
                }
                // Marks the resolver as no longer resolving and cancels its pending fetch with the
                // reason resolver-cancel, then logs and shows a short toast; playbackHelper must
                // be initialized.
                nativePlayResolver.resolving.set(false);
                nativePlayResolver.cancelFetch("resolver-cancel");
                Log.d("NATIVE_PLAY", "RESOLVER SESSION CANCEL");
                Toast.makeText(activity, "Unable to prepare stream. Please try again.", Toast.LENGTH_SHORT).show();
                return unit;
            }
            default: {
                // Same result as variant 0.
                String originalUrl = activity.originalUrl;
                return originalUrl == null ? activity.resolvedServerUrl : originalUrl;
            }
        }
    }
}
