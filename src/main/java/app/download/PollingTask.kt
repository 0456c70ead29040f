/*
 * Mode 0 polls downloads directly. Any other mode runs the same poll under a 2.5-second timeout
 * and returns false when time runs out.
 */
package app.download

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private class PollingTask(
    private val mode: Int,
    private val items: List<Any?>
) {
    suspend fun run(): Any? = when (mode) {
        0 -> pollDownloads(items)
        else -> try {
            withTimeout(2_500L) { PollingTask(0, items).run() as Boolean }
        } catch (e: TimeoutCancellationException) {
            false
        }
    }
}
