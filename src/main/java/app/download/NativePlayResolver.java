/*
 * Turns a play request into a stored stream session. Requests arrive three ways: a JSON payload
 * replaces the episode hint, handleDirectPlay parses a movie or series link on the configured
 * host, and startPendingFetch turns a fresh watch context into a public API URL fetched on a new
 * thread. resolveAndCreateSession takes loaded content, picks an episode and a quality, saves the
 * session through DownloadUtilsKt and hands the file path to the session sink. The resolving flag,
 * hint, snapshot and fetch fields are shared across threads; lock guards the fetch fields and the
 * generation bump.
 */
package app.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lornelor.WA;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public final class NativePlayResolver {

    public final WA host;
    public final SessionSink sessionSink;
    public final BaseUrlProvider baseUrlProvider;
    public final OkHttpClient httpClient;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Set while an episode is being resolved, so only one session is created at a time.
    public final AtomicBoolean resolving = new AtomicBoolean(false);

    /**
     * Read by resolveAndCreateSession when no override is passed; it starts with every field null
     * and is only ever replaced whole by applyEpisodeHint.
     */
    public volatile EpisodeHint hint = new EpisodeHint(null, null, null, null);
    /**
     * Held around fetchJob, key, activeContext and the generation bump in cancelFetch and
     * startPendingFetch, so they change together.
     */
    public final Object lock = new Object();

    // Bumped on every start or cancel so that stale fetch results can be told apart.
    public final AtomicLong generation = new AtomicLong(0);
    /**
     * Call for the fetch in progress; together with key it decides in startPendingFetch whether a
     * new request joins, replaces or starts a fetch.
     */
    public volatile Call fetchJob;
    /**
     * Names the content of the current fetch as "movie:<id>" or "series:<id>".
     */
    public volatile String key;
    /**
     * The context most recently attached to the current fetch; a request that joins a running
     * fetch replaces it, and cancelFetch clears it.
     */
    public volatile FrontendWatchContext activeContext;
    /**
     * Consumed by startPendingFetch, which sets it to null on every call, used or not.
     */
    public volatile FrontendWatchContext pendingContext;
    /**
     * Loaded content that handleDirectPlay reuses instead of fetching when kind and id match and
     * at least one episode has a variant.
     */
    public volatile StreamContent snapshot;

    public NativePlayResolver(
            WA host,
            SessionSink sessionSink,
            BaseUrlProvider baseUrlProvider
    ) {
        this.host = host;
        this.sessionSink = sessionSink;
        this.baseUrlProvider = baseUrlProvider;

        // Timeouts are 15 s to connect, 30 s per read and 35 s for the whole call; HTTP and HTTPS
        // redirects are followed.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(15L, unit);
        builder.readTimeout(30L, unit);
        Intrinsics.checkNotNullParameter(unit, "unit");
        builder.callTimeout(35L, unit);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        this.httpClient = builder.build();
    }

    /**
     * Cancels the running call if there is one, and always clears key, job and context; the
     * generation is bumped even when nothing was running.
     */
    public final void cancelFetch(String reason) {
        synchronized (lock) {
            Call job = this.fetchJob;
            if (job != null && !job.isCanceled()) {
                Log.d("NATIVE_PLAY", "FRONTEND FETCH CANCEL reason=" + reason + " key=" + key);
                job.cancel();
            }
            generation.incrementAndGet();
            fetchJob = null;
            key = null;
            activeContext = null;
        }
    }

    /**
     * Builds a fresh EpisodeHint from JSON such as {"id":"ab12","season":2,"episode":5}; a
     * non-blank text field is kept as is, a blank one becomes null.
     */
    public final void applyEpisodeHint(String payload) {
        Intrinsics.checkNotNullParameter(payload, "payload");
        JSONObject json = null;
        try {
            json = new JSONObject(payload);
        } catch (Throwable throwable) {
            json = null;
        }
        // A payload that does not parse leaves the hint unchanged.
        if (json == null) return;

        // The first non-blank of "episodeId" and "id" identifies the episode.
        String id = null;
        // optString yields an empty string for a missing key, so an absent field is just skipped;
        // if both are blank the id stays null.
        Iterator<String> candidates = java.util.Arrays.asList(json.optString("episodeId"), json.optString("id")).iterator();
        while (candidates.hasNext()) {
            String candidate = candidates.next();
            Intrinsics.checkNotNull(candidate);
            if (!StringsKt.isBlank(candidate)) {
                id = candidate;
                break;
            }
        }

        // optInt returns -1 for a missing or non-numeric value; that, 0 and negatives are all
        // stored as null.
        int seasonVal = json.optInt("season", -1);
        Integer season = seasonVal > 0 ? seasonVal : null;

        int episodeVal = json.optInt("episode", -1);
        Integer episode = episodeVal > 0 ? episodeVal : null;

        String text = json.optString("text");
        Intrinsics.checkNotNull(text);

        hint = new EpisodeHint(
                id,
                season,
                episode,
                StringsKt.isBlank(text) ? null : text
        );

        Log.d("NATIVE_PLAY", "EPISODE HINT id=" + id + " season=" + season + " episode=" + episode);
    }

    /**
     * Accepts the URL only if its host matches the configured base host and its path holds "movie"
     * or "series" followed by an id; e.g. path /series/abc123 on a matching host gives SERIES with
     * id abc123. Any other URL returns quietly.
     */
    public final void handleDirectPlay(String url, String episodeHint) {
        ContentPage page = null;
        // The hint is applied before the URL is checked, so it takes effect even when the URL is
        // then rejected; a blank hint is ignored.
        if (episodeHint != null && !StringsKt.isBlank(episodeHint)) {
            applyEpisodeHint(episodeHint);
        }
        if (url != null && !StringsKt.isBlank(url)) {
            try {
                Uri uri = Uri.parse(url);
                String requestedHost = uri.getHost();
                requestedHost = requestedHost != null ? requestedHost.toLowerCase(Locale.ROOT) : null;
                // An absent host becomes the empty string, which matchesHost rejects.
                if (requestedHost == null) requestedHost = "";

                if (matchesHost(requestedHost)) {
                    List<String> segments = uri.getPathSegments();
                    Intrinsics.checkNotNull(segments);
                    Iterator<String> movieSearch = segments.iterator();
                    int movieIdx = -1;
                    int i = 0;
                    while (movieSearch.hasNext()) {
                        if (StringsKt.equals(movieSearch.next(), "movie", true)) {
                            movieIdx = i;
                            break;
                        }
                        i++;
                    }
                    Iterator<String> seriesSearch = segments.iterator();
                    int seriesIdx = -1;
                    int j = 0;
                    while (seriesSearch.hasNext()) {
                        if (StringsKt.equals(seriesSearch.next(), "series", true)) {
                            seriesIdx = j;
                            break;
                        }
                        j++;
                    }

                    ContentKind kind;
                    int idIdx;
                    // When both words occur, "movie" wins whatever the order; e.g.
                    // /series/x/movie/abc123 is read as a movie with id abc123.
                    if (movieIdx >= 0) {
                        kind = ContentKind.MOVIE;
                        idIdx = movieIdx;
                    } else if (seriesIdx >= 0) {
                        kind = ContentKind.SERIES;
                        idIdx = seriesIdx;
                    } else {
                        kind = null;
                        idIdx = -1;
                    }

                    // The content id is the path segment right after "movie" or "series".
                    int afterIdx = idIdx + 1;
                    // A keyword in the last segment has nothing after it, so no page is built.
                    if (kind != null && afterIdx < segments.size()) {
                        String raw = segments.get(afterIdx);
                        Intrinsics.checkNotNullExpressionValue(raw, "get(...)");
                        String id = StringsKt.trim(raw).toString();
                        // The whole id must match: fewer than six characters, or any character
                        // other than letters, digits, '_' and '-', rejects it; e.g. "abc12" fails,
                        // "abc123" passes.
                        Pattern pattern = Pattern.compile("[A-Za-z0-9_-]{6,}");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        Intrinsics.checkNotNullParameter(id, "input");
                        if (!pattern.matcher(id).matches()) id = null;
                        if (id != null) {
                            page = new ContentPage(kind, id);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (page == null) return;

        ContentKind kind = page.kind;
        String id = page.id;
        Log.d("NATIVE_PLAY", "DIRECT PLAY kind=" + kind + " id=" + id);
        // Lets a new resolve start even if an earlier successful session left the flag set.
        resolving.set(false);

        StreamContent cachedSnapshot = snapshot;
        if (cachedSnapshot != null && cachedSnapshot.kind == page.kind && Intrinsics.areEqual(cachedSnapshot.id, page.id)) {
            boolean hasPlayable = false;
            List<StreamEpisode> episodes = cachedSnapshot.episodes;
            if (!episodes.isEmpty()) {
                for (StreamEpisode ep : episodes) {
                    if (!ep.variants.isEmpty()) {
                        hasPlayable = true;
                        break;
                    }
                }
            }
            if (hasPlayable) {
                Log.d("NATIVE_PLAY", "DIRECT USING API SNAPSHOT id=" + id);
                // No hint override or quality hint is passed, so the stored hint and the default
                // quality order apply.
                resolveAndCreateSession(cachedSnapshot, null, null);
                return;
            }
        }

        // Otherwise the page goes to DirectPlayFetch on its own thread and this method returns at
        // once.
        new Thread(new DirectPlayFetch(page, this)).start();
    }

    /**
     * Returns true when a fetch for the pending context is running or started, false when none was
     * pending or it was stale. For series id abc123 it builds <base>/api/series/public/abc123 and
     * the key "series:abc123".
     */
    public final boolean startPendingFetch() {
        FrontendWatchContext ctx = pendingContext;
        // A frontend context is only used within 20 seconds of being received.
        if (ctx != null && SystemClock.elapsedRealtime() - ctx.receivedAtElapsedMs > 20_000L) {
            ctx = null;
        }
        if (ctx == null) {
            pendingContext = null;
            return false;
        }
        // Cleared before use so each context starts at most one fetch; resolving is reset so the
        // fetched content can create a session.
        pendingContext = null;
        resolving.set(false);

        // getMainUrl throws IllegalArgumentException when the base is not an http or https URL
        // with a host, and this method does not catch it.
        String base = getMainUrl();
        ContentKind kind = ctx.kind;
        String id = ctx.contentId;
        String url;
        switch (kind) {
            case MOVIE:
                url = base + "/api/movies/public/" + id;
                break;
            case SERIES:
                url = base + "/api/series/public/" + id;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        ContentKind keyKind = ctx.kind;
        String keyId = ctx.contentId;
        String key;
        switch (keyKind) {
            case MOVIE:
                key = "movie:" + keyId;
                break;
            case SERIES:
                key = "series:" + keyId;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // The holder carries the generation taken under the lock to the fetch thread.
        Ref.LongRef genHolder = new Ref.LongRef();
        synchronized (lock) {
            Call existing = fetchJob;
            String existingKey = this.key;
            // Same content already loading: the new context attaches to that call and no second
            // request is made.
            if (existing != null && !existing.isCanceled() && Intrinsics.areEqual(existingKey, key)) {
                activeContext = ctx;
                String episode = String.valueOf(ctx.episodeNumber);
                String episodeId = ctx.episodeId;
                Log.d("NATIVE_PLAY", "FRONTEND FETCH JOIN key=" + key + " episode=" + episode + " episodeId=" + episodeId);
                return true;
            }
            // Different content: the old call is cancelled before key and generation move to the
            // new content.
            if (existing != null && !existing.isCanceled() && !Intrinsics.areEqual(existingKey, key)) {
                Log.d("NATIVE_PLAY", "FRONTEND FETCH REPLACE old=" + existingKey + " new=" + key);
                existing.cancel();
            }
            activeContext = ctx;
            this.key = key;
            genHolder.element = generation.incrementAndGet();
        }

        long gen = genHolder.element;
        Log.d("NATIVE_PLAY", "FRONTEND FETCH START key=" + key + " generation=" + gen);
        // The network request runs on a new thread; this method returns before it finishes.
        new Thread(new FetchThread(url, this, key, genHolder)).start();
        return true;
    }

    public final boolean matchesHost(String candidate) {
        String hostname = null;
        Object hostResult = null;
        try {
            String provided = (String) baseUrlProvider.invoke();
            String raw = provided != null ? StringsKt.trim(provided).toString() : null;
            hostResult = Uri.parse(raw != null ? raw : "").getHost();
        } catch (Throwable parseError) {
            hostResult = null;
        }
        String hostStr = (String) hostResult;
        if (hostStr != null) {
            hostname = StringsKt.removePrefix(hostStr, "www.").toLowerCase(Locale.ROOT);
        }
        if (hostname == null) hostname = "";
        String lower = StringsKt.removePrefix(candidate, "www.").toLowerCase(Locale.ROOT);
        return !StringsKt.isBlank(hostname) && (Intrinsics.areEqual(lower, hostname) || StringsKt.endsWith(lower, "." + hostname, false));
    }

    /**
     * A movie takes its first episode with variants; a series tries, in order, the hint's episode
     * id, its season and episode numbers, numbers parsed from its text, an episode name found in
     * its text, then the first playable episode. On success the flag stays set and the sink gets
     * the session file path; each failure clears it and logs.
     */
    public final void resolveAndCreateSession(
            StreamContent content,
            EpisodeHint hintOverride,
            String qualityHint
    ) {
        // Atomic check-and-set: of concurrent callers only one proceeds, the others return at once
        // without logging.
        if (!resolving.compareAndSet(false, true)) return;

        StreamEpisode selected;
        if (content.kind == ContentKind.MOVIE) {
            selected = findFirstPlayable(content);
        } else {
            // An explicit override replaces the stored hint entirely rather than filling in its
            // null fields.
            EpisodeHint effective = hintOverride != null ? hintOverride : hint;

            String epId = effective.episodeId;
            selected = epId != null ? content.findById(epId) : null;
            // An episode with no variants counts as not found, so the next strategy is tried.
            if (selected != null && selected.variants.isEmpty()) selected = null;

            if (selected == null) {
                selected = content.findByNumbers(effective.seasonNumber, effective.episodeNumber);
                if (selected != null && selected.variants.isEmpty()) selected = null;
            }

            if (selected == null) {
                String text = effective.text;
                String textClean = text != null ? StringsKt.trim(text).toString() : null;
                if (textClean == null) textClean = "";
                if (!StringsKt.isBlank(textClean)) {
                    // For text "S2 E5" this finds season 2 and the episode pattern below finds 5,
                    // so findByNumbers(2, 5) is tried; the first match in the text wins.
                    Pattern seasonPattern = Pattern.compile("(?i)(?:season|s)\\s*[:#-]?\\s*(\\d+)");
                    Intrinsics.checkNotNullExpressionValue(seasonPattern, "compile(...)");
                    Matcher seasonMatcher = seasonPattern.matcher(textClean);
                    Intrinsics.checkNotNullExpressionValue(seasonMatcher, "matcher(...)");
                    MatchResult match = new Regex(seasonPattern.pattern()).find(textClean, 0);
                    Integer textSeason = null;
                    if (match != null) {
                        String valStr = CollectionsKt.getOrNull(match.getGroupValues(), 1);
                        if (valStr != null) {
                            textSeason = StringsKt.toIntOrNull(valStr);
                        }
                    }
                    Pattern episodePattern = Pattern.compile("(?i)(?:episode|ep|e)\\s*[:#-]?\\s*(\\d+)");
                    Intrinsics.checkNotNullExpressionValue(episodePattern, "compile(...)");
                    Matcher episodeMatcher = episodePattern.matcher(textClean);
                    Intrinsics.checkNotNullExpressionValue(episodeMatcher, "matcher(...)");
                    match = new Regex(episodePattern.pattern()).find(textClean, 0);
                    Integer textEpisode = null;
                    if (match != null) {
                        String valStr = CollectionsKt.getOrNull(match.getGroupValues(), 1);
                        if (valStr != null) {
                            textEpisode = StringsKt.toIntOrNull(valStr);
                        }
                    }
                    // Without an episode number this step is skipped; a season that was not found
                    // is passed on as null.
                    if (textEpisode != null) {
                        selected = content.findByNumbers(textSeason, textEpisode);
                    }
                    if (selected == null) {
                        // Fall back to the first episode whose name appears in the text.
                        String textLower = textClean.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(textLower, "toLowerCase(...)");
                        selected = null;
                        for (StreamEpisode ep : content.episodes) {
                            // Names under four characters are skipped; matching is a
                            // case-insensitive substring test.
                            if (ep.name.length() < 4) continue;
                            String nameLower = ep.name.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(nameLower, "toLowerCase(...)");
                            if (StringsKt.contains(textLower, nameLower, false)) {
                                selected = ep;
                                break;
                            }
                        }
                    }
                }
                // Both text strategies end here, since neither checked its result for variants.
                if (selected != null && selected.variants.isEmpty()) selected = null;
            }

            // Last resort, so any series with at least one playable episode resolves to something.
            if (selected == null) selected = findFirstPlayable(content);
        }

        if (selected == null) {
            resolving.set(false);
            Log.e("NATIVE_PLAY", "No playable episode found");
            return;
        }

        StreamEpisode logEpisode = selected;
        StreamVariant variant = choosePreferredVariant(selected, qualityHint);
        if (variant == null) {
            resolving.set(false);
            Log.e("NATIVE_PLAY", "No playable quality found");
            return;
        }

        if (content.kind == ContentKind.SERIES) {
            StringBuilder sb = new StringBuilder("RESOLVED EPISODE S");
            sb.append(logEpisode.seasonNumber);
            sb.append("E");
            sb.append(logEpisode.episodeNumber);
            sb.append(" id=");
            sb.append(logEpisode.id);
            Log.d("NATIVE_PLAY", sb.toString());
        } else {
            Log.d("NATIVE_PLAY", "RESOLVED MOVIE id=" + content.id);
        }

        Object sessionResult = null;
        Throwable sessionError = null;
        try {
            // Any exception while saving is caught and logged below, so this method
            // never throws.
            sessionResult = DownloadUtilsKt.saveStreamSession(host, content, selected.id, variant.quality);
        } catch (Throwable saveError) {
            sessionError = saveError;
        }
        if (sessionError == null) {
            File sessionFile = (File) sessionResult;
            Log.d("NATIVE_PLAY", "SESSION CREATED quality=" + variant.quality);
            SessionSink sink = sessionSink;
            String path = sessionFile.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(path, "getAbsolutePath(...)");
            // The flag stays set after success, so later resolves are refused until
            // handleDirectPlay, startPendingFetch or another caller clears it.
            sink.invoke(path);
        } else {
            resolving.set(false);
            Log.e("NATIVE_PLAY", "Session create failed", sessionError);
        }
    }

    /**
     * Returns the first episode, in list order, that has at least one variant, or null.
     */
    private static StreamEpisode findFirstPlayable(StreamContent content) {
        for (StreamEpisode ep : content.episodes) {
            if (!ep.variants.isEmpty()) {
                return ep;
            }
        }
        return null;
    }

    // Prefers the requested quality, then 720p, 1080p and 480p, then the first variant.
    private static StreamVariant choosePreferredVariant(StreamEpisode episode, String qualityHint) {
        List<StreamVariant> variants = episode.variants;
        // A quality hint with no matching variant falls through to the fixed order; e.g. hint "4K"
        // with variants 1080p and 480p gives 1080p.
        if (qualityHint != null && !StringsKt.isBlank(qualityHint)) {
            for (StreamVariant variant : variants) {
                if (variant.quality.equalsIgnoreCase(qualityHint)) {
                    return variant;
                }
            }
        }
        for (String label : new String[]{"720p", "1080p", "480p"}) {
            for (StreamVariant variant : variants) {
                if (variant.quality.equalsIgnoreCase(label)) {
                    return variant;
                }
            }
        }
        // Null only when the episode has no variants at all.
        return CollectionsKt.firstOrNull(variants);
    }

    public final String getMainUrl() {
        String provided = (String) baseUrlProvider.invoke();
        String raw = provided != null ? StringsKt.trim(provided).toString() : null;
        Uri uri = Uri.parse(raw != null ? raw : "");
        String scheme = uri.getScheme();
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        String host = uri.getHost();
        String lowerHost = host != null ? host.toLowerCase(Locale.ROOT) : null;
        if ((Intrinsics.areEqual(lowerScheme, "http") || Intrinsics.areEqual(lowerScheme, "https")) && lowerHost != null && !StringsKt.isBlank(lowerHost)) {
            int port = uri.getPort();
            String portSuffix = port != -1 ? ":" + port : "";
            return lowerScheme + "://" + lowerHost + portSuffix;
        }
        throw new IllegalArgumentException("Main URL is not available");
    }
}
