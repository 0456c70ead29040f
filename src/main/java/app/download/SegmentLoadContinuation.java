/*
 * Continuation for StreamRepository.loadChildPlaylist. invokeSuspend records the value the
 * coroutine resumed with and calls that function again with null arguments and itself, so it
 * carries on from the step stored in label.
 */
package app.download;

import com.lornelor.StreamRepository;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SegmentLoadContinuation extends ContinuationImpl {
    public final StreamRepository repository;
    public int label;
    public Object result;

    public SegmentLoadContinuation(StreamRepository streamRepository, Continuation continuation) {
        super(continuation);
        repository = streamRepository;
    }

    @Override
    public final Object invokeSuspend(Object savedArg) {
        this.result = savedArg;
        // Marks the continuation as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        return StreamRepository.loadChildPlaylist(repository, null, null, this);
    }
}
