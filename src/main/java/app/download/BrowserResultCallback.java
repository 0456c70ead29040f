/*
 * One activity-result callback class serves three launchers, and kind picks which one. Kind 0
 * takes a Boolean result and shows a toast asking for notifications when it is false. Kind 1 takes
 * a Boolean storage result: it runs the activity's pending action on true, shows a toast on false,
 * and clears the action in both cases. Any other kind handles the return from the native player.
 * It resets the activity's player flags and the bridge, resumes the WebView, and either reloads a
 * non-watch URL or calls afterPlayerClosed.
 */
package app.download;

import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.lornelor.WA;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class BrowserResultCallback implements ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult: 0 and 1 cast the result to Boolean, and any other
     * value casts it to ActivityResult.
     */
    public final int kind;
    public final WA activity;

    public BrowserResultCallback(WA activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0: {
                WA activity = this.activity;
                boolean granted = (Boolean) result;
                if (!granted) {
                    Toast.makeText(activity, "Enable notifications to see download progress", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 1: {
                WA activity = this.activity;
                if ((Boolean) result) {
                    Function0<?> pendingAction = activity.pendingPermissionAction;
                    if (pendingAction != null) {
                        pendingAction.invoke();
                    }
                } else {
                    Toast.makeText(activity, "Storage permission is required to save videos", Toast.LENGTH_LONG).show();
                }
                // Cleared after either outcome, so a later grant can never rerun an action queued
                // for an earlier request.
                activity.pendingPermissionAction = null;
                return;
            }
            default: {
                WA activity = this.activity;
                ActivityResult activityResultData = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(activityResultData, "it");
                activity.playerOpen = false;
                activity.playerActive.set(false);
                // Incrementing the generation lets anything stamped with the old value, such as
                // MediaInfo.playerGeneration, be told apart from requests made after this close.
                activity.playerGeneration.incrementAndGet();
                // The launch gate opened by launchPlayer is released for the next title.
                activity.launchInProgress.set(false);
                activity.playbackStopped = false;
                PlayerBridge playerBridge = activity.playerBridge;
                if (playerBridge != null) {
                    playerBridge.active.set(false);
                    // An all-null MediaInfo stands for no request, and clearing pendingCallback
                    // makes a DirectPlayAction still queued return without acting, because its
                    // pendingCallback check now fails.
                    playerBridge.lastMedia = new MediaInfo(null, null, null, null);
                    playerBridge.pendingCallback = null;
                    playerBridge.sendEvent("player-closed");
                }
                // Back from the native player: bring the page back, leaving any stale watch page.
                WebView webView = activity.webView;
                // The restore logic below, including clearing urlBeforePlayer, runs only when
                // webView is set.
                if (webView != null) {
                    webView.onResume();
                    WebView webView1 = activity.webView;
                    if (webView1 == null) {
                        // Each access rereads the field; throwUninitializedPropertyAccessException
                        // always throws, so throw null is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView1.resumeTimers();
                    WebView webView2 = activity.webView;
                    if (webView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    String url = webView2.getUrl();
                    if (activity.isWatchPage(url == null ? "" : url)) {
                        String restoreUrl = activity.urlBeforePlayer;
                        if (restoreUrl != null) {
                            // Example: a saved URL that is blank, or that is itself a watch page,
                            // is dropped and homeUrl is loaded instead; a non-blank URL that is
                            // not a watch page is loaded as saved.
                            if (TextExtensionsHolder.isBlank(restoreUrl) || activity.isWatchPage(restoreUrl)) {
                                restoreUrl = null;
                            }
                            if (restoreUrl == null) {
                                restoreUrl = activity.homeUrl;
                            }
                        } else {
                            restoreUrl = activity.homeUrl;
                        }
                        Log.e("NATIVE_PLAY", "STALE /watch found after player; restoring " + restoreUrl);
                        WebView webView3 = activity.webView;
                        if (webView3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        // The current load is stopped before loadUrl, so the watch page still
                        // loading does not carry on next to the restored URL.
                        webView3.stopLoading();
                        WebView webView4 = activity.webView;
                        if (webView4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        webView4.loadUrl(restoreUrl);
                    } else {
                        // afterPlayerClosed runs only when the page is not a watch page; the
                        // restore branch reloads instead.
                        activity.afterPlayerClosed();
                    }
                    // Cleared after both branches, so a saved URL serves a single player return.
                    activity.urlBeforePlayer = null;
                }
                return;
            }
        }
    }

    private static final class TextExtensionsHolder {
        /**
         * Kotlin's isBlank is true for empty text and for text made only of whitespace.
         */
        static boolean isBlank(String text) {
            return StringsKt.isBlank(text);
        }
    }
}
