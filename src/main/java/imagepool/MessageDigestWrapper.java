package imagepool;

import java.security.MessageDigest;

import pools.PoolState;
import pools.Pooled;

/**
 * Pairs a digest with its own pool state so the wrapper can be reused. getState always returns the
 * same state object.
 */
public final class MessageDigestWrapper implements Pooled {

    public final MessageDigest digest;
    public final PoolState state = new PoolState();

    public MessageDigestWrapper(MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public final PoolState getState() {
        return state;
    }
}
