/*
 * Runs one of four blocking lookups for a single URL, chosen by mode. These are: parsed media info
 * from a JSON request over the shared OkHttp client, a reachability check, the WebView cookie
 * string for the URL, or the raw response text. fetch is a suspend function, but every network
 * branch blocks the calling thread.
 */
package app.download

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Request

private class RemoteFetcher(
    private val mode: Int,
    private val url: String
) {
    suspend fun fetch(): Any? {
        return when (mode) {
            0 -> fetchMediaInfo()
            1 -> isReachable()
            // The cookie lookup reads the shared CookieManager and makes no request.
            2 -> CookieManager.getInstance().getCookie(url)
            else -> fetchText()
        }
    }

    private fun fetchMediaInfo(): Any? {
        return NetworkConfig.client.newCall(
            Request.Builder().url(url).header("Accept", "application/json").build()
        ).execute().use { response ->
            val body = response.body
            // A non-2xx status or a missing body yields null rather than an exception, but I/O
            // errors thrown by execute still propagate.
            if (response.isSuccessful && body != null) {
                parseMediaInfo(url, body.string())
            } else {
                null
            }
        }
    }

    /**
     * Any connection failure counts as unreachable; 2xx and 3xx count as reachable. The connection
     * is disconnected after each check.
     */
    private fun isReachable() = try {
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 2_000
            readTimeout = 2_000
            instanceFollowRedirects = true
        }.let { connection ->
            try { connection.responseCode in 200..399 } finally { connection.disconnect() }
        }
    } catch (e: Exception) {
        false
    }

    private fun fetchText(): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            instanceFollowRedirects = true
        }
        try {
            // Unlike isReachable, any non-2xx answer, including an unfollowed 3xx, raises an
            // exception, and connection errors propagate to the caller.
            if (connection.responseCode !in 200..299) throw Exception("Server error: ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // disconnect runs after readText on success and also when an exception is thrown.
            connection.disconnect()
        }
    }
}
