package viewcompat;

import android.view.View;

/**
 * Keyboard controller made for imagepool.PlatformCompatDelegate kind 21 from API 30 on.
 */
public final class InsetsController {
    public View view;

    /**
     * Used from API 30, where the platform WindowInsetsController exists. LegacyController covers
     * earlier levels.
     */
    public InsetsController(View view) {
    }
}
