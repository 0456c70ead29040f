package app.download

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Monitor for every load-modify-save of the stored task list. */
@JvmField
val LOCK = Any()

private const val PREFS_NAME = "downloads"
private const val KEY_TASKS = "tasks"

// Masks for DownloadTaskState.copy: a set bit keeps the stored value of that field.
private const val KEEP_PROGRESS = 256
/**
 * KEEP_PROGRESS through KEEP_OUTPUT are single distinct bits, so they combine with or.
 */
private const val KEEP_BYTES = 512
private const val KEEP_SPEED = 1024
private const val KEEP_QUEUED = 4096
private const val KEEP_PAUSED = 8192
private const val KEEP_COMPLETED = 16384
private const val KEEP_FAILED = 32768
private const val KEEP_CANCELLED = 65536
private const val KEEP_OUTPUT = 131072
/**
 * Keeps every field; a caller clears one bit with "and inv()" to take only that field from the
 * arguments.
 */
private const val KEEP_ALL = KEEP_PROGRESS or KEEP_BYTES or KEEP_SPEED or KEEP_QUEUED or KEEP_PAUSED or
    KEEP_COMPLETED or KEEP_FAILED or KEEP_CANCELLED or KEEP_OUTPUT

/** Reads the stored tasks (SharedPreferences "downloads", key "tasks"); unreadable data gives an empty list. */
fun loadTasks(context: Context): ArrayList<DownloadTaskState> {
    val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TASKS, null)
    val tasks = ArrayList<DownloadTaskState>()
    // Null or blank stored text gives an empty list without parsing.
    if (raw.isNullOrBlank()) return tasks
    val array = try {
        JSONArray(raw)
    } catch (e: Exception) {
        // Corrupt stored text yields an empty list, and the next save then overwrites it.
        return tasks
    }
    for (i in 0 until array.length()) {
        // Entries that are not objects, or that have no id, are dropped.
        val item = array.optJSONObject(i) ?: continue
        val id = item.stringOrNull("id") ?: continue
        // Missing fields take defaults: threadCount 16, counts 0, flags false, and string fields
        // null.
        tasks.add(
            DownloadTaskState(
                id,
                item.optString("title", ""),
                item.stringOrNull("language"),
                item.optInt("threadCount", 16),
                item.stringOrNull("videoUrl"),
                item.stringOrNull("audioUrl"),
                item.stringOrNull("videoPlaylistPath"),
                item.stringOrNull("audioPlaylistPath"),
                item.optInt("progress", 0),
                item.optLong("downloadedBytes", 0L),
                item.optLong("speedBytesPerSecond", 0L),
                item.optString("status", ""),
                item.optBoolean("isQueued", false),
                item.optBoolean("isPaused", false),
                item.optBoolean("isCompleted", false),
                item.optBoolean("isFailed", false),
                item.optBoolean("isCancelled", false),
                item.stringOrNull("outputUri")
            )
        )
    }
    return tasks
}

@JvmName("loadTasksOnContext")
fun Context.loadTasks(): ArrayList<DownloadTaskState> = loadTasks(this)

/** Replaces the whole stored list. */
fun saveTasks(context: Context, tasks: List<DownloadTaskState>) {
    val array = JSONArray()
    for (task in tasks) {
        array.put(
            JSONObject()
                .put("id", task.id ?: JSONObject.NULL)
                .put("title", task.title)
                .put("language", task.language ?: JSONObject.NULL)
                .put("threadCount", task.threadCount)
                .put("videoUrl", task.videoUrl ?: JSONObject.NULL)
                .put("audioUrl", task.audioUrl ?: JSONObject.NULL)
                .put("videoPlaylistPath", task.videoPlaylistPath ?: JSONObject.NULL)
                .put("audioPlaylistPath", task.audioPlaylistPath ?: JSONObject.NULL)
                .put("progress", task.progress)
                .put("downloadedBytes", task.downloadedBytes)
                .put("speedBytesPerSecond", task.speedBytesPerSecond)
                .put("status", task.status ?: JSONObject.NULL)
                .put("isQueued", task.isQueued)
                .put("isPaused", task.isPaused)
                .put("isCompleted", task.isCompleted)
                .put("isFailed", task.isFailed)
                .put("isCancelled", task.isCancelled)
                .put("outputUri", task.outputUri ?: JSONObject.NULL)
        )
    }
    // The JSON is built outside the lock and only the write is guarded; apply writes to disk
    // asynchronously.
    synchronized(LOCK) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TASKS, array.toString())
            .apply()
    }
}

private fun JSONObject.stringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key)

/** Replaces the task with this id by change(task); an unknown id changes nothing. */
private inline fun updateTask(context: Context, id: String, change: (DownloadTaskState) -> DownloadTaskState) {
    // Load, change and save run under one lock, so updates made through LOCK cannot lose each
    // other's changes.
    synchronized(LOCK) {
        val tasks = loadTasks(context)
        val index = tasks.indexOfFirst { it.id == id }
        // With an unknown id nothing is written.
        if (index < 0) return
        tasks[index] = change(tasks[index])
        saveTasks(context, tasks)
    }
}

fun removeTask(context: Context, id: String) {
    synchronized(LOCK) {
        val tasks = loadTasks(context)
        if (tasks.removeAll { it.id == id }) {
            saveTasks(context, tasks)
        }
    }
}

fun setPaused(context: Context, id: String, paused: Boolean) {
    updateTask(context, id) {
        // Only isPaused takes the new value; every other field keeps its stored value.
        DownloadTaskState.copy(it, 0, 0L, 0L, it.status, false, paused, false, false, null, KEEP_ALL and KEEP_PAUSED.inv())
    }
}

