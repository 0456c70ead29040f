package app.download;

import android.app.Activity;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lornelor.WA;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PlayerBridge {
    public final WA host;
    // Set when the page asks for a native play, cleared when the player closes.
    public final AtomicBoolean active = new AtomicBoolean(false);
    // The last play request the page made through this bridge.
    public volatile MediaInfo lastMedia = new MediaInfo(null, null, null, null);
    // A play request posted to the UI thread that has not run yet; clearing it drops the request.
    public volatile Runnable pendingCallback;

    public PlayerBridge(WA host) {
        this.host = host;
    }

    @JavascriptInterface
    public final void play(String url, String title) {
        Activity activity = host;
        active.set(true);
        lastMedia = new MediaInfo(url, title, SystemClock.elapsedRealtime(), host.playerGeneration.get());
        DirectPlayAction action = new DirectPlayAction(this, url, title);
        pendingCallback = action;
        activity.runOnUiThread(action);
    }

    /**
     * Tells the page about a player event, e.g. "player-closed", as a "nativeplayer" DOM event whose
     * detail is the event name.
     */
    public final void sendEvent(String name) {
        String script = "window.dispatchEvent(new CustomEvent('nativeplayer', {detail: " + JSONObject.quote(name) + "}));";
        host.runOnUiThread(() -> {
            WebView webView = host.webView;
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
