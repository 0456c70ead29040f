/*
 * Handles the string returned after web-side watch-history sync code runs in the activity. A
 * result starting with "ok:" clears the pending marker in the "native_watch_sync" preferences. A
 * blank result is ignored silently, and any other text is logged as a failure.
 */
package app.download;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import com.lornelor.WA;
import kotlin.text.StringsKt;

public final class WatchSyncCallback implements ValueCallback {
    public final WA activity;

    public WatchSyncCallback(WA activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String result = (String) obj;
        // The raw result is trimmed and unquoted before matching; a null result becomes
        // an empty string.
        if (result != null) {
            CharSequence trimmed = StringsKt.trim((CharSequence) result);
            if (trimmed != null) {
                result = StringsKt.removeSurrounding(trimmed.toString(), (CharSequence) "\"");
            }
        }
        if (result == null) {
            result = "";
        }
        // The false argument makes the prefix check case-sensitive, so "OK:" counts as a failure.
        if (StringsKt.startsWith(result, "ok:", false)) {
            // apply() writes the removal asynchronously and does not report errors.
            this.activity.getSharedPreferences("native_watch_sync", Context.MODE_PRIVATE).edit().remove("pending").apply();
            Log.d("NATIVE_PLAY", "WEB WATCH HISTORY SYNCED");
            return;
        }
        // Blank results, including null, leave the pending marker untouched and are not logged.
        if (StringsKt.isBlank(result)) {
            return;
        }
        Log.e("NATIVE_PLAY", "WEB WATCH SYNC FAILED " + result);
    }
}
