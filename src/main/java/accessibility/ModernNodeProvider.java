package accessibility;

import imagepool.PlatformCompatDelegate;

/**
 * Node provider made for imagepool.PlatformCompatDelegate kind 22 from API 26 on.
 */
public final class ModernNodeProvider {

    /**
     * Counterpart of LegacyNodeProvider for kind 22 delegates on API 26 and later.
     */
    public ModernNodeProvider(PlatformCompatDelegate compat) {
    }
}
