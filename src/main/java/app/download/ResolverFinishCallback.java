package app.download;

import resolver.HiddenWatchResolver;

/**
 * Run by HiddenWatchResolver.finish when the session timed out: cancels the stream preparation and
 * tells the user (ActionHandler case 9).
 */
public final class ResolverFinishCallback implements Runnable {
    public final HiddenWatchResolver resolver;

    public ResolverFinishCallback(HiddenWatchResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public final void run() {
        // The resolver's own activity is used, so the callback holds no activity reference of its
        // own.
        new ActionHandler(resolver.activity, 9).invoke();
    }
}