@JvmName("setPausedOnContext")
fun Context.setPaused(id: String, paused: Boolean) = setPaused(this, id, paused)

fun Context.setQueued(id: String, queued: Boolean) {
    updateTask(this, id) {
        DownloadTaskState.copy(it, 0, 0L, 0L, it.status, queued, false, false, false, null, KEEP_ALL and KEEP_QUEUED.inv())
    }
}

fun getTask(context: Context, id: String): DownloadTaskState? = loadTasks(context).firstOrNull { it.id == id }

@JvmName("getTaskOnContext")
fun Context.getTask(id: String): DownloadTaskState? = getTask(this, id)

/** Marks the task completed at 100% with its playable file:// master playlist. */
fun markCompleted(context: Context, id: String, uri: String) {
    updateTask(context, id) {
        // Keeps only downloadedBytes: progress 100, speed 0, completed is the only true flag, and
        // the uri is set.
        DownloadTaskState.copy(it, 100, 0L, 0L, "Completed", false, false, true, false, uri, KEEP_BYTES)
    }
}

@JvmName("markCompletedOnContext")
fun Context.markCompleted(id: String, uri: String) = markCompleted(this, id, uri)

/** Marks the task failed with a readable message; its progress is kept. */
fun markFailed(context: Context, id: String, message: String) {
    updateTask(context, id) {
        // Keeps progress, bytes and output; speed drops to 0, and isFailed is the only flag left
        // set.
        DownloadTaskState.copy(it, 0, 0L, 0L, message, false, false, false, true, null, KEEP_PROGRESS or KEEP_BYTES or KEEP_OUTPUT)
    }
}

@JvmName("markFailedOnContext")
fun Context.markFailed(id: String, message: String) = markFailed(this, id, message)

/**
 * Writes a JPEG frame of the first video segment to the download folder's ".b51c77", the
 * thumbnail the downloads list shows. Nothing is written when no frame can be read.
 */
fun saveThumbnail(context: Context, id: String) {
    val dir = getDownloadDir(context, id)
    // With token "v" and index 0 this is the file "v0.seg" inside ".2d6a71".
    val firstSegment = segmentFile(File(dir, ".2d6a71"), "v", 0)
    if (!firstSegment.exists()) return
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(firstSegment.absolutePath)
        // If no frame can be read, this returns early and finally still releases the retriever.
        val frame = retriever.getFrameAtTime(0L) ?: return
        val target = File(dir, ".b51c77")
        target.outputStream().use { out ->
            frame.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        frame.recycle()
    } finally {
        retriever.release()
    }
}

/** Removes what a finished download no longer needs: its cached playlists and temp files. */
fun Context.cleanupDownload(id: String) {
    val task = getTask(this, id)
    // Blank playlist paths are skipped, and a task that is not found skips both lines.
    task?.videoPlaylistPath?.takeIf { it.isNotBlank() }?.let { File(it).delete() }
    task?.audioPlaylistPath?.takeIf { it.isNotBlank() }?.let { File(it).delete() }
    // Only dot-prefixed files ending in ".p" are removed; segments and the thumbnail stay.
    getDownloadDir(this, id).walkTopDown()
        .filter { it.isFile && it.name.startsWith(".") && it.name.endsWith(".p") }
        .forEach { it.delete() }
}

/** The private folder of one download. */
fun getDownloadDir(context: Context, id: String): File = File(File(context.filesDir, "downloads"), id)

/** The working folder of one download; the same folder as getDownloadDir. */
fun getMovieDirectory(context: Context, id: String): File = getDownloadDir(context, id)

/** Total size of all files under dir (0 when it does not exist). */
fun folderSize(dir: File): Long {
    if (!dir.exists()) return 0L
    // Sums every file in every subfolder; the folders themselves add nothing.
    return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}

/** The local file of segment index of a track ("v" video, "a" audio). */
fun segmentFile(dir: File, token: String, index: Int): File = File(dir, "$token$index.seg")

/** Lower-case hex SHA-256 of the UTF-8 text. */
fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Writes the stream session the player reads (intent extra "streaming_session_path"): a JSON object
 * with apiUrl, rawApiJson, episodeId and quality in filesDir/sessions. Returns the file.
 */
fun saveStreamSession(context: Context, content: StreamContent, episodeId: String?, quality: String?): File {
    val dir = File(context.filesDir, "sessions")
    // The result of mkdirs is not checked, so writeText throws if the folder still does not exist.
    dir.mkdirs()
    val json = JSONObject()
        .put("apiUrl", content.apiUrl ?: JSONObject.NULL)
        .put("rawApiJson", content.rawApiJson ?: JSONObject.NULL)
        .put("episodeId", episodeId ?: JSONObject.NULL)
        .put("quality", quality ?: JSONObject.NULL)
    // A random name keeps one session from overwriting another; this function never deletes older
    // files.
    val file = File(dir, "session_" + UUID.randomUUID() + ".json")
    file.writeText(json.toString())
    return file
}

/**
 * coerceIn throws when min is greater than max.
 */
fun Int.clamp(min: Int, max: Int): Int = coerceIn(min, max)

/** True while any of the given tasks is still running (not finished, failed, cancelled or paused). */
suspend fun pollDownloads(items: List<Any?>): Boolean =
    items.any { it is DownloadTaskState && !it.isCompleted && !it.isFailed && !it.isCancelled && !it.isPaused }
