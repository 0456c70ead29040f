package com.lornelor.`in`

import a.a_2
import android.app.job.JobScheduler
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import androidx.lifecycle.i0_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.ActiveDownloadAdapter
import app.download.BackPressCallback
import app.download.DownloadListLoader
import app.download.DownloadTaskAction
import app.download.MediaAdapter
import app.download.loadTasks
import app.tasks.RefreshTask
import fa.l_2
import g.j_2
import m9.f_2
import o9.b0_2
import o9.o1_2
import r4.u_2

class DA : j_2() {

    companion object {
        const val INITIAL = 0x00000000
    }

    var actionMode: ActionMode? = null

    lateinit var activeRecycler: RecyclerView
    lateinit var downloadsRecycler: RecyclerView
    lateinit var txtActiveTitle: TextView
    lateinit var txtEmpty: TextView
    lateinit var activeAdapter: ActiveDownloadAdapter
    lateinit var downloadsAdapter: MediaAdapter

    val handler = Handler(Looper.getMainLooper())
    var refreshGeneration = 0L
    var refreshJob: o1_2? = null

    val refreshRunnable = RefreshTask(15, this)

    /**
     * -1 marks that no list has been loaded yet.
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

        // This must come after activeAdapter and the views are assigned, because reading an unset
        // lateinit property throws.
        updateActiveList()
        // The downloads list is shown at creation whatever it holds, and txtEmpty starts hidden.
        txtEmpty.visibility = View.GONE
        downloadsRecycler.visibility = View.VISIBLE
        val openedOffline =
            intent.getBooleanExtra("opened_offline", false)

        val openedFromNotification =
            intent.getBooleanExtra("opened_from_notification", false)

        a_2.b(i(), this, BackPressCallback(openedOffline, this, openedFromNotification))
    }



    override fun onPause() {
        // This stops both the posted refresh and any running load while the screen is paused.
        handler.removeCallbacks(refreshRunnable)

        refreshJob?.e(null)
        refreshJob = null

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // 🔥 FORCE IMMEDIATE REFRESH
        scheduleUpdate()

        // Removing first keeps at most one refreshRunnable queued across repeated resumes.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

    fun cancelDownload(taskId: String) {
        if (Build.VERSION.SDK_INT >= 34) {
            val jobScheduler =
                getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // job id is the task id's positive hash, never below 1
            val jobId =
                (taskId.hashCode() and 0x7fffffff).let { id -> if (id < 1) 1 else id }
            // A hash of -1 gives 2147483647, while 0 or Int.MIN_VALUE masks to 0 and becomes 1.
            // Only a job scheduled under this same id is cancelled.
            jobScheduler.cancel(jobId)
        } else {
            // cancel all work tagged with this download
            val workManager = u_2.Y(this)
            val tag = "download_$taskId"
            val tracer = workManager.g.m
            val label = "CancelWorkByTag_$tag"
            val executor = workManager.i_2.k as z3.u_2
            l_2.D(tracer, label, executor, f_2(6, workManager, tag))
        }
    }

    fun updateActiveList() {
        val tasks = loadTasks(this)
        val activeTasks = tasks.filter { !it.isCompleted }

        val previousCount = lastActiveCount

        val currentCount = activeTasks.size

        // A drop, such as 3 active tasks to 2, reloads the download list. The first load never
        // triggers it.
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
        // Each call takes a new generation number for the loader and cancels the previous job
        // before replacing it.
        refreshGeneration++
        val generation = refreshGeneration

        refreshJob?.e(null)

        refreshJob = b0_2.r(
            i0_2.b(this),
            null,
            null,
            DownloadListLoader(
                generation,
                this,
                null
            ),
            3
        )
    }

}
