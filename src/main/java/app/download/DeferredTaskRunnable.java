/*
 * Runnable that asks the given resolver to create a session for the stored content, passing null
 * for the other two arguments.
 */
package app.download;

/**
 * Resolves a playback session for one piece of content when run.
 */
public final class DeferredTaskRunnable implements Runnable {
    public final int which;
    public final StreamContent content;
    public final NativePlayResolver resolver;

    public DeferredTaskRunnable(NativePlayResolver resolver, StreamContent content, int which) {
        this.which = which;
        this.resolver = resolver;
        this.content = content;
    }

    @Override
    public final void run() {
        // Both branches make the same call, so the which value does not change what run does.
        switch (which) {
            case 0:
                resolver.resolveAndCreateSession(content, null, null);
                break;
            default:
                resolver.resolveAndCreateSession(content, null, null);
                break;
        }
    }
}
