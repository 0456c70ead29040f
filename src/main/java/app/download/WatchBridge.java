package app.download;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lornelor.WA;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

/**
 * Bridge exposed to page script; every method runs on a WebView background thread, so UI work is
 * posted with runOnUiThread.
 */
public final class WatchBridge {
    public final WA activity;

    public WatchBridge(WA activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final boolean beginWatch(String url, String title, String playerJsUrl) {
        String detailUrl = null;
        NativePlayResolver playbackHelper = this.activity.playbackHelper;
        // When the resolver accepts a pending fetch, the frontend URL is only a hint; blank URLs
        // and watch pages fall back to the current page URL.
        if (playbackHelper != null && playbackHelper.startPendingFetch()) {
            WA hlsBrowserActivity = this.activity;
            String hint = url;
            if (hint != null) {
                if (StringsKt.isBlank(hint) || hlsBrowserActivity.isWatchPage(hint)) {
                    hint = null;
                }
                if (hint == null) {
                    hint = this.activity.currentPageUrl;
                }
            } else {
                hint = this.activity.currentPageUrl;
            }
            hlsBrowserActivity.pendingStreamUrl = hint;
            Log.d(
                    "NATIVE_PLAY",
                    "FRONTEND HINT handled at SPA /watch return=" + this.activity.pendingStreamUrl);
            return true;
        }
        if (url != null) {
            String decoded = StringsKt.trim(url).toString();
            if (decoded != null) {
                Object n;
                try {
                    n = Uri.parse(decoded).getPath();
                    if (n == null) {
                        n = "";
                    }
                } catch (Throwable th) {
                    // A parse failure becomes a failure value and is turned into an empty path, so
                    // nothing matches below.
                    n = "";
                }
                String path = (String) n;
                // Only movie and series detail pages are taken over natively
                if (StringsKt.startsWith(path, "/movie/", false) || StringsKt.startsWith(path, "/series/", false)) {
                    detailUrl = decoded;
                }
            }
        }
        // A detail URL is acted on only when a takeover controller exists; otherwise it falls
        // through to the normal link fetch.
        if (detailUrl != null && !StringsKt.isBlank(detailUrl)) {
            WA hlsBrowserActivity2 = this.activity;
            if (hlsBrowserActivity2.playbackHelper != null) {
                hlsBrowserActivity2.pendingStreamUrl = detailUrl;
                this.activity.currentPageUrl = detailUrl;
                Log.d("NATIVE_PLAY", "DETAIL URL handled before SPA /watch url=".concat(
                        detailUrl));
                WA hlsBrowserActivity3 = this.activity;
                hlsBrowserActivity3.runOnUiThread(new StreamTakeoverRunnable(hlsBrowserActivity3, detailUrl, 1));
                return true;
            }
        }
        // The latch lets the fetch signal early; await returns after at most 500 ms whether or not
        // it did, and the result is always false here.
        CountDownLatch synLinkLatch = new CountDownLatch(1);
        WA hlsBrowserActivity4 = this.activity;
        hlsBrowserActivity4.runOnUiThread(
                new LinkFetchRunnable(hlsBrowserActivity4, url, playerJsUrl, title, synLinkLatch));
        // Give the UI thread a short moment to pick up the link before returning
        try {
            synLinkLatch.await(500L, TimeUnit.MILLISECONDS);
        } catch (Throwable th) {
        }
        // Returning false tells the page the native side did not take over.
        return false;
    }
}
