package resolver;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornelor.WA;

import app.download.NativePlayResolver;
import app.download.ResolverTimeoutTask;
import app.download.StreamContent;
import app.download.StreamEpisode;

/**
 * Session that runs while the browser shows a /watch page without a frontend context. While it is
 * active the page's media requests are blocked (HlsWebViewClient), and the title's public API answer
 * becomes the resolver's snapshot; a snapshot with variants is turned into a stream session, whose
 * sink stops this session and opens the player. Without one within the timeout the session ends
 * with a message.
 */
public final class HiddenWatchResolver {
    /**
     * A session gives up after 20 s. At one poll per 500 ms, that is at most about 40 checks.
     */
    public static final long TIMEOUT_MS = 20_000L;
    public static final long POLL_INTERVAL_MS = 500L;

    public final WA activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by poll and startSession. Volatile, so a write from another thread is seen.
     */
    public volatile boolean active;
    // Posted at start; removed when a link is found (StreamTakeoverRunnable) or the session ends.
    public ResolverTimeoutTask timeoutTask;
    public ResolverTimeoutTask pollTask;
    // The page the session started from, and what started it ("navigation", "push", "replace").
    public String sourceUrl;
    public String source;
    // The snapshot already present or already tried, so only a new one is resolved.
    private StreamContent handledSnapshot;

    public HiddenWatchResolver(WA activity) {
        this.activity = activity;
    }

    public void startSession(String url, String source) {
        // A start during an active session is ignored, so the first url, source and timers stay in
        // place.
        if (active) return;
        active = true;
        this.sourceUrl = url;
        this.source = source;
        NativePlayResolver resolver = activity.playbackHelper;
        // A snapshot already present at start belongs to an earlier page. It counts as handled, so
        // this session never resolves it.
        handledSnapshot = resolver != null ? resolver.snapshot : null;
        timeoutTask = new ResolverTimeoutTask(this, 0);
        pollTask = new ResolverTimeoutTask(this, 1);
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
        Log.d("NATIVE_PLAY", "RESOLVER SESSION source=" + source + " url=" + url);
    }

    /**
     * Looks for an API snapshot that arrived since the session started and has a playable episode,
     * and resolves it; otherwise checks again later.
     */
    public void poll() {
        if (!active) return;
        NativePlayResolver resolver = activity.playbackHelper;
        StreamContent content = resolver != null ? resolver.snapshot : null;
        // != compares identity, so any new snapshot object counts as new. One without variants is
        // skipped and checked again on the next poll.
        if (content != null && content != handledSnapshot && hasVariants(content)) {
            // Marked before resolving, so a slow or failing resolve is not repeated on the next
            // poll.
            handledSnapshot = content;
            Log.d("NATIVE_PLAY", "RESOLVER POLL snapshot id=" + content.id);
            resolver.resolveAndCreateSession(content, null, null);
        }
        // Resolving can end the session through its sink, so active is checked again before
        // reposting.
        if (active) {
            handler.postDelayed(pollTask, POLL_INTERVAL_MS);
        }
    }

    /**
     * Ends the session: stops the timeout and the polling, then runs the callback. timedOut is
     * true when the session ends without a stream.
     */
    public void finish(boolean timedOut, Runnable callback) {
        // Cleared first, so a poll that runs after this does not repost itself.
        active = false;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(pollTask);
        Log.d("NATIVE_PLAY", "RESOLVER SESSION END timedOut=" + timedOut);
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * An empty episode list, or episodes that all lack variants, gives false.
     */
    private static boolean hasVariants(StreamContent content) {
        for (StreamEpisode episode : content.episodes) {
            if (!episode.variants.isEmpty()) return true;
        }
        return false;
    }
}
