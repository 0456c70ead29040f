/*
 * Kotlin coroutine state object for HlsDownloadWorker.doWork. Its fields hold values across
 * suspension points, and it resumes doWork with itself when the coroutine continues.
 */
package app.download;

import com.lornelor.in.HlsDownloadWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HlsDownloadContinuation extends ContinuationImpl {
    public HlsDownloadWorker currentWorker;
    public String folder;
    public Object pending;
    public String fileName;
    public String playlistName;
    public String segmentName;
    public int segmentIndex;
    public int state;
    public Object result;
    public int label;
    public final HlsDownloadWorker worker;

    public HlsDownloadContinuation(HlsDownloadWorker worker, ContinuationImpl completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The suspension's result is stored before doWork is called again, so doWork can read it
        // from this object.
        this.result = result;
        // The sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
