/*
 * Continuation for StreamRepository.loadMasterPlaylist. It keeps the label, the resumed result and
 * the saved playlistKey and snapshot between suspensions, and invokeSuspend re-enters that
 * function with a null argument and this object.
 */
package app.download;

import com.lornelor.StreamRepository;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlaylistLoadContinuation extends ContinuationImpl {
    public String playlistKey;
    public int label;
    public Object snapshot;
    public final StreamRepository repository;
    public Object result;

    public PlaylistLoadContinuation(StreamRepository streamRepository, Continuation continuation) {
        super(continuation);
        this.repository = streamRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marks the continuation as resumed so the suspend function reuses it.
        this.label |= Integer.MIN_VALUE;
        return StreamRepository.loadMasterPlaylist(this.repository, null, this);
    }
}
