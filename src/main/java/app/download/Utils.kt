/*
 * Persists the live progress of one download task and builds the notification that shows it.
 * updateProgress loads the whole task list, swaps in an updated copy of the matching task and
 * saves the list back, doing all three steps inside one block synchronized on LOCK. The Context
 * extension only forwards to it. buildProgressNotification makes sure the channel exists, then
 * turns progress, bytes and speed into the notification, with formatBytes producing the
 * human-readable sizes.
 */
package app.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lornelor.`in`.DA
import java.util.Locale

/**
 * The channel is created and the builder is pointed at it under this one id, so both must use the
 * same value.
 */
private const val CHANNEL_ID = "downloads"

/** Stores the progress, byte count, speed and status of a task; its flags stay as they are. */
fun updateProgress(context: Context, downloadId: String, progress: Int, downloadedBytes: Long, speed: Long, status: String) {
    // Load, replace and save run as one step under LOCK, so another holder of LOCK cannot save its
    // own list between them.
    synchronized(LOCK) {
        val tasks = loadTasks(context)
        val index = tasks.indexOfFirst { it.id == downloadId }
        // An unknown id saves nothing, and the call returns without error.
        if (index < 0) return
        // 258048 keeps isQueued, isPaused, isCompleted, isFailed, isCancelled and outputUri.
        tasks[index] = DownloadTaskState.copy(tasks[index], progress, downloadedBytes, speed, status, false, false, false, false, null, 258048)
        saveTasks(context, tasks)
    }
}

/**
 * The extension compiles to a static method with the receiver as its first parameter, which gives
 * it the same JVM signature as the top-level function; the distinct JVM name avoids that clash.
 */
@JvmName("updateProgressOnContext")
fun Context.updateProgress(downloadId: String, progress: Int, bytes: Long, speed: Long, status: String) =
    updateProgress(this, downloadId, progress, bytes, speed, status)

/**
 * The download notification: title, a progress bar and "bytes • speed"; tapping it opens the
 * downloads screen. Creates the "downloads" channel on first use (API 26+).
 */
fun buildProgressNotification(context: Context, title: String, progress: Int, bytes: Long, speed: Long): Notification {
    // Notification channels exist only from API 26, and the channel is created only when missing,
    // with low importance so progress updates make no sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
    // Out-of-range input is clamped: 130 becomes 100, which shows the done icon and makes the
    // notification dismissable, and -5 becomes 0.
    val safeProgress = progress.coerceIn(0, 100)
    val finished = safeProgress >= 100
    // A speed of 0 or less shows only the byte count, e.g. "12.3 MB"; a positive speed gives "12.3
    // MB • 512 KB/s".
    val text = if (speed > 0L) {
        formatBytes(bytes) + " • " + formatBytes(speed) + "/s"
    } else {
        formatBytes(bytes)
    }
    val intent = Intent(context, DA::class.java)
        .putExtra("opened_from_notification", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
    // refreshes its extras; FLAG_IMMUTABLE is required from API 31.
    val contentIntent = PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Only-alert-once and silent let the notification be rebuilt on every progress tick without
    // sound or heads-up, and it stays ongoing until progress reaches 100.
    return NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(if (finished) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_sys_download)
        .setContentTitle(title)
        .setContentText(text)
        .setProgress(100, safeProgress, false)
        .setOngoing(!finished)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setContentIntent(contentIntent)
        .build()
}

/**
 * Uses 1024-based units and picks the largest unit that is at least 1: 1536 bytes gives "2 KB"
 * (%.0f rounds 1.5 up), 5242880 gives "5.0 MB", and anything under 1024 gives "N B".
 */
private fun formatBytes(bytes: Long): String {
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1.0 -> String.format(Locale.US, "%.2f GB", gb)
        mb >= 1.0 -> String.format(Locale.US, "%.1f MB", mb)
        kb >= 1.0 -> String.format(Locale.US, "%.0f KB", kb)
        else -> "$bytes B"
    }
}
