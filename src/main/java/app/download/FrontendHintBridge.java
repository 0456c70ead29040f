/*
 * Exposes setWatchContext to page JavaScript through a WebView interface. It validates a JSON
 * description of what is being watched and, only when every check passes, stores it as the pending
 * context on the host's playback helper and returns true. Each rejected input returns false before
 * anything on the helper is written.
 */
package app.download;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lornelor.WA;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class FrontendHintBridge {
    public final WA host;

    public FrontendHintBridge(WA host) {
        this.host = host;
    }

    @JavascriptInterface
    public final boolean setWatchContext(String json) {
        // Without a playback helper on the host there is nowhere to store the context, so the call
        // fails before any parsing.
        NativePlayResolver nativePlayResolver = this.host.playbackHelper;
        if (nativePlayResolver == null) {
            return false;
        }
        if (json == null || StringsKt.isBlank(json)) {
            return false;
        }
        Object parsed;
        try {
            parsed = new JSONObject(json);
        } catch (Throwable th) {
            parsed = null;
        }
        // A parse failure leaves parsed null, so bad JSON just returns false.
        JSONObject jsonObject = (JSONObject) parsed;
        if (jsonObject == null) {
            return false;
        }
        // The type is trimmed and lowercased with the root locale, so " Series " becomes series;
        // any value other than movie or series is rejected.
        String type = StringsKt.trim(jsonObject.optString("type")).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(type, "toLowerCase(...)");
        ContentKind contentKind = type.equals("movie") ? ContentKind.MOVIE : type.equals("series") ? ContentKind.SERIES : null;
        if (contentKind == null) {
            return false;
        }
        String id = StringsKt.trim(jsonObject.optString("id")).toString();
        // The id must be at least six characters drawn from letters, digits, underscore and
        // hyphen: abc12 is rejected, abc123 passes.
        Pattern idPattern = Pattern.compile("[A-Za-z0-9_-]{6,}");
        Intrinsics.checkNotNullExpressionValue(idPattern, "compile(...)");
        Intrinsics.checkNotNullParameter(id, "input");
        if (!idPattern.matcher(id).matches()) {
            id = null;
        }
        if (id == null) {
            return false;
        }
        // optInt returns the -1 default for an absent key, and zero or negative numbers are also
        // turned into null.
        int seasonValue = jsonObject.optInt("season", -1);
        Integer season = seasonValue > 0 ? Integer.valueOf(seasonValue) : null;
        int episodeValue = jsonObject.optInt("episode", -1);
        Integer episode = episodeValue > 0 ? Integer.valueOf(episodeValue) : null;
        String episodeId = StringsKt.trim(jsonObject.optString("episodeId")).toString();
        // The literal text null is treated the same as a blank value.
        if (StringsKt.isBlank(episodeId) || episodeId.equals("null")) {
            episodeId = null;
        }
        String qualityText = StringsKt.trim(jsonObject.optString("quality")).toString();
        String quality = (StringsKt.isBlank(qualityText) || qualityText.equals("null")) ? null : qualityText;
        // A series hint needs an episode id or an episode number.
        if (contentKind == ContentKind.SERIES && episodeId == null && episode == null) {
            return false;
        }
        // The context is stamped with SystemClock.elapsedRealtime, which counts from boot and is
        // not affected by wall-clock changes. Only a series also replaces the helper's hint; a
        // movie leaves any earlier hint in place. For example {type: series, id: abc123, episode:
        // 3} stores EpisodeHint(null, null, 3, null).
        nativePlayResolver.pendingContext = new FrontendWatchContext(contentKind, id, season, episode, episodeId, quality, SystemClock.elapsedRealtime());
        if (contentKind == ContentKind.SERIES) {
            nativePlayResolver.hint = new EpisodeHint(episodeId, season, episode, null);
        }
        Log.d("NATIVE_PLAY", "FRONTEND HINT kind=" + contentKind + " id=" + id + " season=" + season + " episode=" + episode + " episodeId=" + episodeId + " quality=" + quality);
        return true;
    }
}
