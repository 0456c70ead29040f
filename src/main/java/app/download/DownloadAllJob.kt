/*
 * Starts one coroutine per segment in the caller's scope on Dispatchers.IO, then waits for all of
 * them. Each coroutine runs a ChunkDownloader with the same semaphore, counters, progress band and
 * callback. The semaphore, not the number of coroutines, limits how many downloads run at once.
 * The percentage reaches maxPercent only when the shared completed counter reaches totalCount.
 */
package app.download

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class DownloadAllJob(
    private val items: List<Segment>,
    private val semaphore: Semaphore,
    private val segmentDir: File,
    private val trackToken: String,
    private val downloader: HlsDownloader,
    private val completed: AtomicInteger,
    private val bytesDone: AtomicLong,
    private val totalCount: Int,
    private val maxPercent: Int,
    private val minPercent: Int,
    private val onProgress: suspend (Int, Long, Long, String) -> Unit,
    private val label: String
) {
    /**
     * awaitAll rethrows the first failure. Because these are async children of scope, a failed
     * download also cancels the scope's other children unless the scope uses a supervisor.
     */
    suspend fun run(scope: CoroutineScope) = items.map { segment ->
        scope.async(Dispatchers.IO) {
            ChunkDownloader(
                semaphore = semaphore,
                segmentDir = segmentDir,
                trackToken = trackToken,
                segment = segment,
                downloader = downloader,
                completed = completed,
                bytesDone = bytesDone,
                totalCount = totalCount,
                maxPercent = maxPercent,
                minPercent = minPercent,
                onProgress = onProgress,
                label = label
            ).run()
        }
    }.awaitAll()
}
