package imagepool;

import java.security.MessageDigest;

import com.bumptech.glide.util.pool.FactoryPools.Poolable;
import com.bumptech.glide.util.pool.StateVerifier;

/**
 * Pairs a digest with its own pool state so the wrapper can be reused. getVerifier always returns the
 * same state object.
 */
public final class MessageDigestWrapper implements Poolable {

    public final MessageDigest digest;
    public final StateVerifier state = StateVerifier.newInstance();

    public MessageDigestWrapper(MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public final StateVerifier getVerifier() {
        return state;
    }
}
