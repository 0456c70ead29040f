package app.tasks

import com.lornelor.`in`.DA

/**
 * Live progress on the downloads screen: refreshes the active list, then posts itself again on the
 * screen's handler. DA posts it in onResume and removes it in onPause. [kind] is the number the
 * screen creates it with (15); it selects nothing else.
 */
class RefreshTask(
    private val kind: Int,
    private val activity: DA
) : Runnable {

    override fun run() {
        activity.updateActiveList()
        // Reposting after the update keeps exactly one pending run. The loop stops only when DA
        // removes the callbacks.
        activity.handler.postDelayed(this, INTERVAL_MS)
    }

    companion object {
        /** Time between two refreshes of the active list. */
        const val INTERVAL_MS = 1000L
    }
}
