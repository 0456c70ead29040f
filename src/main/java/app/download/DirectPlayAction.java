package app.download;

/**
 * A play request from the page's NativeDirectPlayBridge, run on the UI thread: hands the page URL
 * and its episode JSON to the resolver, unless the request was dropped in the meantime.
 */
public final class DirectPlayAction implements Runnable {
    public final PlayerBridge bridge;
    public final String url;
    public final String episodeHint;

    public DirectPlayAction(PlayerBridge bridge, String url, String episodeHint) {
        this.bridge = bridge;
        this.url = url;
        this.episodeHint = episodeHint;
    }

    @Override
    public final void run() {
        // Closing the player clears pendingCallback, which drops a request that has not run yet.
        if (bridge.pendingCallback != this) return;
        // Cleared before handling, so a second post of this same action is ignored.
        bridge.pendingCallback = null;
        NativePlayResolver resolver = bridge.host.playbackHelper;
        // Without a resolver the request is still consumed and then dropped.
        if (resolver != null) {
            resolver.handleDirectPlay(url, episodeHint);
        }
    }
}
