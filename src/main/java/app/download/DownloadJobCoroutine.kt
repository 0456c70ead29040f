/*
 * Runs one HLS download in a job service coroutine and settles the task's stored state and the
 * job's outcome. It clears the pause flag and reports a preparing status. It then runs
 * HlsDownloader.downloadPlaylist with a progress reporter bound to this job, and finally marks the
 * task completed with a final notification. Pausing, storage shortage, retryable errors and other
 * errors each end the job differently, and resumePending always runs last.
 */
package app.download

import android.app.job.JobParameters
import android.net.Uri
import app.compat.JobInfoUtils
import com.lornelor.`in`.HDownloadJobService
import com.lornelor.`in`.HlsDownloadWorker.Companion.describeError
import com.lornelor.`in`.HlsDownloadWorker.Companion.isRetryable
import java.util.concurrent.CancellationException

suspend fun HDownloadJobService.runDownloadJob(
    downloadId: String,
    request: DownloadTaskState,
    params: JobParameters,
    notificationId: Int
) {
    try {
        // Cleared first so that a task resumed after a pause counts as active again in
        // resumePending.
        applicationContext.setPaused(downloadId, false)
        applicationContext.updateProgress(
            downloadId = downloadId,
            progress = request.progress,
            bytes = request.downloadedBytes,
            speed = 0L,
            status = "Preparing download..."
        )

        val result = HlsDownloader(applicationContext).downloadPlaylist(
            downloadId = downloadId,
            videoUrl = request.videoUrl,
            audioUrl = request.audioUrl,
            videoPlaylistPath = request.videoPlaylistPath,
            audioPlaylistPath = request.audioPlaylistPath,
            threadCount = request.threadCount,
            progressReporter = DownloadProgressJob(
                this,
                downloadId,
                params,
                notificationId,
                null
            ) as suspend (Int, Long, Long, String) -> Unit
        )
        // Failures here do not keep the download from being marked completed
        runCatching { applicationContext.cleanupDownload(downloadId) }
        runCatching { saveThumbnail(applicationContext, downloadId) }
        // The stored result is a file URI of the master playlist that the downloader returned.
        applicationContext.markCompleted(downloadId, Uri.fromFile(result.masterPlaylist).toString())
        JobInfoUtils.setForegroundNotification(
            this,
            params,
            notificationId,
            buildProgressNotification(applicationContext, "Download completed", 100, result.totalBytes, 0L)
        )
        jobFinished(params, false)
    } catch (_: CancellationException) {
        applicationContext.getTask(downloadId)?.takeIf { it.isPaused }?.let { paused ->
            applicationContext.updateProgress(
                downloadId,
                paused.progress,
                paused.downloadedBytes,
                0L,
                "Paused"
            )
        }
        jobFinished(params, false)
    } catch (error: Exception) {
        when {
            // Checked before isRetryable, so a storage shortage is never rescheduled.
            error is NotEnoughStorageException -> {
                applicationContext.markFailed(
                    downloadId,
                    "Not enough storage. Free some space and retry."
                )
                jobFinished(params, false)
            }
            isRetryable(error) -> {
                val task = applicationContext.getTask(downloadId)
                applicationContext.updateProgress(
                    downloadId = downloadId,
                    progress = task?.progress ?: 0,
                    bytes = task?.downloadedBytes ?: 0L,
                    speed = 0L,
                    status = "Network interrupted • Retrying..."
                )
                // true asks for the job to run again under its backoff. The task gets no failed
                // flag, so it still counts as active in resumePending.
                jobFinished(params, true)
            }
            else -> {
                applicationContext.markFailed(downloadId, describeError(error))
                jobFinished(params, false)
            }
        }
    } finally {
        DownloadServiceController.instance.resumePending(applicationContext)
    }
}
