/*
 * Continuation for resolveStreamSource. Its fields keep the saved repository, user agent, cookie,
 * url and playlist key, plus the label and resumed result, across suspensions. On resume,
 * invokeSuspend passes itself back to resolveStreamSource on the held repository with null
 * arguments.
 */
package app.download;

import com.lornelor.StreamRepository;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VariantLoadContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final StreamRepository repository;
    public StreamRepository savedRepository;
    public String userAgent;
    public String cookie;
    public String url;
    public String playlistKey;

    public VariantLoadContinuation(StreamRepository streamRepository, Continuation continuation) {
        super(continuation);
        repository = streamRepository;
    }

    @Override
    public final Object invokeSuspend(Object savedArg) {
        this.result = savedArg;
        // Marks the continuation as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        return repository.resolveStreamSource(null, null, this);
    }
}
