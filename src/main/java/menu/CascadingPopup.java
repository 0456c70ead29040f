package menu;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Cascading popup menu state read by imagepool.PlatformCompatDelegate: its hover handler and the
 * list of showing menus (PopupInfo).
 */
public abstract class CascadingPopup {
    public Handler handler;
    /**
     * A raw list of PopupInfo, one per showing menu. Each element needs a cast when read.
     */
    public ArrayList items;
}
