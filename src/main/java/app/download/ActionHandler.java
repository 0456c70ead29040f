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

/**
 * Variants 0 and any value above 9 return the original URL or, failing that, the resolved server
 * URL; the others are dialog button actions.
 */
public final class ActionHandler implements Function0<Object>, BaseUrlProvider {
    public final int variant;
    public final WA activity;

    public ActionHandler(WA activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int i = this.variant;
        Unit kVar = Unit.INSTANCE;
        WA hlsBrowserActivity = this.activity;
        switch (i) {
            case 0: {
                String str = hlsBrowserActivity.originalUrl;
                return str == null ? hlsBrowserActivity.resolvedServerUrl : str;
            }
            case 1:
                hlsBrowserActivity.dialogShowing = false;
                hlsBrowserActivity.finishAffinity();
                return kVar;
            case 2:
                hlsBrowserActivity.dialogShowing = false;
                return kVar;
            case 3:
                hlsBrowserActivity.dialogShowing = false;
                if (hlsBrowserActivity.isNetworkAvailable()) {
                    View view = hlsBrowserActivity.webView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    view.setVisibility(0);
                    WebView webView = hlsBrowserActivity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // The reload target is the WebView's URL, then the resolved server URL, then
                    // the base URL; a null or blank result loads nothing.
                    String url = webView.getUrl();
                    if (url == null) {
                        url = hlsBrowserActivity.resolvedServerUrl;
                        if (url == null) {
                            url = hlsBrowserActivity.baseUrl;
                        }
                    }
                    if (url != null && !StringsKt.isBlank(url)) {
                        WebView webView2 = hlsBrowserActivity.webView;
                        if (webView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        webView2.loadUrl(url);
                    }
                } else {
                    hlsBrowserActivity.showNoInternetDialog();
                }
                return kVar;
            case 4: {
                hlsBrowserActivity.dialogShowing = false;
                Intent intent = new Intent(hlsBrowserActivity, DA.class);
                // Tells the opened activity it was reached through the offline path.
                intent.putExtra("opened_offline", true);
                hlsBrowserActivity.startActivity(intent);
                return kVar;
            }
            case 5: {
                View view2 = hlsBrowserActivity.webView;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                view2.setVisibility(0);
                hlsBrowserActivity.dialogShowing = false;
                WebView webView3 = hlsBrowserActivity.webView;
                if (webView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView3.reload();
                return kVar;
            }
            case 6:
                hlsBrowserActivity.dialogShowing = false;
                hlsBrowserActivity.finishAffinity();
                return kVar;
            case 7:
                hlsBrowserActivity.dialogShowing = false;
                if (hlsBrowserActivity.isNetworkAvailable()) {
                    hlsBrowserActivity.fetchRemoteConfig();
                } else {
                    hlsBrowserActivity.showNoInternetDialog();
                }
                return kVar;
            case 8: {
                int i2 = WA.DEFAULT_FLAGS;
                hlsBrowserActivity.finishAffinity();
                return kVar;
            }
            case 9: {
                NativePlayResolver nativePlayResolver = hlsBrowserActivity.playbackHelper;
                if (nativePlayResolver == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playbackHelper");
                    throw null;
                }
                // The resolving flag is cleared before the fetch is cancelled.
                nativePlayResolver.resolving.set(false);
                nativePlayResolver.cancelFetch("resolver-cancel");
                Log.d("NATIVE_PLAY", "RESOLVER SESSION CANCEL");
                Toast.makeText(hlsBrowserActivity, "Unable to prepare stream. Please try again.", 0).show();
                return kVar;
            }
            default: {
                String str2 = hlsBrowserActivity.originalUrl;
                return str2 == null ? hlsBrowserActivity.resolvedServerUrl : str2;
            }
        }
    }
}
