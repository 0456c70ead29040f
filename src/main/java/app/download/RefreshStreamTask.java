/*
 * A hand-written coroutine state machine. invoke builds a fresh copy through create and runs
 * invokeSuspend. Label 0 first tries PA's cache for the API URL; on a miss it fetches on the IO
 * dispatcher through FetchContent and sets label 1, so a resumed call reads the fetched content
 * from result. Both paths then store the content with PA.cacheContent and pass it, with the saved
 * episode, quality, position and play flag, to onLinksRefreshed. Any throwable, including a failed
 * fetch, is logged and shown as the quality error instead.
 */
package app.download;

import android.util.Log;

import com.lornelor.PA;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Launched on the player's lifecycle scope when an online stream answers HTTP 401/403/410: loads
 * the title again from its API URL (off the main thread) and resumes the same episode and quality
 * at the saved position. A failure shows the quality error.
 */
public final class RefreshStreamTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * One client shared by every refresh: 15 seconds to connect and 30 seconds to read.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build();

    public final StreamContent content;
    public final PA activity;
    public final StreamEpisode episode;
    public final String quality;
    public final long positionMs;
    public final boolean playWhenReady;
    /**
     * State-machine step: 0 on the first run and 1 while suspended in withContext; any other value
     * is rejected.
     */
    public int label;

    public RefreshStreamTask(StreamContent content, PA activity, StreamEpisode episode, String quality, long positionMs, boolean playWhenReady, Continuation completion) {
        super(2, completion);
        this.content = content;
        this.activity = activity;
        this.episode = episode;
        this.quality = quality;
        this.positionMs = positionMs;
        this.playWhenReady = playWhenReady;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each invoke builds a new instance, so every run starts at label 0.
        return ((RefreshStreamTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new RefreshStreamTask(this.content, this.activity, this.episode, this.quality, this.positionMs, this.playWhenReady, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object fresh;
        try {
            switch (this.label) {
                case 0:
                    ResultKt.throwOnFailure(result);
                    fresh = PA.cachedContent(this.content.apiUrl);
                    if (fresh == null) {
                        // The label is set before withContext so that a later resume enters case 1
                        // with the fetched content as result.
                        this.label = 1;
                        fresh = BuildersKt.withContext(Dispatchers.getIO(), new FetchContent(this.content.apiUrl), this);
                        // COROUTINE_SUSPENDED means the fetch is still running and the coroutine
                        // comes back through case 1; any other value is the content, and control
                        // falls through to the success path.
                        if (fresh == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                            return fresh;
                        }
                    }
                    break;
                case 1:
                    // Rethrows an exception raised by the fetch, which the catch below turns into
                    // the quality error.
                    ResultKt.throwOnFailure(result);
                    fresh = result;
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        } catch (Throwable e) {
            // Catching Throwable makes the coroutine finish normally, so the failure never reaches
            // the lifecycle scope.
            Log.e("NATIVE_PLAY", "Link refresh failed for " + PA.urlForLog(this.content.apiUrl), e);
            this.activity.showQualityError("This stream could not be refreshed. Please choose another quality.");
            return Unit.INSTANCE;
        }
        StreamContent refreshed = (StreamContent) fresh;
        // The content is stored whether it came from the cache or the network, before it is handed
        // to the activity.
        PA.cacheContent(refreshed);
        Log.d("NATIVE_PLAY", "LINKS REFRESHED id=" + refreshed.id);
        this.activity.onLinksRefreshed(refreshed, this.episode, this.quality, this.positionMs, this.playWhenReady);
        return Unit.INSTANCE;
    }

    /** The blocking fetch and parse, run by withContext on the IO dispatcher. */
    static final class FetchContent implements Function2<Object, Object, Object> {
        final String apiUrl;

        FetchContent(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        @Override
        public final Object invoke(Object scope, Object completion) {
            // A blocking call, acceptable here because withContext runs this function on the IO
            // dispatcher.
            Request request = new Request.Builder().url(this.apiUrl).get().header("Accept", "application/json").build();
            String body;
            try (Response response = CLIENT.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                // A non-success status or a missing body becomes an exception; for example, HTTP
                // 410 gives "API request failed: HTTP 410".
                if (!response.isSuccessful() || responseBody == null) {
                    throw new IllegalStateException("API request failed: HTTP " + response.code());
                }
                body = responseBody.string();
            } catch (IOException e) {
                // Network errors are wrapped as well, so they reach invokeSuspend as
                // IllegalStateException like the other failures.
                throw new IllegalStateException("API request failed", e);
            }
            StreamContent parsed = MediaInfoParser.parseMediaInfo(this.apiUrl, body);
            // A null result means the URL is not a movies or series public API URL, or the body is
            // not a JSON object.
            if (parsed == null) {
                throw new IllegalStateException("API response has no playable title");
            }
            return parsed;
        }
    }
}
