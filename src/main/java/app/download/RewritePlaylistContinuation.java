/*
 * Holds the suspended state of HlsDownloader.rewriteLocalPlaylist between resumptions. The files,
 * the builder, the loop index and iterator, the input and output references and the last result
 * live in these fields. invokeSuspend stores the result, sets the sign bit of flags, and calls
 * rewriteLocalPlaylist again with this object plus null and zero arguments.
 */
package app.download;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

public final class RewritePlaylistContinuation extends ContinuationImpl {
    public File file;
    public StringBuilder builder;
    public int index;
    public Iterator iterator;
    public String key;
    public Object result;
    public int flags;
    public final HlsDownloader owner;
    public HlsDownloader source;
    public File sourceFile;
    public File targetFile;
    public String name;
    public File tempFile;
    public String path;
    public ObjectRef input;
    public ObjectRef output;

    public RewritePlaylistContinuation(HlsDownloader owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.rewriteLocalPlaylist(null, null, null, null, null, 0, null, this);
    }
}
