/*
 * Collects the inputs for sizing image memory: the context, its ActivityManager, the display
 * metrics wrapped in a kind-1 delegate, and a bitmap-pool screen multiplier.
 */
package imagepool;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public final class MemorySizeCalculator {

    /**
     * 4 screens below API 26, 1 from API 26 on.
     */
    public static final int BITMAP_POOL_TARGET_SCREENS = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 4 : 1;

    public final Context context;
    public final ActivityManager activityManager;
    public final PlatformCompatDelegate displayMetrics;
    public float multiplier = BITMAP_POOL_TARGET_SCREENS;

    public MemorySizeCalculator(Context context) {
        this.context = context;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.displayMetrics = new PlatformCompatDelegate(1, context.getResources().getDisplayMetrics());

        // On API 26 and above, a low-RAM device sets the multiplier to 0 instead of 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.activityManager.isLowRamDevice()) {
            this.multiplier = 0.0f;
        }
    }
}
