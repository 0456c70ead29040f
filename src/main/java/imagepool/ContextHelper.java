package imagepool;

import android.content.Context;

/**
 * Helper made for PlatformCompatDelegate kind 0 from a Context.
 */
public final class ContextHelper {

    public ContextHelper(Context context, int kind) {
    }
}
