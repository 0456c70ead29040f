package app.download;

/**
 * Posts a deferred playSourceWithMode call for one piece of content.
 */
public final class DeferredTaskRunnable implements Runnable {
    public final int which;
    public final StreamContent mStreamContent;
    public final NativePlayResolver mNativePlayActivity;

    public DeferredTaskRunnable(NativePlayResolver nativePlayActivity, StreamContent streamContent, int which) {
        this.which = which;
        mNativePlayActivity = nativePlayActivity;
        mStreamContent = streamContent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches make the same call, so the value of which has no effect.
        switch (which) {
            case 0:
                mNativePlayActivity.resolveAndCreateSession(mStreamContent, null, null);
                break;
            default:
                mNativePlayActivity.resolveAndCreateSession(mStreamContent, null, null);
                break;
        }
    }
}
