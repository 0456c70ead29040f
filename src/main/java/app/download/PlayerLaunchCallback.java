/*
 * Receives the result of a script run in WA's WebView, read as a playback time in seconds, and
 * uses it to hand playback to the native player activity PA. It converts the string to
 * milliseconds and drops the result if a newer launch has started or no launch is in progress.
 * Otherwise it pauses all page media elements, stops and pauses the WebView, and launches PA in
 * online mode. The launch goes through the activity's result launcher with the session path and
 * start position. launchCounter and launchInProgress live on WA, so only the latest launch goes
 * ahead.
 */
package app.download;

import android.content.Intent;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lornelor.PA;
import com.lornelor.WA;
import androidx.activity.result.ActivityResultLauncher;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class PlayerLaunchCallback implements ValueCallback {
    public final WA activity;
    public final long myLaunchId;
    public final String playerSessionPath;

    public PlayerLaunchCallback(WA activity, long myLaunchId, String playerSessionPath) {
        this.activity = activity;
        this.myLaunchId = myLaunchId;
        this.playerSessionPath = playerSessionPath;
    }

    @Override
    public final void onReceiveValue(Object scriptResult) {
        double seconds;
        WA activity = this.activity;
        long launchId = this.myLaunchId;
        String sessionPath = this.playerSessionPath;
        String value = (String) scriptResult;
        long startPositionMs = 0;
        if (value != null) {
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            if (trimmed != null) {
                // evaluateJavascript returns JSON-encoded values, so a string result carries
                // quotes; both 12.5 and "12.5" end up as 12.5 seconds.
                String number = StringsKt.removeSurrounding(trimmed, (CharSequence) "\"");
                Double parsed;
                try {
                    // Text that is not a number, including "null", gives 0 seconds.
                    if (StringsKt.toDoubleOrNull(number) != null) {
                        parsed = Double.parseDouble(number);
                    } else {
                        parsed = null;
                    }
                } catch (NumberFormatException e) {
                    parsed = null;
                }
                seconds = parsed != null ? parsed.doubleValue() : 0.0d;
            } else {
                seconds = 0.0d;
            }
        } else {
            seconds = 0.0d;
        }
        // Example: 12.5 s becomes 12500 ms; the cast drops any fraction of a millisecond.
        long positionMs = (long) (seconds * 1000.0d);
        // A negative result leaves the start position at 0.
        if (positionMs >= 0) {
            startPositionMs = positionMs;
        }
        // The position is parsed before this check, but nothing on the activity changes until the
        // launch is confirmed as current.
        if (activity.launchCounter.get() != launchId || !activity.launchInProgress.get()) {
            Log.d("NATIVE_PLAY", "PLAYER stale launch callback ignored");
            return;
        }
        activity.playbackStopped = true;
        // Any error from the pause script is swallowed so the handover goes on; the webView checks
        // below still throw if the view was never set.
        try {
            WebView webView = activity.webView;
            if (webView != null) {
                webView.evaluateJavascript("(function(){\n  try {\n    document.querySelectorAll('video,audio').forEach(function(m){\n      try { m.pause(); } catch(e) {}\n      try { m.removeAttribute('autoplay'); } catch(e) {}\n    });\n  } catch(e) {}\n})();", null);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        } catch (Throwable scriptError) {
        }
        WebView webView2 = activity.webView;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // Loading is stopped and the WebView paused so the page stops playing behind the native
        // player.
        webView2.stopLoading();
        WebView webView3 = activity.webView;
        if (webView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView3.onPause();
        ActivityResultLauncher<Intent> resultLauncher = activity.playerLauncher;
        Intent intent = new Intent(activity, PA.class);
        intent.putExtra("player_mode", "online");
        intent.putExtra("streaming_session_path", sessionPath);
        // PA receives the start position in milliseconds under "online_start_position_ms",
        // alongside the mode and session path.
        intent.putExtra("online_start_position_ms", startPositionMs);
        resultLauncher.launch(intent);
        // playerOpen and playerActive are set only after the launch call returns.
        activity.playerOpen = true;
        activity.playerActive.set(true);
    }
}
