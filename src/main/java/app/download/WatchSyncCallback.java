package app.download;

import android.util.Log;
import android.webkit.ValueCallback;

import com.lornelor.HlsBrowserActivity;

/**
 * Handles the JavaScript result of a watch-history sync in the web view.
 */
public final class WatchSyncCallback implements ValueCallback {
    public final HlsBrowserActivity activity;

    public WatchSyncCallback(HlsBrowserActivity hlsBrowserActivity) {
        this.activity = hlsBrowserActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        String result = str;
        // The raw result is trimmed and passed through x0 before matching; a null result becomes
        // an empty string.
        if (result != null) {
            CharSequence trimmed = m9.j_2.F0(result);
            if (trimmed != null) {
                result = m9.j_2.x0(trimmed.toString());
            }
        }
        if (result == null) {
            result = "";
        }
        // An "ok:" prefix means the sync succeeded, so the pending marker is removed and will not
        // be sent again.
        if (m9.s_2.j0(result, "ok:", false)) {
            this.activity.getSharedPreferences("native_watch_sync", 0).edit().remove("pending").apply();
            Log.d("NATIVE_PLAY", "WEB WATCH HISTORY SYNCED");
            return;
        }
        // A blank result is neither success nor failure; the pending marker is kept and nothing is
        // logged.
        if (m9.j_2.r0(result)) {
            return;
        }
        Log.e("NATIVE_PLAY", "WEB WATCH SYNC FAILED " + result);
    }
}
