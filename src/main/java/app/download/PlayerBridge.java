package app.download;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.lornelor.HlsBrowserActivity;

public final class PlayerBridge {
    public final HlsBrowserActivity host;

    public PlayerBridge(HlsBrowserActivity host) {
        this.host = host;
    }

    @JavascriptInterface
    public final void play(String url, String title) {
        Activity activity = host;
        activity.runOnUiThread(new androidx.emoji2.text.n_2(activity, url, title, 2));
    }
}
