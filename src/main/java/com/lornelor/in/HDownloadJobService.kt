package com.lornelor.`in`

import android.app.job.JobParameters
import android.app.job.JobService
import app.download.getTask
import app.download.runDownloadJob
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs one download per scheduled job (API 34+): the job's extra "download_id" names the stored
 * task, and runDownloadJob downloads it and reports through the job's notification.
 */
class HDownloadJobService : JobService() {

    /**
     * SupervisorJob keeps one failed download from cancelling the others in this scope. Downloads
     * run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Running downloads by job id, so onStopJob can cancel the right one.
     */
    private val running = ConcurrentHashMap<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false ends the job at once, so a job with no id or a deleted task does no
        // work.
        val downloadId = params.extras.getString("download_id") ?: return false
        val task = applicationContext.getTask(downloadId) ?: return false
        // The job id doubles as the notification id (both derive from the download id).
        val jobId = params.jobId
        // The download runs on the coroutine, and onStartJob returns without waiting for it.
        val job = scope.launch {
            runDownloadJob(downloadId, task, params, jobId)
        }
        running[jobId] = job
        // remove(key, value) drops the entry only while it still maps to this job, so a newer job
        // under the same id stays listed.
        job.invokeOnCompletion { running.remove(jobId, job) }
        // True tells the system the work goes on after this returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // The download is cancelled first, before the reschedule decision.
        running.remove(params.jobId)?.cancel()
        // A stop the user did not ask for (the task is still there and not paused) is rescheduled.
        val downloadId = params.extras.getString("download_id") ?: return false
        val task = applicationContext.getTask(downloadId) ?: return false
        // True asks the system to reschedule. Paused or completed tasks are not rerun.
        return !task.isPaused && !task.isCompleted
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
