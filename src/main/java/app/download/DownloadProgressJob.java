package app.download;

import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;

import com.lornelor.HDownloadJobService;

/**
 * Coroutine step that reports one progress update for a download job.
 */
public final class DownloadProgressJob extends x8.h implements e9.s_2 {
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
            x8.c_2 continuation) {
        super(5, continuation);
        service = hDownloadJobService;
        downloadId = str;
        this.jobParameters = jobParameters;
        notificationId = i;
    }

    @Override
    public final Object k(Integer progress, Long downloaded, Long total, String label, x8.c_2 continuation) {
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
        r8.k_2 unit = r8.k_2.a;
        downloadProgressJob.p(unit);
        return unit;
    }

    @Override
    public final Object p(Object obj) {
        a.a_2.V(obj);
        int p = this.percent;
        long p2 = this.downloadedBytes;
        long p3 = this.totalBytes;
        String p4 = this.label;
        HDownloadJobService hDownloadJobService = this.service;
        Context applicationContext = hDownloadJobService.getApplicationContext();
        f9.h.d(applicationContext, "getApplicationContext(...)");
        // The stored progress is updated before the notification so both show the same values.
        UtilsKt.updateProgress(applicationContext, this.downloadId, p, p2, p3, p4);
        Context applicationContext2 = hDownloadJobService.getApplicationContext();
        f9.h.d(applicationContext2, "getApplicationContext(...)");
        Notification onProgressResult =
                UtilsKt.buildProgressNotification(applicationContext2, p4, p, p2, p3);
        // Reposts the job's foreground notification under the same id, replacing the previous
        // progress notification.
        o0.q1_2.n(hDownloadJobService, this.jobParameters, this.notificationId, onProgressResult);
        return r8.k_2.a;
    }
}
