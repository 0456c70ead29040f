/*
 * JavaScript interface that checks a JSON watch payload from the page and passes the raw payload
 * to the NativePlayResolver in host.playbackHelper as an episode hint.
 */
package app.download;

import android.webkit.JavascriptInterface;

import com.lornelor.WA;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class WatchContextBridge {
    public final WA host;

    public WatchContextBridge(WA host) {
        this.host = host;
    }

    @JavascriptInterface
    public final void capture(String payload) {
        Intrinsics.checkNotNullParameter(payload, "payload");
        boolean valid;
        try {
            JSONObject json = new JSONObject(payload);
            String episodeId = StringsKt.trim(json.optString("episodeId", "")).toString();
            String id = StringsKt.trim(json.optString("id", "")).toString();
            int season = json.has("season") && !json.isNull("season") ? json.optInt("season", -1) : -1;
            int episode = json.has("episode") && !json.isNull("episode") ? json.optInt("episode", -1) : -1;
            // Useful only with a non-blank episodeId or id, or a positive season or episode; a
            // missing or null number counts as -1, and unparseable JSON is dropped.
            valid = !StringsKt.isBlank(episodeId) || !StringsKt.isBlank(id) || season > 0 || episode > 0;
        } catch (Throwable t) {
            valid = false;
        }
        if (valid) {
            NativePlayResolver helper = host.playbackHelper;
            // With no resolver set, the payload is dropped.
            if (helper != null) {
                helper.applyEpisodeHint(payload);
            }
        }
    }
}
