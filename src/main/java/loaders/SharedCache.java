package loaders;

/**
 * Cache held by imagepool.PlatformCompatDelegate kind 7.
 */
public final class SharedCache {

    public SharedCache(int kind) {
    }
}
