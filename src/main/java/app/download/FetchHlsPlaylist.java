/*
 * Coroutine body that makes a blocking HTTP GET for an HLS playlist URL and returns the response
 * body as a String. User agent, cookie and referer headers are added only when present and
 * non-blank. The OkHttp client comes from the repository through httpClient.getValue(). invoke
 * builds a fresh copy bound to the caller's continuation and runs invokeSuspend at once, since the
 * body never suspends. A non-2xx status is logged with sourceLabel and raised as IOException, as
 * is a missing body.
 */
package app.download;

import android.util.Log;

import com.lornelor.StreamRepository;

import java.io.IOException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FetchHlsPlaylist extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String userAgent;
    public final String cookie;
    public final String referer;
    public final StreamRepository streamRepository;
    public final String sourceLabel;
    public final String url;

    public FetchHlsPlaylist(String url, String userAgent, String cookie, String referer, StreamRepository streamRepository, String sourceLabel, Continuation completion) {
        super(2, completion);
        this.url = url;
        this.userAgent = userAgent;
        this.cookie = cookie;
        this.referer = referer;
        this.streamRepository = streamRepository;
        this.sourceLabel = sourceLabel;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create copies every captured field into a new instance, so each invocation runs with its
        // own continuation.
        return ((FetchHlsPlaylist) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        String url = this.url;
        return new FetchHlsPlaylist(url, this.userAgent, this.cookie, this.referer, this.streamRepository, this.sourceLabel, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // Rethrows at once if the coroutine was resumed with a failure, before any request is
            // built.
            ResultKt.throwOnFailure(result);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(this.url);
            requestBuilder.get();
            requestBuilder.header("Accept", "application/vnd.apple.mpegurl,application/x-mpegURL,application/octet-stream,*/*");
            String userAgent = this.userAgent;
            // Null or blank values are skipped rather than sent as empty headers.
            if (userAgent != null && !StringsKt.isBlank(userAgent)) {
                requestBuilder.header("User-Agent", userAgent);
            }
            String cookie = this.cookie;
            if (cookie != null && !StringsKt.isBlank(cookie)) {
                requestBuilder.header("Cookie", cookie);
            }
            String referer = this.referer;
            if (referer != null && !StringsKt.isBlank(referer)) {
                requestBuilder.header("Referer", referer);
            }
            OkHttpClient client = (OkHttpClient) this.streamRepository.httpClient.getValue();
            Request request = requestBuilder.build();
            // getClass() only dereferences client, so a null client fails here with
            // NullPointerException.
            client.getClass();
            // execute() is synchronous and blocks the calling thread until the response arrives.
            Response response = client.newCall(request).execute();
            int code = response.code();
            String body;
            try {
                if (!response.isSuccessful()) {
                    Log.e("HLS_DEBUG", "FAILED " + code + " -> " + this.sourceLabel);
                    throw new IOException("HLS request failed: HTTP " + code);
                }
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException("Empty HLS response");
                }
                // string() reads the whole body into memory.
                body = responseBody.string();
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(response, e);
                }
            }
            // The success path closes the response only after the body has been read.
            response.close();
            return body;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from invokeSuspend without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
