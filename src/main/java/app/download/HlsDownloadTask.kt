package app.download

import androidx.work.workDataOf
import com.lornelor.`in`.HlsDownloadWorker
import java.util.concurrent.CancellationException

suspend fun HlsDownloadWorker.reportHlsProgress(
    downloadId: String,
    startId: Int,
    progress: Int,
    bytes: Long,
    speed: Long,
    status: String
) {
    // Throwing here aborts the caller's download once the worker is stopped.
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
    // The foreground notification is refreshed on every progress report.
    setForeground(createForegroundInfo(startId, status, progress, bytes, speed))
}
