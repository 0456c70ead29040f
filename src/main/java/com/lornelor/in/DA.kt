/*
 * Shows two lists of downloads: active tasks read with loadTasks, and a downloaded list filled by
 * a DownloadListLoader running in a coroutine. updateActiveList and scheduleUpdate share
 * lastActiveCount, refreshGeneration and refreshJob, so a drop in the active count starts a new
 * load and each new load cancels the one before it. RefreshTask is posted on a main-thread handler
 * while resumed and removed in onPause. Selecting items drives an ActionMode whose title shows the
 * selected count.
 */
package com.lornelor.`in`

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.download.ActiveDownloadAdapter
import app.download.BackPressCallback
import app.download.DownloadActionModeCallback
import app.download.DownloadListLoader
import app.download.DownloadTaskAction
import app.download.DownloadedItem
import app.download.MediaAdapter
import app.download.loadTasks
import app.tasks.RefreshTask
import com.lornelor.PA
import com.lornelor.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DA : AppCompatActivity() {

    companion object {
        const val INITIAL = 0x00000000
    }

    /**
     * Set by onDownloadSelectionChanged, which starts a new mode only while this is null.
     */
    @JvmField
    var actionMode: ActionMode? = null

    lateinit var activeRecycler: RecyclerView
    lateinit var downloadsRecycler: RecyclerView
    lateinit var txtActiveTitle: TextView
    lateinit var txtEmpty: TextView
    lateinit var activeAdapter: ActiveDownloadAdapter
    lateinit var adapter: MediaAdapter

    val handler = Handler(Looper.getMainLooper())
    /**
     * Raised by one on each scheduleUpdate; the new value goes to the loader started by that call.
     */
    var refreshGeneration = 0L
    /**
     * Coroutine of the latest scheduled load; cancelled before a new one starts and in onPause.
     */
    var refreshJob: Job? = null

    val refreshRunnable = RefreshTask(15, this)

    /**
     * Active count from the last updateActiveList; -1 until the first call, so that call never
     * counts as a drop.
     */
    var lastActiveCount = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)

        activeRecycler = findViewById(R.id.activeDownloadsRecycler)
        downloadsRecycler = findViewById(R.id.downloadsRecycler)
        txtActiveTitle = findViewById(R.id.txtActiveTitle)
        txtEmpty = findViewById(R.id.txtEmpty)

        activeRecycler.layoutManager = LinearLayoutManager(this)
        downloadsRecycler.layoutManager = LinearLayoutManager(this)

        activeAdapter = ActiveDownloadAdapter(
            DownloadTaskAction(this, 0),
            DownloadTaskAction(this, 1)
        )

        activeRecycler.adapter = activeAdapter

        // Fills the active list now; the downloaded list is loaded by scheduleUpdate in onResume.
        updateActiveList()
        txtEmpty.visibility = View.GONE
        downloadsRecycler.visibility = View.VISIBLE
        val openedOffline =
            intent.getBooleanExtra("opened_offline", false)

        val openedFromNotification =
            intent.getBooleanExtra("opened_from_notification", false)

        // The callback is bound to this activity's lifecycle, starts enabled, and gets both intent
        // flags, each false when its extra is missing.
        onBackPressedDispatcher.addCallback(this, true, BackPressCallback(openedOffline, this, openedFromNotification))
    }



    override fun onPause() {
        // Stops the queued RefreshTask and the running load while the activity is paused.
        handler.removeCallbacks(refreshRunnable)

        refreshJob?.cancel(null)
        refreshJob = null

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Reload the downloaded list at once.
        scheduleUpdate()

        // Removing first keeps at most one copy of refreshRunnable queued across repeated resumes.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

    fun cancelDownload(taskId: String) {
        // From API 34 the download is cancelled through JobScheduler by an id derived from the
        // task id; below that, through WorkManager.
        if (Build.VERSION.SDK_INT >= 34) {
            val jobScheduler =
                getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // job id is the task id's positive hash, never below 1
            val jobId =
                (taskId.hashCode() and 0x7fffffff).let { id -> if (id < 1) 1 else id }
            // For example, a hash of -1 masks to 2147483647, and a hash of 0 or Int.MIN_VALUE
            // masks to 0 and becomes 1.
            jobScheduler.cancel(jobId)
        } else {
            // cancel all work tagged with this download
            val workManager = WorkManager.getInstance(this)
            // For task id abc the tag is download_abc.
            val tag = "download_$taskId"
            workManager.cancelAllWorkByTag(tag)
        }
    }

    fun updateActiveList() {
        val tasks = loadTasks(this)
        val activeTasks = tasks.filter { !it.isCompleted }

        val previousCount = lastActiveCount

        val currentCount = activeTasks.size

        // A drop, say from 3 active tasks to 2, means a task left the active list, so the
        // downloaded list is reloaded; a rise, or the first call with -1, reloads nothing.
        if (previousCount >= 0 && currentCount < previousCount) {
            scheduleUpdate()
        }

        lastActiveCount =
            currentCount

        activeAdapter.items =
            activeTasks

        activeAdapter.notifyDataSetChanged()

        if (activeTasks.isEmpty()) {

            txtActiveTitle.visibility =
                View.GONE

            activeRecycler.visibility =
                View.GONE

        } else {

            txtActiveTitle.visibility =
                View.VISIBLE

            activeRecycler.visibility =
                View.VISIBLE
        }
    }

    fun scheduleUpdate() {
        // The value is copied before launching, so the loader keeps the number current at launch
        // even if later calls raise the counter.
        refreshGeneration++
        val generation = refreshGeneration

        refreshJob?.cancel(null)

        refreshJob = lifecycleScope.launch {
            DownloadListLoader(
                generation,
                this@DA
            ).load()
        }
    }

    /** Re-reads the task store: the active list now and the downloaded list in a new load. */
    fun refreshList() {
        updateActiveList()
        scheduleUpdate()
    }

    /** Shows the number of selected downloads as the title of the selection mode, if one is shown. */
    fun updateTitle() {
        // Counts 0 until adapter is set; otherwise the size of adapter.shared, read as a set.
        val count = if (::adapter.isInitialized) (adapter.shared as Set<*>).size else 0
        actionMode?.title = "$count selected"
    }

    /** Plays a downloaded video offline: the player opens the download's master playlist. */
    fun openDownloadedItem(item: DownloadedItem) {
        val intent = Intent(this, PA::class.java)
        intent.putExtra("player_mode", "offline")
        intent.putExtra("video_path", item.uri.toString())
        intent.putExtra("title", item.name)
        startActivity(intent)
    }

    /** Starts the selection mode at the first selected download and ends it when none is left. */
    fun onDownloadSelectionChanged(count: Int) {
        // A count of zero or below ends the mode rather than showing 0 selected.
        if (count <= 0) {
            actionMode?.finish()
            return
        }
        if (actionMode == null) {
            actionMode = startActionMode(DownloadActionModeCallback(this))
        }
        updateTitle()
    }

}
