package app.download

import java.io.IOException
import okhttp3.Request

object UniversalMediaExtractor {

    /**
     * Fetches a playlist as text. Redirects are followed, and the returned finalUrl is the URL the
     * text finally came from, so relative segment paths resolve against it.
     */
    fun fetchText(url: String): FetchedPlaylist {
        val request = Request.Builder().url(url).get().build()
        // use closes the response on every path, including the thrown HTTP error.
        NetworkConfig.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}")
            }
            val text = response.body?.string() ?: throw IOException("Empty playlist")
            // response.request is the last request after redirects, so finalUrl is where the text
            // actually came from.
            return FetchedPlaylist(text, response.request.url.toString())
        }
    }
}
