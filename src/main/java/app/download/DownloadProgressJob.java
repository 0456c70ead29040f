/*
 * Receives progress updates for one download (percent, downloaded bytes, total bytes and a label)
 * and passes each update to UtilsKt.updateProgress and to a rebuilt foreground notification for
 * the job service. invoke creates a fresh instance holding the four values and calls invokeSuspend
 * on it directly, so each update is handled on the caller's thread without suspending.
 * invokeSuspend first records the progress, then builds the notification and attaches it through
 * JobInfoUtils.setForegroundNotification, using the job parameters and notification id captured at
 * construction.
 */
package app.download;

import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;

import com.lornelor.in.HDownloadJobService;

import app.compat.JobInfoUtils;
import kotlin.coroutines.Continuation;

public final class DownloadProgressJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function5<Integer, Long, Long, String, Continuation<? super kotlin.Unit>, Object> {
    public int percent;
    public long downloadedBytes;
    public long totalBytes;
    public String label;
    public final HDownloadJobService service;
    public final String downloadId;
    public final JobParameters jobParameters;
    public final int notificationId;

    public DownloadProgressJob(
            HDownloadJobService service, String downloadId, JobParameters jobParameters, int notificationId,
            Continuation continuation) {
        // The arity 5 matches the Function5 parameters, the last of which is the continuation.
        super(5, continuation);
        this.service = service;
        this.downloadId = downloadId;
        this.jobParameters = jobParameters;
        this.notificationId = notificationId;
    }

    @Override
    public final Object invoke(Integer progress, Long downloaded, Long total, String label, Continuation<? super kotlin.Unit> continuation) {
        // Unboxing throws NullPointerException if any numeric argument is null.
        int percent = progress.intValue();
        long downloadedBytes = downloaded.longValue();
        long totalBytes = total.longValue();
        JobParameters jobParameters = this.jobParameters;
        int notificationId = this.notificationId;
        // Each call copies the values into a new instance, leaving the fields of this instance
        // untouched.
        DownloadProgressJob job = new DownloadProgressJob(service, downloadId, jobParameters, notificationId, continuation);
        job.percent = percent;
        job.downloadedBytes = downloadedBytes;
        job.totalBytes = totalBytes;
        job.label = label;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // invokeSuspend never suspends, so its return value is ignored and Unit is returned.
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // invoke always passes Unit, so on that path this never throws.
        kotlin.ResultKt.throwOnFailure(result);
        int percent = this.percent;
        long downloadedBytes = this.downloadedBytes;
        long totalBytes = this.totalBytes;
        String label = this.label;
        HDownloadJobService service = this.service;
        Context applicationContext = service.getApplicationContext();
        // Throws at once if the platform returns a null context, before any progress is written.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        UtilsKt.updateProgress(applicationContext, this.downloadId, percent, downloadedBytes, totalBytes, label);
        Context applicationContext2 = service.getApplicationContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
        Notification notification =
                UtilsKt.buildProgressNotification(applicationContext2, label, percent, downloadedBytes, totalBytes);
        JobInfoUtils.setForegroundNotification(service, this.jobParameters, this.notificationId, notification);
        return kotlin.Unit.INSTANCE;
    }
}
