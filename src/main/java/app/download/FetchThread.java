package app.download;

import android.util.Log;

import kotlin.jvm.internal.Ref;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetch started by NativePlayResolver.startPendingFetch: loads the public API JSON of one title,
 * then resolves the episode and quality of the context that is active when the answer arrives.
 */
public final class FetchThread implements Runnable {
    public final String apiUrl;
    public final NativePlayResolver resolver;
    public final String key;
    public final Ref.LongRef genHolder;

    public FetchThread(String apiUrl, NativePlayResolver resolver, String key, Ref.LongRef genHolder) {
        this.apiUrl = apiUrl;
        this.resolver = resolver;
        this.key = key;
        this.genHolder = genHolder;
    }

    // True while this fetch is still the one the resolver is waiting for; call under the lock.
    private boolean isCurrent() {
        // Both values must match, so a fetch for the same key from an older start also counts as
        // stale.
        return resolver.generation.get() == genHolder.element && key.equals(resolver.key);
    }

    @Override
    public final void run() {
        Request request = new Request.Builder().url(apiUrl).header("Accept", "application/json").build();
        // The call is created outside the lock and published under it, and only while this fetch
        // is still current.
        Call call = resolver.httpClient.newCall(request);
        synchronized (resolver.lock) {
            // Replaced or cancelled before it started.
            if (!isCurrent()) return;
            resolver.fetchJob = call;
        }

        StreamContent content = null;
        // Runs without the lock; execute blocks this thread until a response or an error arrives.
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                content = MediaInfoParser.parseMediaInfo(apiUrl, body.string());
            } else {
                Log.e("NATIVE_PLAY", "FRONTEND FETCH FAILED HTTP " + response.code() + " key=" + key);
            }
        } catch (Exception e) {
            Log.e("NATIVE_PLAY", "FRONTEND FETCH FAILED key=" + key, e);
        }

        FrontendWatchContext context;
        synchronized (resolver.lock) {
            // A newer start or a cancel bumped the generation: this result is out of date.
            if (!isCurrent()) {
                Log.d("NATIVE_PLAY", "FRONTEND FETCH STALE key=" + key + " generation=" + genHolder.element);
                return;
            }
            // The context is read last, so a join that arrived during the fetch picks the episode.
            context = resolver.activeContext;
            // Cleared so a finished call is never joined.
            resolver.fetchJob = null;
            resolver.key = null;
            resolver.activeContext = null;
        }
        // A failed fetch has still cleared the pending state above, so a later request starts
        // fresh.
        if (content == null || context == null) return;

        resolver.snapshot = content;
        Log.d("NATIVE_PLAY", "FRONTEND FETCH DONE key=" + key + " episodes=" + content.episodes.size());
        // The hint carries only the context's episode fields; its last field stays null.
        EpisodeHint contextHint = new EpisodeHint(context.episodeId, context.seasonNumber, context.episodeNumber, null);
        resolver.resolveAndCreateSession(content, contextHint, context.quality);
    }
}
