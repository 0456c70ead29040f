package accessibility;

import imagepool.PlatformCompatDelegate;

/**
 * Node provider made for imagepool.PlatformCompatDelegate kind 22 before API 26.
 */
public final class LegacyNodeProvider {

    /**
     * One of a pair with ModernNodeProvider; API 26 decides which is built.
     */
    public LegacyNodeProvider(PlatformCompatDelegate compat) {
    }
}
