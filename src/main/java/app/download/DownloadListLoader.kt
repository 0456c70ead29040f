/*
 * Builds the list of finished downloads off the main thread, then installs it in the activity's
 * recycler. After loading, the generation passed in is compared with activity.refreshGeneration,
 * so a load that finishes after a newer one has started is dropped instead of overwriting it.
 */
package app.download

import android.view.View
import com.lornelor.`in`.DA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadListLoader(
    private val generation: Long,
    private val activity: DA
) {
    suspend fun load() {
        val items = withContext(Dispatchers.IO) {
            // Completed tasks with a playable file become DownloadedItems, newest first.
            val toItem = DownloadTaskAction(activity, this)
            loadTasks(activity).filter { it.isCompleted }
                .mapNotNull { toItem.invoke(it) as DownloadedItem? }
                .sortedWith(SortComparator(0))
        }
        // Also skips all view work once the activity is finishing or destroyed.
        if (generation != activity.refreshGeneration || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // An empty list shows the empty-state text and hides the recycler, and the reverse when
        // there are items.
        activity.txtEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        activity.downloadsRecycler.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        val adapter = MediaAdapter(
            items,
            activity::openDownloadedItem,
            activity::onDownloadSelectionChanged
        )
        activity.adapter = adapter
        activity.downloadsRecycler.adapter = adapter
    }
}
