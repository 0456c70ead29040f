package app.download;

import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;

import com.lornelor.in.HDownloadJobService;

import app.compat.JobInfoUtils;
import kotlin.coroutines.Continuation;

/**
 * Coroutine step that reports one progress update for a download job.
 */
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
            HDownloadJobService hDownloadJobService, String str, JobParameters jobParameters, int i,
            Continuation continuation) {
        super(5, continuation);
        service = hDownloadJobService;
        downloadId = str;
        this.jobParameters = jobParameters;
        notificationId = i;
    }

    @Override
    public final Object invoke(Integer progress, Long downloaded, Long total, String label, Continuation<? super kotlin.Unit> continuation) {
        int intValue = progress.intValue();
        long longValue = downloaded.longValue();
        long longValue2 = total.longValue();
        JobParameters jobParameters = this.jobParameters;
        int notificationId = this.notificationId;
        DownloadProgressJob downloadProgressJob = new DownloadProgressJob(service, downloadId, jobParameters, notificationId, continuation);
        downloadProgressJob.percent = intValue;
        downloadProgressJob.downloadedBytes = longValue;
        downloadProgressJob.totalBytes = longValue2;
        downloadProgressJob.label = label;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        downloadProgressJob.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        int p = this.percent;
        long p2 = this.downloadedBytes;
        long p3 = this.totalBytes;
        String p4 = this.label;
        HDownloadJobService hDownloadJobService = this.service;
        Context applicationContext = hDownloadJobService.getApplicationContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The stored progress is updated before the notification so both show the same values.
        UtilsKt.updateProgress(applicationContext, this.downloadId, p, p2, p3, p4);
        Context applicationContext2 = hDownloadJobService.getApplicationContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
        Notification onProgressResult =
                UtilsKt.buildProgressNotification(applicationContext2, p4, p, p2, p3);
        // Reposts the job's foreground notification under the same id, replacing the previous
        // progress notification.
        JobInfoUtils.setForegroundNotification(hDownloadJobService, this.jobParameters, this.notificationId, onProgressResult);
        return kotlin.Unit.INSTANCE;
    }
}
