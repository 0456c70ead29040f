package com.lornelor;

import android.util.Log;
import android.webkit.CookieManager;

import app.download.FetchHlsPlaylist;
import app.download.HlsAudioTrack;
import app.download.HlsSnapshot;
import app.download.HlsVideoTrack;
import app.download.PlaylistLoadContinuation;
import app.download.SegmentLoadContinuation;
import app.download.VariantLoadContinuation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Loads an HLS stream the browser found: the master playlist and every child playlist it lists,
 * over OkHttp with the page's User-Agent, cookie and referer. The suspend functions are written in
 * their compiled form; their saved state lives in PlaylistLoadContinuation, VariantLoadContinuation
 * and SegmentLoadContinuation, and each network read runs on the IO dispatcher (FetchHlsPlaylist).
 *
 * From Java: {@code (HlsSnapshot) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
 * (scope, cont) -> new StreamRepository(pageUrl).resolveStreamSource(streamUrl, userAgent, cont))}.
 */
public final class StreamRepository {

    /**
     * A single client with these timeouts and redirect rules serves every repository.
     */
    private static final Lazy<OkHttpClient> CLIENT = LazyKt.lazy(() -> new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build());

    // One OkHttp client for all repositories, created on first use.
    public final Lazy<OkHttpClient> httpClient = CLIENT;
    // The page the stream was found on, sent as Referer; null sends none.
    public final String referer;
    // The page's User-Agent, set by resolveStreamSource for the playlists it loads.
    public volatile String userAgent;

    public StreamRepository(String referer) {
        this.referer = referer;
    }

