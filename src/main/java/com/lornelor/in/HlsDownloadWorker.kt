/*
 * Runs one HLS download as a WorkManager coroutine job in the foreground. It reads the download
 * id, URLs, playlist paths and thread count from input data and hands them to HlsDownloader. It
 * then records the outcome through the app.download helpers. Exceptions go to the companion
 * helpers, which pick a user-facing message and decide between retry and failure, while
 * cancellation keeps the stored progress and is rethrown. Each run that gets past the input checks
 * ends by calling resumePending on the shared DownloadServiceController.
 */
package com.lornelor.`in`

import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.net.Uri
import android.os.Build
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.download.DownloadServiceController
import app.download.HlsDownloadTask
import app.download.HlsDownloader
import app.download.NotEnoughStorageException
import app.download.buildProgressNotification
import app.download.getTask
import app.download.markCompleted
import app.download.markFailed
import app.download.saveThumbnail
import app.download.setPaused
import app.download.updateProgress
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * Holds no fields of its own; each run rebuilds its state from inputData and the stored task
 * record.
 */
class HlsDownloadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "HLS_WORKER"

        /**
         * Maps an exception to one status message. Branch order matters: UnknownHostException,
         * ConnectException and SocketTimeoutException are IOException subclasses, so they must
         * come before the IOException branch. A SocketException that is not a ConnectException
         * falls through to the message checks. Example: IOException("HTTP 503 Service
         * Unavailable") gives "Server temporarily unavailable (HTTP 503)".
         */
        internal fun describeError(e: Exception): String {
            if (e is NotEnoughStorageException) {
                return "Not enough storage. Free some space and retry."
            }
            return when (e) {
                is UnknownHostException,
                is ConnectException -> "Unable to connect to server"
                is SocketTimeoutException -> "Connection timed out"
                is IOException -> {
                    // A null message becomes empty, so it matches no status code and reaches the
                    // generic network text.
                    val msg = e.message.orEmpty()
                    when {
                        msg.contains("HTTP 401", ignoreCase = true) -> "Authorization failed (HTTP 401)"
                        msg.contains("HTTP 403", ignoreCase = true) -> "Server denied access (HTTP 403)"
                        msg.contains("HTTP 404", ignoreCase = true) -> "File was not found (HTTP 404)"
                        msg.contains("HTTP 408", ignoreCase = true) -> "Request timed out (HTTP 408)"
                        msg.contains("HTTP 429", ignoreCase = true) -> "Too many requests. Please retry."
                        msg.contains("HTTP 500", ignoreCase = true) -> "Server error (HTTP 500)"
                        msg.contains("HTTP 502", ignoreCase = true) -> "Server temporarily unavailable (HTTP 502)"
                        msg.contains("HTTP 503", ignoreCase = true) -> "Server temporarily unavailable (HTTP 503)"
                        msg.contains("HTTP 504", ignoreCase = true) -> "Server timeout (HTTP 504)"
                        // Status codes are tested before storage, so a message containing both
                        // "HTTP 404" and ENOSPC is reported as 404.
                        isOutOfStorage(e) -> "Not enough storage. Free some space and retry."
                        else -> "Network error. Please retry."
                    }
                }
                else -> "Download failed. Please retry."
            }
        }

        /**
         * Decides whether WorkManager should run the download again. Storage errors are checked
         * along the whole cause chain first, so a wrapped ENOSPC is never retried. Connection and
         * socket failures retry. Any other non-IO exception does not.
         */
        internal fun isRetryable(e: Exception): Boolean {
            if (e is NotEnoughStorageException || isOutOfStorage(e)) return false
            return when (e) {
                is UnknownHostException,
                is ConnectException,
                is SocketTimeoutException,
                is SocketException -> true
                is IOException -> {
                    val msg = e.message.orEmpty()
                    when {
                        msg.contains("HTTP 401", ignoreCase = true) -> false
                        msg.contains("HTTP 403", ignoreCase = true) -> false
                        msg.contains("HTTP 404", ignoreCase = true) -> false
                        msg.contains("HTTP 408", ignoreCase = true) -> true
                        msg.contains("HTTP 429", ignoreCase = true) -> true
                        msg.contains("HTTP 500", ignoreCase = true) -> true
                        msg.contains("HTTP 502", ignoreCase = true) -> true
                        msg.contains("HTTP 503", ignoreCase = true) -> true
                        msg.contains("HTTP 504", ignoreCase = true) -> true
                        // Any other status code, such as "HTTP 410", is final. An IOException
                        // whose message has no "HTTP " text, such as a dropped stream, retries.
                        msg.contains("HTTP ", ignoreCase = true) -> false
                        else -> true
                    }
                }
                else -> false
            }
        }

        /**
         * Walks at most eight throwables down the cause chain, which bounds the loop even if
         * causes form a cycle. Example: an IOException wrapping an ErrnoException with errno
         * ENOSPC matches on the second pass.
         */
        private fun isOutOfStorage(e: Throwable): Boolean {
            var current: Throwable? = e
            var checked = 0
            while (current != null && checked < 8) {
                val msg = current.message.orEmpty()
                if (msg.contains("ENOSPC", ignoreCase = true) ||
                    msg.contains("No space left on device", ignoreCase = true) ||
                    msg.contains("not enough space", ignoreCase = true)) {
                    return true
                }
                if (current is ErrnoException && current.errno == OsConstants.ENOSPC) {
                    return true
                }
                current = current.cause
                checked++
            }
            return false
        }
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        // A missing id or video URL fails before the try block, so no foreground notice is shown
        // and resumePending is not called.
        val downloadId = inputData.getString("download_id") ?: return Result.failure()
        val videoUrl = inputData.getString("video_url") ?: return Result.failure()
        val audioUrl = inputData.getString("audio_url")
        val videoPlaylistPath = inputData.getString("video_playlist_path")
        val audioPlaylistPath = inputData.getString("audio_playlist_path")

        // The safe cast sends a value stored as any type other than Int back to 16. The clamp then
        // maps 32 to 16 and 0 to 1.
        val threadCount = (inputData.keyValueMap["threads"] as? Int ?: 16).coerceIn(1, 16)

        // Masking the sign bit keeps the id non-negative. An id that masks to 0, such as one
        // hashing to Int.MIN_VALUE, uses 1 instead.
        val notificationId = ((downloadId.hashCode() and 0x7fffffff).takeIf { it > 0 }) ?: 1

        // Promotes the worker to foreground before the long download starts, using the same id
        // that later updates reuse.
        setForeground(createForegroundInfo(notificationId, "Preparing download", 0, 0L, 0L))

        try {
            // Clears any stored paused flag, so a resumed task does not still read as paused.
            setPaused(context, downloadId, false)
            updateProgress(context, downloadId, 0, 0L, 0L, "Preparing download...")

            val downloader = HlsDownloader(context)

            // The reporter receives this worker and the same notificationId used for
            // setForeground.
            val result = downloader.downloadPlaylist(
                downloadId = downloadId,
                videoUrl = videoUrl,
                audioUrl = audioUrl,
                videoPlaylistPath = videoPlaylistPath,
                audioPlaylistPath = audioPlaylistPath,
                threadCount = threadCount,
                progressReporter = HlsDownloadTask(
                    this,
                    downloadId,
                    notificationId,
                )
            )

            // Save thumbnail (non-critical — swallow every failure mode, including OOM)
            runCatching { saveThumbnail(context, downloadId) }

            // Store file:// URI (not absolute path)
            val playlistUri = Uri.fromFile(result.masterPlaylist).toString()
            // Only runs after the download returned normally; a throw from downloadPlaylist skips
            // straight to the catch blocks.
            markCompleted(context, downloadId, playlistUri)

            setProgress(workDataOf("progress" to 100, "bytes" to result.totalBytes, "speed" to 0L, "status" to "Completed"))

            // Final foreground update showing completion
            setForeground(createForegroundInfo(notificationId, "Download completed", 100, result.totalBytes, 0L))

            Log.d(TAG, "Completed: $playlistUri")
            return Result.success()

        } catch (e: CancellationException) {
            // Coroutine cancellation uses java.util.concurrent.CancellationException, so
            // cancelling the work lands here rather than in the generic catch. The stored paused
            // flag chooses between the two status texts.
            val task = getTask(context, downloadId)
            if (task?.isPaused == true) {
                // Paused: keep the stored progress and show the paused status.
                updateProgress(context, downloadId, task.progress, task.downloadedBytes, 0L, "Paused")
            } else {
                // Not paused: mark the download as interrupted.
                updateProgress(
                    context, downloadId,
                    progress = task?.progress ?: 0,
                    downloadedBytes = task?.downloadedBytes ?: 0L,
                    speed = 0L,
                    status = "Download interrupted"
                )
            }
            // Rethrowing lets the coroutine finish as cancelled instead of reporting success or
            // failure.
            throw e

        } catch (e: Exception) {
            Log.e(TAG, "Download failed", e)
            // Storage shortage fails at once with the same text describeError would give, without
            // consulting the retry count.
            if (e is NotEnoughStorageException) {
                markFailed(context, downloadId, "Not enough storage. Free some space and retry.")
                return Result.failure()
            }
            // runAttemptCount starts at 0, so a retryable error is retried at most eight times. On
            // the ninth run, with a count of 8, it goes to markFailed instead.
            if (isRetryable(e) && runAttemptCount < 8) {
                val task = getTask(context, downloadId)
                updateProgress(
                    context, downloadId,
                    progress = task?.progress ?: 0,
                    downloadedBytes = task?.downloadedBytes ?: 0L,
                    speed = 0L,
                    status = "Network interrupted • Retrying..."
                )
                return Result.retry()
            }
            // Reached for non-retryable errors and for retryable ones after the attempt limit.
            markFailed(context, downloadId, describeError(e))
            return Result.failure()
        } finally {
            // This runs on every exit path, including cancellation and retry, so a freed slot is
            // refilled with the next queued task.
            DownloadServiceController.instance.resumePending(context)
        }
    }

    /**
     * Builds the foreground notice from the shared progress notification builder.
     */
    internal fun createForegroundInfo(
        notificationId: Int,
        title: String,
        progress: Int,
        downloadedBytes: Long,
        speed: Long
    ): ForegroundInfo {
        // Clamps progress so a caller passing 120 or -5 shows 100 or 0.
        val safeProgress = progress.coerceIn(0, 100)
        val notification = buildProgressNotification(
            applicationContext,
            title,
            safeProgress,
            downloadedBytes,
            speed
        )
        // From API 29, ForegroundInfo takes a service type, and this worker declares data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notificationId, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

}
