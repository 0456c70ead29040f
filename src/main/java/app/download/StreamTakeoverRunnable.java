/*
 * Runnable carrying a URL for a WA instance. Kind 0 hands the URL over from the
 * HiddenWatchResolver when one exists and is active. It cancels the resolver's timeout task and
 * calls finish with false and a DeferredCallback wrapping an UpdateLinkAction for the URL. With no
 * resolver, or an inactive one, it calls launchPlayer directly. Any other kind passes the URL to
 * playbackHelper.handleDirectPlay with a null second argument.
 */
package app.download;

import com.lornelor.WA;

import kotlin.jvm.internal.Intrinsics;

import resolver.HiddenWatchResolver;

public final class StreamTakeoverRunnable implements Runnable {
    public final int kind;
    public final WA activity;
    public final String url;

    public StreamTakeoverRunnable(WA activity, String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WA activity = this.activity;
                HiddenWatchResolver hiddenWatchResolver = activity.hiddenWatchResolver;
                String url = this.url;
                if (hiddenWatchResolver != null) {
                    boolean active = hiddenWatchResolver.active;
                    if (active) {
                        UpdateLinkAction updateLinkAction = new UpdateLinkAction(activity, url);
                        if (!active) {
                            updateLinkAction.invoke();
                            return;
                        }
                        // Removing the pending timeout before finish stops it from running later
                        // against a resolver already finished here.
                        hiddenWatchResolver.handler.removeCallbacks(hiddenWatchResolver.timeoutTask);
                        hiddenWatchResolver.finish(false, new DeferredCallback(updateLinkAction));
                        return;
                    }
                }
                activity.launchPlayer(url);
                return;
            }
            default: {
                NativePlayResolver playbackHelper = this.activity.playbackHelper;
                if (playbackHelper != null) {
                    playbackHelper.handleDirectPlay(this.url, null);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("playbackHelper");
                    throw null;
                }
            }
        }
    }
}