    /**
     * suspend fun resolveStreamSource(url: String, userAgent: String?): HlsSnapshot
     *
     * Loads the stream at url: a master playlist with all its video and audio child playlists, or a
     * media playlist on its own (isMasterPlaylist false, directMediaPlaylist set). Throws
     * IOException when a playlist cannot be loaded.
     */
    public final Object resolveStreamSource(String url, String userAgent, Continuation completion) {
        VariantLoadContinuation cont;
        // A set high bit in label marks a continuation being resumed by this same function.
        // Clearing it gives back the saved state number. Any other continuation is treated as the
        // caller's and wrapped in a fresh one.
        if (completion instanceof VariantLoadContinuation
                && (((VariantLoadContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (VariantLoadContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new VariantLoadContinuation(this, completion);
        }
        Object result = cont.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (cont.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // loadChildPlaylist reads the User-Agent from the repository, so it has to be
                // stored before the first load starts.
                this.userAgent = userAgent;
                cont.savedRepository = this;
                cont.userAgent = userAgent;
                cont.url = url;
                cont.playlistKey = "master " + url;
                cont.label = 1;
                result = loadMasterPlaylist(this, url, cont);
                if (result == suspended) return suspended;
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        HlsSnapshot snapshot = (HlsSnapshot) result;
        // The key here is the "master " label saved in state 0, so the log reads the same whether
        // or not the load suspended.
        Log.d("HLS_DEBUG", "RESOLVED " + cont.playlistKey + " master=" + snapshot.isMasterPlaylist
                + " video=" + snapshot.videoTracks.size() + " audio=" + snapshot.audioTracks.size());
        return snapshot;
    }

    /**
     * suspend fun loadMasterPlaylist(url: String): HlsSnapshot
     *
     * Loads the playlist at url and, for a master playlist, the playlist text of each video and
     * audio track in the order they are listed.
     */
    public static Object loadMasterPlaylist(StreamRepository repo, String url, Continuation completion) {
        PlaylistLoadContinuation cont;
        if (completion instanceof PlaylistLoadContinuation
                && (((PlaylistLoadContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (PlaylistLoadContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new PlaylistLoadContinuation(repo, completion);
        }
        Object result = cont.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        HlsSnapshot snapshot;
        switch (cont.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // The master URL is kept as the key; it is needed again to resolve relative URIs.
                cont.playlistKey = url;
                cont.label = 1;
                result = loadChildPlaylist(repo, url, "master " + url, cont);
                if (result == suspended) return suspended;
                // The same parse runs in case 1 after a resume. playlistKey holds the master URL
                // on both paths, so relative URIs resolve against it.
                snapshot = parseSnapshot(cont.playlistKey, (String) result);
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                snapshot = parseSnapshot(cont.playlistKey, (String) result);
                break;
            case 2:
                ResultKt.throwOnFailure(result);
                snapshot = (HlsSnapshot) cont.snapshot;
                // Nothing sets playlist text between suspending and resuming, so the first track
                // without text is still the one whose playlist was being fetched when state 2
                // suspended.
                setPlaylistText(nextTrackWithoutText(snapshot), (String) result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Child playlists are loaded one after another; the next one is always the first track that
        // has no text yet, so nothing else has to be kept across a suspension.
        while (true) {
            Object track = nextTrackWithoutText(snapshot);
            // A media playlist has no tracks, so it is returned on the first pass.
            if (track == null) return snapshot;
            String trackUrl;
            String label;
            if (track instanceof HlsVideoTrack) {
                HlsVideoTrack video = (HlsVideoTrack) track;
                trackUrl = video.resolvedUrl;
                label = "video " + (video.resolution != null ? video.resolution : String.valueOf(video.bandwidth));
            } else {
                HlsAudioTrack audio = (HlsAudioTrack) track;
                trackUrl = audio.resolvedUrl;
                label = "audio " + audio.name;
            }
            // The snapshot is kept in the continuation so that state 2 can pick up the loop after
            // a suspension.
            cont.snapshot = snapshot;
            cont.playlistKey = label;
            cont.label = 2;
            result = loadChildPlaylist(repo, trackUrl, label, cont);
            if (result == suspended) return suspended;
            setPlaylistText(track, (String) result);
        }
    }

    /**
     * suspend fun loadChildPlaylist(url: String, sourceLabel: String): String
     *
     * Reads one playlist on the IO dispatcher with the page's User-Agent, its cookie for url and the
     * referer; sourceLabel names it in the failure log.
     */
    public static Object loadChildPlaylist(StreamRepository repo, String url, String sourceLabel, Continuation completion) {
        SegmentLoadContinuation cont;
        if (completion instanceof SegmentLoadContinuation
                && (((SegmentLoadContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (SegmentLoadContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new SegmentLoadContinuation(repo, completion);
        }
        Object result = cont.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (cont.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // The cookie is looked up for each URL on the calling thread, before the switch to
                // IO, so every child playlist gets the cookies for its own host and path.
                String cookie = CookieManager.getInstance().getCookie(url);
                cont.label = 1;
                result = BuildersKt.withContext(Dispatchers.getIO(),
                        new FetchHlsPlaylist(url, repo.userAgent, cookie, repo.referer, repo, sourceLabel, null), cont);
                if (result == suspended) return suspended;
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return result;
    }

    /**
     * Reads a playlist. Without #EXT-X-STREAM-INF it is a media playlist and becomes the direct
     * playlist; otherwise each variant becomes an HlsVideoTrack and each audio rendition with a URI
     * an HlsAudioTrack, with URIs resolved against url.
     */
    static HlsSnapshot parseSnapshot(String url, String text) {
        ArrayList<HlsAudioTrack> audioTracks = new ArrayList<>();
        ArrayList<HlsVideoTrack> videoTracks = new ArrayList<>();
        // Any text without that tag, including empty text, is treated as a media playlist and
        // returned as both the text and the direct playlist.
        if (!text.contains("#EXT-X-STREAM-INF")) {
            return new HlsSnapshot(url, text, audioTracks, videoTracks, false, text);
        }
        Map<String, String> streamInf = null;
        // Splitting on an optional carriage return accepts both LF and CRLF line endings.
        for (String rawLine : text.split("\r?\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // The attributes wait here for the next URI line. A second STREAM-INF before a URI
                // replaces the first.
                streamInf = parseAttributes(line.substring("#EXT-X-STREAM-INF:".length()));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = parseAttributes(line.substring("#EXT-X-MEDIA:".length()));
                String uri = media.get("URI");
                // Renditions without a URI are carried inside the video streams.
                if ("AUDIO".equalsIgnoreCase(media.get("TYPE")) && uri != null && !uri.isEmpty()) {
                    String language = media.get("LANGUAGE");
                    String name = media.get("NAME");
                    // For example, a third rendition with neither NAME nor LANGUAGE is named
                    // "Audio 3".
                    if (name == null) name = language != null ? language : "Audio " + (audioTracks.size() + 1);
                    audioTracks.add(new HlsAudioTrack(name, language, media.get("GROUP-ID"), uri, resolve(url, uri)));
                }
            } else if (!line.startsWith("#") && streamInf != null) {
                Long bandwidth = null;
                String bandwidthText = streamInf.get("BANDWIDTH");
                if (bandwidthText != null) {
                    try {
                        // A BANDWIDTH value that does not parse leaves bandwidth null instead of
                        // failing the whole playlist.
                        bandwidth = Long.parseLong(bandwidthText);
                    } catch (NumberFormatException ignored) {
                    }
                }
                videoTracks.add(new HlsVideoTrack(bandwidth, streamInf.get("RESOLUTION"), streamInf.get("CODECS"),
                        streamInf.get("AUDIO"), line, resolve(url, line)));
                // The attributes are reset, so a URI line with no STREAM-INF before it is skipped.
                streamInf = null;
            }
        }
        return new HlsSnapshot(url, text, audioTracks, videoTracks, true, null);
    }

    // Attribute list of an HLS tag: NAME=value pairs split by commas, values optionally quoted.
    private static Map<String, String> parseAttributes(String list) {
        Map<String, String> attributes = new HashMap<>();
        int i = 0;
        int length = list.length();
        while (i < length) {
            // Text after the last pair that has no '=' is ignored.
            int eq = list.indexOf('=', i);
            if (eq < 0) break;
            String name = list.substring(i, eq).trim().toUpperCase(Locale.ROOT);
            int start = eq + 1;
            String value;
            int next;
            // Quoted values may contain commas. For example, CODECS="avc1.4d401f,mp4a.40.2" stays
            // one value. An unclosed quote takes the rest of the list, and anything between the
            // closing quote and the next comma is dropped.
            if (start < length && list.charAt(start) == '"') {
                int close = list.indexOf('"', start + 1);
                if (close < 0) close = length;
                value = list.substring(start + 1, close);
                int comma = list.indexOf(',', Math.min(close + 1, length));
                next = comma < 0 ? length : comma + 1;
            } else {
                int comma = list.indexOf(',', start);
                value = list.substring(start, comma < 0 ? length : comma).trim();
                next = comma < 0 ? length : comma + 1;
            }
            attributes.put(name, value);
            i = next;
        }
        return attributes;
    }

    private static String resolve(String base, String uri) {
        HttpUrl baseUrl = HttpUrl.parse(base);
        HttpUrl resolved = baseUrl != null ? baseUrl.resolve(uri) : null;
        return resolved != null ? resolved.toString() : uri;
    }

    /**
     * A null playlistText means the track is not loaded yet. All video tracks come before audio
     * tracks, in listed order.
     */
    private static Object nextTrackWithoutText(HlsSnapshot snapshot) {
        for (Object video : snapshot.videoTracks) {
            if (((HlsVideoTrack) video).playlistText == null) return video;
        }
        for (Object audio : snapshot.audioTracks) {
            if (((HlsAudioTrack) audio).playlistText == null) return audio;
        }
        return null;
    }

    private static void setPlaylistText(Object track, String text) {
        if (track instanceof HlsVideoTrack) {
            ((HlsVideoTrack) track).playlistText = text;
        } else if (track instanceof HlsAudioTrack) {
            ((HlsAudioTrack) track).playlistText = text;
        }
    }
}
