package app.download;

import java.io.File;

import app.coroutines.SuspendContinuation;
import app.runtime.CountHolder;
import app.runtime.ValueHolder;

// Holds the retrying download state across suspension points.
public final class ProbeContinuation extends SuspendContinuation {
    public HlsDownloader downloader;
    public String name;
    public File file;
    public File tempFile;
    public CountHolder countRef;
    public ValueHolder valueRef;
    public int attempt;
    public Object input;
    public int count;
    public final HlsDownloader owner;

    public ProbeContinuation(HlsDownloader downloader, SuspendContinuation suspendContinuation) {
        super(suspendContinuation);
        this.owner = downloader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.input = obj;
        // The sign bit marks resumption with this object; the null arguments are then ignored.
        this.count |= Integer.MIN_VALUE;
        return this.owner.downloadWithRetry(null, null, this);
    }
}
