package app.download

import android.view.View
import com.lornelor.`in`.DA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class DownloadListLoader(
    private val sessionId: Long,
    private val activity: DA
) {
    suspend fun load() {
        val tasks = withContext(Dispatchers.IO) { loadTasks(activity) }
        // The result is dropped if a newer load started or the activity is closing, so stale lists
        // never replace current ones.
        if (sessionId != activity.currentSessionId || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // Shows the empty text and hides the list when there are no tasks, and the reverse
        // otherwise.
        activity.txtEmpty.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
        activity.downloadsRecycler.visibility = if (tasks.isEmpty()) View.GONE else View.VISIBLE
        val adapter = MediaAdapter(
            tasks,
            onItemClick = activity::openDownloadedItem,
            onSelectionChanged = activity::onDownloadSelectionChanged
        )
        activity.downloadsAdapter = adapter
        activity.downloadsRecycler.adapter = adapter
    }
}
