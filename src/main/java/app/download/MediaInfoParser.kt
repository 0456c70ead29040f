@file:JvmName("MediaInfoParser")

package app.download

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the site's public API answer for `/api/movies/public/<id>` or `/api/series/public/<id>`.
 *
 * The kind and id come from the URL. The body is a JSON object:
 * - movie:  `{"id", "title", "qualities": [{"quality": "720p", "url": "...", "language": "en"}]}`
 * - series: `{"id", "title", "seasons": [{"season": 1, "episodes": [{"id", "episode": 1, "name",
 *   "qualities": [...]}]}]}`
 *
 * A movie becomes one episode whose id is the movie id (season and episode 0). Relative variant
 * URLs are resolved against the API URL; entries without a URL are skipped. Returns null when the
 * URL is not such an API URL or the body is not a JSON object.
 */
fun parseMediaInfo(url: String, body: String): StreamContent? {
    // Surrounding spaces are trimmed for parsing, but the untrimmed url is what the result keeps.
    val apiUrl = url.trim().toHttpUrlOrNull() ?: return null
    val match = API_PATH.find(apiUrl.encodedPath) ?: return null
    // The match ignores case, so "/API/Movies/..." is read as a movie too.
    val kind = if (match.groupValues[1].equals("movies", ignoreCase = true)) ContentKind.MOVIE else ContentKind.SERIES
    val id = match.groupValues[2]
    val json = try {
        JSONObject(body)
    } catch (e: Exception) {
        return null
    }
    // A missing or JSON null title gives "", never the text "null".
    val title = json.optString("title").takeUnless { json.isNull("title") } ?: ""
    val episodes = ArrayList<StreamEpisode>()
    if (kind == ContentKind.MOVIE) {
        episodes.add(StreamEpisode(id, 0, 0, title, parseVariants(apiUrl, json.optJSONArray("qualities"))))
    } else {
        val seasons = json.optJSONArray("seasons") ?: JSONArray()
        for (i in 0 until seasons.length()) {
            val season = seasons.optJSONObject(i) ?: continue
            val seasonNumber = season.optInt("season", 0)
            val seasonEpisodes = season.optJSONArray("episodes") ?: continue
            for (j in 0 until seasonEpisodes.length()) {
                val episode = seasonEpisodes.optJSONObject(j) ?: continue
                val episodeNumber = episode.optInt("episode", 0)
                // Episode 3 of season 2 with a blank or null id gets the id "s2e3".
                val episodeId = episode.optString("id").takeUnless { episode.isNull("id") || it.isBlank() }
                    ?: "s${seasonNumber}e$episodeNumber"
                val name = episode.optString("name").takeUnless { episode.isNull("name") } ?: ""
                episodes.add(
                    StreamEpisode(episodeId, seasonNumber, episodeNumber, name, parseVariants(apiUrl, episode.optJSONArray("qualities")))
                )
            }
        }
    }
    return StreamContent(kind, id, title, url, episodes, body)
}

/**
 * Not anchored: the path only has to contain this pattern, and the id runs up to the next slash.
 */
private val API_PATH = Regex("/api/(movies|series)/public/([^/]+)", RegexOption.IGNORE_CASE)

private fun parseVariants(apiUrl: HttpUrl, qualities: JSONArray?): List<StreamVariant> {
    val variants = ArrayList<StreamVariant>()
    if (qualities == null) return variants
    for (i in 0 until qualities.length()) {
        val item = qualities.optJSONObject(i) ?: continue
        val link = item.optString("url").takeUnless { item.isNull("url") || it.isBlank() } ?: continue
        // A missing or blank quality becomes "auto"; a missing language stays null.
        val quality = item.optString("quality").takeUnless { item.isNull("quality") || it.isBlank() } ?: "auto"
        val language = item.optString("language").takeUnless { item.isNull("language") || it.isBlank() }
        // Relative links resolve against the API URL; links that cannot be resolved are skipped.
        val resolved = apiUrl.resolve(link.trim()) ?: continue
        variants.add(StreamVariant(quality, resolved.toString(), language))
    }
    return variants
}
