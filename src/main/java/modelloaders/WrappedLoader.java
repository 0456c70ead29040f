package modelloaders;

import imagepool.PlatformCompatDelegate;

import loaders.Loader;

/**
 * Loader built by imagepool.PlatformCompatDelegate's default createHelper branch.
 */
public final class WrappedLoader implements Loader {

    /**
     * Takes the delegate itself, where CachedLoader takes a SharedCache.
     */
    public WrappedLoader(PlatformCompatDelegate cache) {
    }
}
