/*
 * Runnable posted against a HiddenWatchResolver: kind 0 acts as a timeout, and every other kind
 * calls poll.
 */
package app.download;

import android.util.Log;

import resolver.HiddenWatchResolver;

public final class ResolverTimeoutTask implements Runnable {
    public final int kind;
    public final HiddenWatchResolver resolver;

    public ResolverTimeoutTask(HiddenWatchResolver hiddenWatchResolver, int kind) {
        this.kind = kind;
        this.resolver = hiddenWatchResolver;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HiddenWatchResolver hiddenWatchResolver = this.resolver;
                // The timeout acts only while the resolver is still active; otherwise it returns
                // without doing anything.
                if (hiddenWatchResolver.active) {
                    Log.e("NATIVE_PLAY", "RESOLVER TIMEOUT");
                    // finish gets true here, with a ResolverFinishCallback bound to the same
                    // resolver.
                    hiddenWatchResolver.finish(true, new ResolverFinishCallback(hiddenWatchResolver));
                    return;
                }
                return;
            case 1:
                this.resolver.poll();
                return;
            default:
                this.resolver.poll();
                return;
        }
    }
}
