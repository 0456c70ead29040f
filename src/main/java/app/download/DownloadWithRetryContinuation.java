/*
 * Continuation object for HlsDownloader.downloadWithRetry. Resuming it stores the result, marks
 * label and re-enters that method with this object.
 */
package app.download;

import java.io.File;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

// Holds the retrying download state across suspension points.
public final class DownloadWithRetryContinuation extends ContinuationImpl {
    public HlsDownloader downloader;
    public String name;
    public File file;
    public File tempFile;
    public IntRef countRef;
    public ObjectRef valueRef;
    public int attempt;
    public Object result;
    public int label;
    public final HlsDownloader owner;

    public DownloadWithRetryContinuation(HlsDownloader downloader, ContinuationImpl suspendContinuation) {
        super(suspendContinuation);
        this.owner = downloader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Both arguments are null on re-entry. The file, name, counters and attempt available
        // after resuming come only from this object's fields.
        return this.owner.downloadWithRetry(null, null, this);
    }
}
