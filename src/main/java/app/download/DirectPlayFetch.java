package app.download;

import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetch started by NativePlayResolver.handleDirectPlay when no usable API snapshot is cached: loads
 * the public API JSON of the page's title, keeps it as the snapshot and resolves a session.
 */
public final class DirectPlayFetch implements Runnable {
    public final ContentPage page;
    public final NativePlayResolver resolver;

    public DirectPlayFetch(ContentPage page, NativePlayResolver resolver) {
        this.page = page;
        this.resolver = resolver;
    }

    @Override
    public final void run() {
        // A cancel or a newer frontend fetch bumps the generation and so drops this result.
        long generation = resolver.generation.get();
        String apiUrl;
        try {
            // An IllegalArgumentException from getMainUrl ends the fetch before any request is
            // made.
            String base = resolver.getMainUrl();
            // For a movie with id 42 this gives base + "/api/movies/public/42"; any other kind
            // uses the series path.
            apiUrl = page.kind == ContentKind.MOVIE
                    ? base + "/api/movies/public/" + page.id
                    : base + "/api/series/public/" + page.id;
        } catch (IllegalArgumentException e) {
            Log.e("NATIVE_PLAY", "DIRECT FETCH no main URL", e);
            return;
        }

        StreamContent content = null;
        Request request = new Request.Builder().url(apiUrl).header("Accept", "application/json").build();
        // A failure here, whether from the network, the HTTP status or parsing, leaves content
        // null, and no retry follows.
        try (Response response = resolver.httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                content = MediaInfoParser.parseMediaInfo(apiUrl, body.string());
            } else {
                Log.e("NATIVE_PLAY", "DIRECT FETCH FAILED HTTP " + response.code() + " url=" + apiUrl);
            }
        } catch (Exception e) {
            Log.e("NATIVE_PLAY", "DIRECT FETCH FAILED url=" + apiUrl, e);
        }
        if (content == null) return;
        if (resolver.generation.get() != generation) {
            Log.d("NATIVE_PLAY", "DIRECT FETCH STALE id=" + page.id);
            return;
        }

        // The snapshot is stored before resolving, so the cached answer matches the session being
        // created.
        resolver.snapshot = content;
        resolver.resolveAndCreateSession(content, null, null);
    }
}
