/*
 * Continuation object for HlsDownloader.downloadPlaylist. Resuming it re-enters that method with
 * this object, so the download keeps its progress across suspension points.
 */
package app.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Holds the playlist download state across suspension points.
public final class DownloadPlaylistContinuation extends ContinuationImpl {
    public int attempt;
    public Object input;
    public int label;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;
    public Object sixth;
    public Object seventh;
    public Serializable cache;
    public Serializable savedValue;
    public File file;
    public Number source;
    public AtomicLong bytesRead;
    public int retries;
    public final HlsDownloader owner;

    public DownloadPlaylistContinuation(HlsDownloader downloader, ContinuationImpl suspendContinuation) {
        super(suspendContinuation);
        this.owner = downloader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Keeps the resume value so downloadPlaylist can read it after re-entry.
        this.input = obj;
        // Sets the sign bit of label and leaves its other bits unchanged before re-entering.
        this.label |= Integer.MIN_VALUE;
        // The real arguments are not passed again, only this continuation. Any state needed after
        // resuming therefore has to be in the fields above.
        return this.owner.downloadPlaylist(null, null, null, null, null, 0, null, this);
    }
}
