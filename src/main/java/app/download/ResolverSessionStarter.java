package app.download;

import android.util.Log;

import com.lornelor.WA;

import java.util.concurrent.CountDownLatch;

import kotlin.text.StringsKt;

import resolver.HiddenWatchResolver;

/**
 * Runs on the UI thread when the site's script is about to move to /watch (history push or replace)
 * and no frontend context was handled: remembers the page being left and starts the hidden watch
 * resolver, then releases the waiting bridge thread.
 */
public final class ResolverSessionStarter implements Runnable {
    public final WA activity;
    public final String url;
    // "push" or "replace": how the page moves to /watch.
    public final String navigationType;
    // The page's history state as JSON.
    public final String historyState;
    /**
     * A bridge thread blocks on this latch. It is counted down in finally, so that thread is
     * released even when startSession throws.
     */
    public final CountDownLatch latch;

    public ResolverSessionStarter(WA activity, String url, String navigationType, String historyState, CountDownLatch latch) {
        this.activity = activity;
        this.url = url;
        this.navigationType = navigationType;
        this.historyState = historyState;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            // A watch URL is never stored here, so currentPageUrl keeps the page being left.
            if (url != null && !StringsKt.isBlank(url) && !activity.isWatchPage(url)) {
                activity.currentPageUrl = url;
            }
            HiddenWatchResolver hiddenWatchResolver = activity.hiddenWatchResolver;
            // A session that is already active is left running and not restarted.
            if (hiddenWatchResolver != null && !hiddenWatchResolver.active) {
                NativePlayResolver resolver = activity.playbackHelper;
                if (resolver != null) {
                    resolver.resolving.set(false);
                }
                Log.d("NATIVE_PLAY", "RESOLVER SESSION START spa=" + navigationType);
                // With no remembered page, the incoming url is used as the session start.
                hiddenWatchResolver.startSession(activity.currentPageUrl != null ? activity.currentPageUrl : url, navigationType);
            }
        } finally {
            latch.countDown();
        }
    }
}
