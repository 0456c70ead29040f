/*
 * Downloads an HLS stream into app storage and builds local playlists that a player can open from
 * disk. downloadPlaylist drives the run: it fetches or reuses the video playlist and an optional
 * audio playlist, and parseSegments turns each into an indexed Segment list. The segments are
 * downloaded into per-track hidden folders through DownloadAllJob. rewriteLocalPlaylist then swaps
 * every remote segment and key URI for a file URI, and a master playlist ties the tracks together.
 * Every file transfer goes through downloadWithRetry, which retries throttling and network
 * failures with backoff and stops at once when storage is low.
 */
package app.download

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class HlsDownloader(
    val context: Context
) {
    companion object {
        /**
         * Free-space floor of 256 MiB (268,435,456 bytes), checked before and during every
         * transfer.
         */
        private const val MIN_FREE_BYTES = 256L * 1024L * 1024L
    }

    // Timeouts are in seconds; redirects are followed.
    val httpClient = (
        OkHttpClient.Builder().apply {
            connectTimeout(20L, TimeUnit.SECONDS)
            readTimeout(60L, TimeUnit.SECONDS)
            followRedirects(true)
            followSslRedirects(true)
        }
    ).build()

    /**
     * These sampling fields belong to the instance, so every download run on the same
     * HlsDownloader shares them. downloadPlaylist resets all three at its start.
     */
    var lastSampleBytes = 0L
    var speedBytesPerSecond = 0L
    var lastSampleTimeMillis = 0L

    suspend fun downloadPlaylist(
        downloadId: String,
        videoUrl: String,
        audioUrl: String?,
        videoPlaylistPath: String?,
        audioPlaylistPath: String?,
        threadCount: Int,
        progressReporter: suspend (Int, Long, Long, String) -> Unit
    ): DownloadResult {
        // The sampling state is reset before anything is reported, so a second run on this
        // instance does not start from the previous run's speed.
        lastSampleTimeMillis = System.currentTimeMillis()
        lastSampleBytes = 0L
        speedBytesPerSecond = 0L
        progressReporter(0, 0L, 0L, "Checking link...")

        val videoPlaylist = fetchPlaylist(videoUrl, videoPlaylistPath)
        // Segments are resolved against finalUrl, so relative segment paths follow the URL the
        // playlist text was actually taken from.
        val videoSegments = parseSegments(videoPlaylist.finalUrl, videoPlaylist.text)

        if (videoSegments.isEmpty()) {
            throw IllegalStateException("No video segments found")
        }

        var audioPlaylist: FetchedPlaylist? = null
        var audioSegments: List<Segment> = emptyList()

        // A blank or null audioUrl skips audio entirely. An audio playlist that parses to zero
        // segments is fetched but then ignored by every later step.
        if (!audioUrl.isNullOrBlank()) {
            progressReporter(0, 0L, 0L, "Checking audio...")
            audioPlaylist = fetchPlaylist(audioUrl, audioPlaylistPath)
            audioSegments = parseSegments(audioPlaylist.finalUrl, audioPlaylist.text)
        }

        val movieDir = getMovieDirectory(context, downloadId)
        val mediaBaseDir = getDownloadDir(context, downloadId)
        val internalVideoDir = File(mediaBaseDir, ".2d6a71")
        val internalAudioDir = File(mediaBaseDir, ".70bf34")

        // The directories are created before the space check, so StatFs queries the real target
        // folder rather than falling back to its parent.
        movieDir.mkdirs()
        internalVideoDir.mkdirs()
        if (audioSegments.isNotEmpty()) {
            internalAudioDir.mkdirs()
        }
        ensureFreeSpace(movieDir)

        val videoDone = AtomicInteger(0)
        val audioDone = AtomicInteger(0)
        // One byte counter is shared by the video and audio jobs, so reported totals keep growing
        // across both tracks.
        val completedBytes = AtomicLong(0)

        progressReporter(0, 0L, 0L, "Downloading...")
        // coroutineScope returns only after every segment job finishes, and a failure cancels the
        // remaining siblings. This keeps video fully on disk before audio starts.
        coroutineScope {
            DownloadAllJob(
                items = videoSegments,
                semaphore = Semaphore(threadCount.coerceIn(1, 16)),
                segmentDir = internalVideoDir,
                trackToken = "v",
                downloader = this@HlsDownloader,
                completed = videoDone,
                bytesDone = completedBytes,
                totalCount = videoSegments.size,
                maxPercent = 95,
                minPercent = 0,
                onProgress = progressReporter,
                label = "Downloading..."
            ).run(this)
        }

        if (audioSegments.isNotEmpty()) {
            progressReporter(95, completedBytes.get(), speedBytesPerSecond, "Finishing download...")
            coroutineScope {
                DownloadAllJob(
                    items = audioSegments,
                    semaphore = Semaphore(threadCount.coerceIn(1, 16)),
                    segmentDir = internalAudioDir,
                    trackToken = "a",
                    downloader = this@HlsDownloader,
                    completed = audioDone,
                    bytesDone = completedBytes,
                    totalCount = audioSegments.size,
                    maxPercent = 100,
                    minPercent = 95,
                    onProgress = progressReporter,
                    label = "Finishing download..."
                ).run(this)
            }
        }

        progressReporter(100, completedBytes.get(), 0L, "Finalizing download...")

        val keyDir = File(mediaBaseDir, ".8ac951")
        val videoLocalPlaylist = File(mediaBaseDir, ".36f9b0")
        // Rewriting happens only after all downloads, because it checks that every indexed segment
        // file exists and is non-empty.
        rewriteLocalPlaylist(
            remoteText = videoPlaylist.text,
            baseUrl = videoPlaylist.finalUrl,
            localDir = internalVideoDir,
            keyDir = keyDir,
            trackToken = "v",
            segmentCount = videoSegments.size,
            outFile = videoLocalPlaylist
        )

        // The audio playlist is written only when audio segments were found; otherwise
        // audioLocalPlaylist stays null and the master playlist lists video alone.
        val audioLocalPlaylist = audioPlaylist?.takeIf { audioSegments.isNotEmpty() }?.let { fetchedAudio ->
            File(mediaBaseDir, ".c7415e").also { outFile ->
                rewriteLocalPlaylist(
                    remoteText = fetchedAudio.text,
                    baseUrl = fetchedAudio.finalUrl,
                    localDir = internalAudioDir,
                    keyDir = keyDir,
                    trackToken = "a",
                    segmentCount = audioSegments.size,
                    outFile = outFile
                )
            }
        }

        val masterPlaylist = File(mediaBaseDir, ".0a93d8")
        val videoUri = Uri.fromFile(videoLocalPlaylist).toString()

        // With audio, the stream entry names the "selected-audio" group so a player pairs the
        // local video playlist with the local audio rendition. BANDWIDTH is a fixed value in both
        // variants.
        val masterText = if (audioLocalPlaylist != null) {
            val audioUri = Uri.fromFile(audioLocalPlaylist).toString()
            """
                #EXTM3U
                #EXT-X-VERSION:3
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="selected-audio",NAME="Selected",DEFAULT=YES,AUTOSELECT=YES,URI="$audioUri"
                #EXT-X-STREAM-INF:BANDWIDTH=10000000,AUDIO="selected-audio"
                $videoUri
                """.trimIndent()
        } else {
            """
                #EXTM3U
                #EXT-X-VERSION:3
                #EXT-X-STREAM-INF:BANDWIDTH=10000000
                $videoUri
                """.trimIndent()
        }

        // A trailing newline is added because trimIndent removes the final line break.
        masterPlaylist.writeText(masterText + "\n")

        progressReporter(100, completedBytes.get(), 0L, "Download ready")
        return DownloadResult(
            movieDir,
            internalVideoDir,
            internalAudioDir.takeIf { audioSegments.isNotEmpty() },
            masterPlaylist,
            completedBytes.get()
        )
    }

    /**
     * The check throws only for a known amount below the floor. An unknown amount (-1) passes, so
     * for example 100 MB free throws while a failed StatFs lets the download continue.
     */
    fun ensureFreeSpace(path: File) {
        val available = getAvailableStorage(path)
        if (available in 0 until MIN_FREE_BYTES) {
            throw NotEnoughStorageException(null)
        }
    }

    fun getAvailableStorage(path: File): Long {
        return try {
            // StatFs needs an existing path, so a missing file is measured through its parent, or
            // through the app files directory when it has no parent.
            val target = if (path.exists()) {
                path
            } else {
                path.parentFile ?: context.filesDir
            }
            StatFs(target.absolutePath).availableBytes
        } catch (e: Exception) {
            Log.w("HLS_STORAGE", "Unable to query available storage", e)
            -1L
        }
    }

    suspend fun fetchPlaylist(url: String, cachePath: String?): FetchedPlaylist {
        // A cached playlist is reused only if it looks like an M3U file.
        if (!cachePath.isNullOrBlank()) {
            val cacheFile = File(cachePath)
            if (cacheFile.exists() && cacheFile.length() > 0L) {
                val cached = withContext(Dispatchers.IO) { cacheFile.readText() }
                if (cached.removePrefix("\uFEFF").trimStart().startsWith("#EXTM3U", ignoreCase = true)) {
                    return FetchedPlaylist(cached, url)
                }
            }
        }
        return withContext(Dispatchers.IO) { UniversalMediaExtractor.fetchText(url) }
    }

    suspend fun downloadSegments(
        segments: List<Segment>,
        outputDir: File,
        trackToken: String,
        concurrency: Int,
        completed: AtomicInteger,
        total: Int,
        bytesDone: AtomicLong,
        percentStart: Int,
        percentEnd: Int,
        statusText: String,
        onProgress: suspend (Int, Long, Long, String) -> Unit
    ) {
        // Concurrency is clamped to the same 1..16 range that downloadPlaylist uses.
        val safeConcurrency = concurrency.coerceIn(1, 16)
        val semaphore = Semaphore(safeConcurrency)
        coroutineScope {
            segments.map { segment ->
                async(Dispatchers.IO) {
                    semaphore.withPermit {
                        val localFile = segmentFile(outputDir, trackToken, segment.index)
                        val bytes = downloadWithRetry(segment.url, localFile)
                        val doneBytes = bytesDone.addAndGet(bytes)
                        val doneCount = completed.incrementAndGet()
                        // Multiplying before dividing keeps integer precision: with a 0..95 band,
                        // 3 of 10 done gives 0 + 95*3/10 = 28. A total of zero jumps straight to
                        // percentEnd.
                        val progressPercent = if (total == 0) {
                            percentEnd
                        } else {
                            percentStart + ((percentEnd - percentStart) * doneCount / total)
                        }
                        // The third argument is the last transfer rate measured by ChunkDownloader.
                        onProgress(progressPercent, doneBytes, speedBytesPerSecond, statusText)
                    }
                }
            }.awaitAll()
        }
    }

    suspend fun downloadWithRetry(url: String, output: File): Long {
        // With the doubling below and its 30 s cap, network waits run 2, 4, 8, 16 and then 30
        // seconds for each later attempt.
        val maxAttempts = 8
        var delayMs = 2_000L
        // Data is written to a hidden temp file that replaces the output only when complete.
        val temp = File(output.parentFile, "." + output.name + ".p")
        var attempt = 0
        while (true) {
            attempt++
            try {
                // A leftover partial file from an earlier attempt is removed, so each attempt
                // starts from an empty temp file.
                if (temp.exists()) temp.delete()
                ensureFreeSpace(output.parentFile ?: output)

                val request = Request.Builder().apply {
                    url(url)
                    get()
                }.build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.code == 429 || response.code == 502 || response.code == 503 || response.code == 504) {
                        if (attempt >= maxAttempts) {
                            throw IOException("HTTP ${response.code}")
                        }

                        // Only a numeric seconds value is honored, so "Retry-After: 5" gives 5000
                        // ms. A date form does not parse and falls back to the current backoff.
                        val retryAfterMs = response.header("Retry-After")
                            ?.toLongOrNull()
                            ?.times(1_000L)

                        val waitMs = retryAfterMs ?: delayMs

                        Log.d(
                            "HLS_RETRY",
                            "Temporary HTTP ${response.code}. Retry $attempt/$maxAttempts after ${waitMs}ms"
                        )

                        // Throwing lets the shared catch delete the temp file and perform the wait
                        // in one place.
                        throw RetryAfterException(waitMs)
                    }

                    // Other non-success codes, such as 404, are not retried.
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code}")
                    }
                    val body = response.body ?: throw IOException("Empty segment")

                    temp.outputStream().buffered().use { out ->
                        val buffer = ByteArray(64 * 1024)

                        body.source().inputStream().buffered().use { input ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Space is rechecked before each buffer of up to 64 KiB is
                                // written, so a filling disk aborts mid-segment instead of writing
                                // to exhaustion.
                                ensureFreeSpace(temp.parentFile ?: temp)
                                out.write(buffer, 0, read)
                            }
                            out.flush()
                        }
                    }
                }

                // A zero-length body counts as a failure and goes through the catch like any other
                // exception.
                if (temp.length() <= 0L) {
                    throw IOException("Downloaded empty segment")
                }

                if (output.exists()) {
                    output.delete()
                }
                // If the rename fails, the temp file is copied and then removed, so the output
                // still ends up complete.
                if (!temp.renameTo(output)) {
                    temp.copyTo(output)
                    temp.delete()
                }
                // The returned size is the final file's length, which callers add to the shared
                // byte counter.
                return output.length()
            } catch (e: Exception) {
                temp.delete()
                when (e) {
                    is RetryAfterException -> {
                        // The server-requested wait is clamped to 2..30 seconds, so "Retry-After:
                        // 120" waits 30 s. The fallback backoff still doubles for later attempts.
                        delay(e.waitMillis.coerceIn(2_000L, 30_000L))
                        delayMs = minOf(delayMs * 2, 30_000L)
                    }

                    is UnknownHostException,
                    is SocketTimeoutException,
                    is ConnectException -> {
                        // Network errors retry until the eighth attempt and then propagate
                        // unchanged.
                        if (attempt >= maxAttempts) throw e
                        delay(minOf(delayMs, 30_000L))
                        delayMs = minOf(delayMs * 2, 30_000L)
                    }

                    is NotEnoughStorageException -> throw e

                    else -> {
                        // Up to eight levels of the cause chain are searched for out-of-space
                        // signs, so a disk-full error wrapped inside other exceptions still
                        // becomes NotEnoughStorageException. Anything else, including coroutine
                        // cancellation, is rethrown after the temp file is deleted.
                        var current: Throwable? = e
                        var depth = 0
                        while (depth < 8 && current != null) {
                            val message = current.message.orEmpty()
                            if (
                                message.contains("ENOSPC", ignoreCase = true) ||
                                message.contains("No space left on device", ignoreCase = true) ||
                                message.contains("not enough space", ignoreCase = true) ||
                                (current is ErrnoException && current.errno == OsConstants.ENOSPC)
                            ) {
                                getAvailableStorage(output.parentFile ?: output)
                                throw NotEnoughStorageException(e)
                            }
                            current = current.cause
                            depth++
                        }
                        throw e
                    }
                }
            }
        }
    }

    fun parseSegments(baseUrl: String, playlist: String): ArrayList<Segment> {
        val lines = playlist.lines()
        val segments = ArrayList<Segment>()
        // The duration from #EXTINF is held until the next URI line consumes it, and it is then
        // reset so a segment without its own tag gets 0.0.
        var pendingDuration = 0.0

        for (rawLine in lines) {
            val line = rawLine.trim()
            when {
                line.isBlank() -> Unit

                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    // "#EXTINF:9.009,Title" yields "9.009". An unparseable value becomes 0.0
                    // instead of failing.
                    val durationText = line
                        .substringAfter(":")
                        .substringBefore(",")

                    pendingDuration = durationText.toDoubleOrNull() ?: 0.0
                }

                line.startsWith("#EXT-X-BYTERANGE:", ignoreCase = true) -> {
                    // error() throws IllegalStateException, so playlists using byte ranges or init
                    // maps stop the whole download before any segment is fetched.
                    error("Byte-range HLS is not implemented yet")
                }

                line.startsWith("#EXT-X-MAP:", ignoreCase = true) -> {
                    error("fMP4 EXT-X-MAP HLS is not implemented yet")
                }

                // Any other tag or comment is skipped, including #EXT-X-KEY, which only
                // rewriteLocalPlaylist handles.
                line.startsWith("#") -> Unit

                else -> {
                    segments.add(
                        Segment(
                            segments.size,
                            resolveSegmentUrl(baseUrl, line),
                            pendingDuration
                        )
                    )
                    pendingDuration = 0.0
                }
            }
        }
        return segments
    }

    fun resolveSegmentUrl(baseUrl: String, url: String): String {
        // Surrounding quotes are stripped and backslashes become forward slashes before the scheme
        // test.
        val cleaned = url.trim().trim('"', '\'').replace("\\", "/")
        if (!cleaned.startsWith("http://", ignoreCase = true) && !cleaned.startsWith("https://", ignoreCase = true)) {
            val base: HttpUrl? = try {
                baseUrl.toHttpUrl()
            } catch (e: IllegalArgumentException) {
                null
            }
            if (base == null) {
                throw IllegalArgumentException("Invalid playlist URL")
            }
            val resolvedBuilder: HttpUrl.Builder? = try {
                base.newBuilder(cleaned)
            } catch (e: IllegalArgumentException) {
                null
            }
            val resolved = resolvedBuilder?.build() ?: throw IllegalArgumentException("Unable to resolve segment URL")
            return resolved.toString()
        }
        return cleaned
    }

    suspend fun rewriteLocalPlaylist(
        remoteText: String,
        baseUrl: String,
        localDir: File,
        keyDir: File,
        trackToken: String,
        segmentCount: Int,
        outFile: File
    ) {
        val out = StringBuilder()
        var segmentIndex = 0
        var keyIndex = 0

        for (rawLine in remoteText.lines()) {
            val line = rawLine.trim()

            if (line.startsWith("#EXT-X-KEY:", ignoreCase = true) && line.contains("URI=", ignoreCase = true)) {
                // The match is made on rawLine so that its range lines up with the string passed
                // to replaceRange below. A key tag without a quoted URI is copied unchanged.
                val keyUriMatch = Regex("URI=\"([^\"]+)\"", RegexOption.IGNORE_CASE).find(rawLine)
                if (keyUriMatch == null) {
                    out.append(rawLine).append('\n')
                    continue
                }
                val keyUrl = resolveSegmentUrl(baseUrl, keyUriMatch.groupValues[1])
                check(keyDir.exists() || keyDir.mkdirs()) { "Unable to create HLS key folder" }
                // The key file name is computed by sha256 from the track token and the key's
                // position, so video and audio keys never collide and a repeated run maps the same
                // key to the same file.
                val localKey = File(keyDir, sha256("key|$trackToken|$keyIndex"))
                keyIndex++
                if (!localKey.exists() || localKey.length() <= 0L) {
                    // An existing non-empty key file is reused instead of being downloaded again.
                    downloadWithRetry(keyUrl, localKey)
                }

                // Point the key URI at the downloaded local copy.
                val replacement = "URI=\"${Uri.fromFile(localKey)}\""
                out.append(rawLine.replaceRange(keyUriMatch.range, replacement))
                    .append('\n')
            } else if (line.isBlank() || line.startsWith("#")) {
                out.append(rawLine).append('\n')
            } else {
                // Non-tag lines are counted in the same order parseSegments used, so the Nth URI
                // maps to the file saved for segment N.
                check(segmentIndex < segmentCount) { "Playlist segment count mismatch" }
                val localSegment = segmentFile(localDir, trackToken, segmentIndex)
                segmentIndex++
                check(localSegment.exists() && localSegment.length() > 0L) {
                    "Missing local segment ${segmentIndex - 1}"
                }
                out.append(Uri.fromFile(localSegment).toString()).append('\n')
            }
        }

        // The final count must equal the parsed count exactly; any difference means the playlist
        // text and the downloaded segments disagree, and no file is written.
        check(segmentIndex == segmentCount) {
            "Local playlist rewrite mismatch: $segmentIndex / $segmentCount"
        }
        outFile.writeText(out.toString())
    }
}
