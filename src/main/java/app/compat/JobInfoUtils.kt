package app.compat

import android.app.Notification
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

object JobInfoUtils {

    /**
     * Marks the download job as user-initiated (API 34+), which lets it run for a long time and
     * show its own notification through setForegroundNotification.
     */
    @JvmStatic
    fun applyDefaults(builder: JobInfo.Builder): JobInfo.Builder {
        // Below API 34 the builder comes back unchanged, so the job runs as an ordinary job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            builder.setUserInitiated(true)
        }
        return builder
    }

    /**
     * Posts or replaces the job's notification under notificationId; the notification stays
     * after the job ends, so the final "Download completed" remains visible.
     */
    @JvmStatic
    fun setForegroundNotification(
        service: JobService,
        params: JobParameters,
        notificationId: Int,
        notification: Notification
    ) {
        // Before API 34 no notification is attached to the job and this call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.setNotification(
                params,
                notificationId,
                notification,
                JobService.JOB_END_NOTIFICATION_POLICY_DETACH
            )
        }
    }
}
