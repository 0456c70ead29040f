package imagepool;

import java.util.ArrayDeque;

import com.bumptech.glide.gifdecoder.GifHeaderParser;

public final class ObjectPool {
    public final ArrayDeque pool;

    /**
     * kind only picks a branch. A value of 1 gives a deque with no initial room, anything else
     * the default size. Neither bounds how many entries the pool can hold.
     */
    public ObjectPool(int kind) {
        switch (kind) {
            case 1:
                this.pool = new ArrayDeque(0);
                break;
            default:
                this.pool = new ArrayDeque();
                break;
        }

    }

    /**
     * Drops the parser's data and header before pooling, so pooled objects hold no old buffers. It
     * is synchronized because ArrayDeque is not thread-safe.
     */
    public synchronized void release(GifHeaderParser instance) {
        instance.clear();
        this.pool.offer(instance);
    }
}
