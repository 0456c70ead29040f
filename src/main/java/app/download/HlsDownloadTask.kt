/*
 * Reports progress for the WorkManager download path. HlsDownloadTask forwards each report to
 * reportHlsProgress, which stores the progress, publishes it as work progress data and refreshes
 * the foreground notification.
 */
package app.download

import androidx.work.workDataOf
import com.lornelor.`in`.HlsDownloadWorker
import java.util.concurrent.CancellationException

suspend fun HlsDownloadWorker.reportHlsProgress(
    downloadId: String,
    notificationId: Int,
    progress: Int,
    bytes: Long,
    speed: Long,
    status: String
) {
    // Once the worker is stopped, each report throws before any state is written, ending the
    // callback with a CancellationException.
    if (isStopped) throw CancellationException("Worker stopped")
    applicationContext.updateProgress(downloadId, progress, bytes, speed, status)
    setProgress(
        workDataOf(
            "progress" to progress,
            "bytes" to bytes,
            "speed" to speed,
            "status" to status
        )
    )
    setForeground(createForegroundInfo(notificationId, status, progress, bytes, speed))
}

/**
 * The worker's progress callback for downloadPlaylist: each report goes to reportHlsProgress with
 * this download's id and notification id.
 */
class HlsDownloadTask(
    private val worker: HlsDownloadWorker,
    private val downloadId: String,
    private val notificationId: Int
) : suspend (Int, Long, Long, String) -> Unit {
    override suspend fun invoke(progress: Int, bytes: Long, speed: Long, status: String) {
        worker.reportHlsProgress(downloadId, notificationId, progress, bytes, speed, status)
    }
}
