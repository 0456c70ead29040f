package androidx.emoji2.text;

import android.content.Context;

/**
 * Helper made for imagepool.PlatformCompatDelegate kind 0 from a Context.
 */
public final class p_2 {

    public p_2(Context context, int kind) {
    }
}
