/*
 * Exposes beginWatch to page script through a JavaScript interface; it returns true when the app
 * takes over natively and false to let the page continue. It tries three paths in order. If the
 * resolver accepts a pending fetch, only a URL hint is stored. Otherwise a /movie/ or /series/ URL
 * starts a stream takeover on the UI thread. Failing both, a ResolverSessionStarter is posted and
 * the call waits briefly. JavaScript interface calls arrive off the UI thread, which is why UI
 * work is posted and the wait does not block the UI.
 */
package app.download;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lornelor.WA;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

public final class WatchBridge {
    public final WA activity;

    public WatchBridge(WA activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final boolean beginWatch(String url, String historyState, String navigationType) {
        String detailUrl = null;
        NativePlayResolver playbackHelper = this.activity.playbackHelper;
        // Here a blank URL or a watch-page URL falls back to currentPageUrl as the hint.
        if (playbackHelper != null && playbackHelper.startPendingFetch()) {
            WA activity = this.activity;
            String hint = url;
            if (hint != null) {
                if (StringsKt.isBlank(hint) || activity.isWatchPage(hint)) {
                    hint = null;
                }
                if (hint == null) {
                    hint = this.activity.currentPageUrl;
                }
            } else {
                hint = this.activity.currentPageUrl;
            }
            activity.pendingStreamUrl = hint;
            Log.d(
                    "NATIVE_PLAY",
                    "FRONTEND HINT handled at SPA /watch return=" + this.activity.pendingStreamUrl);
            return true;
        }
        if (url != null) {
            String trimmed = StringsKt.trim(url).toString();
            if (trimmed != null) {
                String path;
                try {
                    path = Uri.parse(trimmed).getPath();
                    if (path == null) {
                        path = "";
                    }
                } catch (Throwable th) {
                    // A parse failure gives an empty path, so nothing matches below.
                    path = "";
                }
                // Only movie and series detail pages are taken over natively
                if (StringsKt.startsWith(path, "/movie/", false) || StringsKt.startsWith(path, "/series/", false)) {
                    detailUrl = trimmed;
                }
            }
        }
        if (detailUrl != null && !StringsKt.isBlank(detailUrl)) {
            WA activity = this.activity;
            // Without a playbackHelper, a detail URL falls through to the resolver session below.
            if (activity.playbackHelper != null) {
                activity.pendingStreamUrl = detailUrl;
                this.activity.currentPageUrl = detailUrl;
                Log.d("NATIVE_PLAY", "DETAIL URL handled before SPA /watch url=".concat(
                        detailUrl));
                WA host = this.activity;
                host.runOnUiThread(new StreamTakeoverRunnable(host, detailUrl, 1));
                return true;
            }
        }
        CountDownLatch linkLatch = new CountDownLatch(1);
        WA activity = this.activity;
        activity.runOnUiThread(
                new ResolverSessionStarter(activity, url, navigationType, historyState, linkLatch));
        // Give the UI thread a short moment to pick up the link before returning
        try {
            // ResolverSessionStarter receives linkLatch; the wait ends when the latch is counted
            // down or after 500 ms, and false is returned either way, also when the wait is
            // interrupted.
            linkLatch.await(500L, TimeUnit.MILLISECONDS);
        } catch (Throwable th) {
        }
        return false;
    }
}
