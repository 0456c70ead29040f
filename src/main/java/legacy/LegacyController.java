package legacy;

import android.view.View;

/**
 * Keyboard controller made for imagepool.PlatformCompatDelegate kind 21 before API 30.
 */
public final class LegacyController {

    /**
     * viewcompat.InsetsController takes this role from API 30 on.
     */
    public LegacyController(View view) {
    }
}
