package loaders;

/**
 * Loader built by imagepool.PlatformCompatDelegate kind 7 over its SharedCache.
 */
public final class CachedLoader implements Loader {

    /**
     * Takes the delegate's SharedCache instead of creating one of its own.
     */
    public CachedLoader(int kind, SharedCache cache) {
    }
}
