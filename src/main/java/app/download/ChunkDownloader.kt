/*
 * Downloads one segment while holding a permit from the shared semaphore, then reports progress
 * for the whole batch. If a non-empty file already sits at the segment's target path, its length
 * is counted and nothing is fetched. Every chunk in a batch updates the same counters and the same
 * sampling fields on the downloader. Each report therefore reflects all chunks finished so far, in
 * the order they finished.
 */
package app.download

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class ChunkDownloader(
    private val semaphore: Semaphore,
    private val segmentDir: File,
    private val trackToken: String,
    private val segment: Segment,
    private val downloader: HlsDownloader,
    private val completed: AtomicInteger,
    private val bytesDone: AtomicLong,
    private val totalCount: Int,
    private val maxPercent: Int,
    private val minPercent: Int,
    private val onProgress: suspend (Int, Long, Long, String) -> Unit,
    private val label: String
) {
    suspend fun run() {
        semaphore.withPermit {
            val target = segmentFile(segmentDir, trackToken, segment.index)
            // A zero-length file counts as not downloaded, so it is fetched again.
            val size = if (target.exists() && target.length() > 0L) {
                target.length()
            } else {
                downloader.downloadWithRetry(segment.url, target)
            }

            // Atomic updates give each chunk its own completed count and running byte total, even
            // when chunks finish at the same moment.
            val doneCount = completed.incrementAndGet()
            val totalWritten = bytesDone.addAndGet(size)

            // Recompute the transfer rate at most once per second
            synchronized(downloader) {
                val now = System.currentTimeMillis()
                val elapsedMs = now - downloader.lastSampleTimeMillis
                if (elapsedMs >= 1_000L) {
                    val delta = totalWritten - downloader.lastSampleBytes
                    downloader.speedBytesPerSecond = when {
                        // For example, 3,000,000 more bytes over 1,500 ms gives 2,000,000 bytes
                        // per second.
                        elapsedMs > 0L && delta >= 0L -> (delta * 1_000L) / elapsedMs
                        else -> 0L
                    }
                    downloader.lastSampleBytes = totalWritten
                    downloader.lastSampleTimeMillis = now
                }
            }

            val segmentPercent = when {
                totalCount > 0 -> ((doneCount * 100f) / totalCount).toInt()
                else -> 0
            }.clamp(0, 100)

            // Maps the batch's own 0–100 into the caller's band. With minPercent 20, maxPercent 60
            // and 5 of 10 segments done, 50 becomes 20 + 50*40/100 = 40.
            val targetPercent = (minPercent + (segmentPercent * (maxPercent - minPercent) / 100f))
                .toInt()
                .clamp(minPercent, maxPercent)

            // The reported speed is the last sampled value, so it can be up to a second old.
            onProgress(targetPercent, totalWritten, downloader.speedBytesPerSecond, label)
        }
    }
}
