package app.download;

/**
 * Run by HiddenWatchResolver.finish once the session has shut down: hands the stream session to
 * the player through the UpdateLinkAction (WA.launchPlayer).
 */
public final class DeferredCallback implements Runnable {
    public final UpdateLinkAction action;

    public DeferredCallback(UpdateLinkAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        // Each run invokes the action again, so posting this twice launches twice.
        action.invoke();
    }
}
