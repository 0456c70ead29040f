/*
 * Decides which stored download tasks run, with at most two active at once. resumePending counts
 * the active tasks and starts eligible queued ones into the free slots. startDownload clears the
 * queued flag, then hands the task to JobScheduler on API 34 and above or to WorkManager below it.
 * cancelDownload pauses a task, stops its job or work under the same id scheme, and then refills
 * slots.
 */
package app.download

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.compat.JobInfoUtils
import com.lornelor.`in`.HDownloadJobService
import com.lornelor.`in`.HlsDownloadWorker
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class DownloadServiceController {

    @Synchronized
    fun resumePending(context: Context) {
        val appContext = context.applicationContext
        val tasks = appContext.loadTasks()
        // A task is active when it is in none of these five states, so a running task or one
        // awaiting a retry counts.
        val activeCount = tasks.count { !it.isCompleted && !it.isFailed && !it.isCancelled && !it.isPaused && !it.isQueued }
        // Example: with one active task, slots is 1; with three active, max keeps it at 0 instead
        // of -1.
        val slots = max(0, MAX_CONCURRENT_DOWNLOADS - activeCount)
        if (slots <= 0) return

        // Tasks are scanned from the end of the stored list, and a task without a video URL is
        // never started.
        val queued = tasks
            .asReversed()
            .filter { it.isQueued && !it.isPaused && !it.isCompleted && !it.isFailed && !it.isCancelled && !it.videoUrl.isBlank() }
        queued.take(slots).forEach { startDownload(appContext, it) }
    }

    /** Stops the download's running work and keeps it paused; its slot goes to a queued task. */
    @Synchronized
    fun cancelDownload(context: Context, downloadId: String) {
        val appContext = context.applicationContext
        // Paused is set first, which drops the task from both the active count and the queued
        // pick, so its slot frees for resumePending below.
        appContext.setPaused(downloadId, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val scheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // This is the same id that scheduleHlsDownloadJob computes; for example, a hashCode of
            // -5 masks to 2147483643.
            scheduler.cancel((downloadId.hashCode() and 0x7fffffff).coerceAtLeast(1))
        } else {
            WorkManager.getInstance(appContext).cancelUniqueWork("download_$downloadId")
        }
        resumePending(appContext)
    }

    companion object {
        private const val MAX_CONCURRENT_DOWNLOADS = 2

        /**
         * shared and instance are two separate controllers; runDownloadJob calls instance.
         */
        val shared = DownloadServiceController()
        val instance = DownloadServiceController()

        fun JSONObject.optNonBlankString(key: String): String? {
            // Returns null for a missing key, a JSON null, a blank value or the literal text null;
            // for example, {"a":"  "} gives null.
            if (!has(key) || isNull(key)) return null
            return optString(key)
                .takeIf { !it.isBlank() && it != "null" }
        }

        fun Context.loadPendingRequests(): ArrayList<JSONObject> {
            val rawJson = getSharedPreferences("native_watch_sync", Context.MODE_PRIVATE)
                .getString("pending", "[]") ?: "[]"
            // Malformed JSON yields an empty list, and elements that are not objects are skipped,
            // so [{}, 5] gives one entry.
            val array = runCatching { JSONArray(rawJson) }.getOrElse { JSONArray() }
            return arrayListOf<JSONObject>().apply {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let(::add)
                }
            }
        }

        fun startDownload(context: Context, item: DownloadTaskState) {
            val id = item.id
            // Cleared before scheduling so that resumePending cannot pick the same task again. The
            // job path sets it back if scheduling fails.
            context.setQueued(id, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                scheduleHlsDownloadJob(context, item)
                return
            }

            val data: Data = workDataOf(
                "download_id" to id,
                "video_url" to item.videoUrl,
                "audio_url" to item.audioUrl,
                "video_playlist_path" to item.videoPlaylistPath,
                "audio_playlist_path" to item.audioPlaylistPath,
                "language" to item.language,
                "threads" to item.threadCount
            )

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<HlsDownloadWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .addTag("hls_download")
                .addTag("download_$id")
                .build()

            // The unique name matches the one cancelDownload cancels, and REPLACE swaps out any
            // existing work under it instead of adding a second request for the same id.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "download_$id",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        private fun scheduleHlsDownloadJob(context: Context, item: DownloadTaskState) {
            // Without this check, the calls below would run on API levels under 34.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val extras = PersistableBundle().apply {
                putString("download_id", item.id)
            }
            // Non-negative job id derived from the download id, never below 1
            val jobId = (item.id.hashCode() and 0x7fffffff).coerceAtLeast(1)
            val jobInfo = JobInfoUtils.applyDefaults(
                JobInfo.Builder(
                    jobId,
                    ComponentName(context, HDownloadJobService::class.java)
                ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            ).setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(extras)
                .build()
            // On a failed schedule the task returns to the queue, so a later resumePending can
            // pick it again.
            val result = scheduler.schedule(jobInfo)
            if (result != JobScheduler.RESULT_SUCCESS) {
                context.setQueued(item.id, true)
            }
        }

    }
}
