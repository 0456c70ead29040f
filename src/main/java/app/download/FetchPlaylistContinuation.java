/*
 * Holds the suspended state of HlsDownloader.fetchPlaylist between resumptions, keeping the url,
 * source and last result in fields. invokeSuspend re-enters fetchPlaylist with this object and
 * null arguments.
 */
package app.download;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchPlaylistContinuation extends ContinuationImpl {
    public Object result;
    public int flags;
    public String url;
    public HlsDownloader source;
    public final HlsDownloader owner;

    public FetchPlaylistContinuation(HlsDownloader owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.fetchPlaylist(null, null, this);
    }
}
