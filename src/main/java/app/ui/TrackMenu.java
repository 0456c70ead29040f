package app.ui;

import android.widget.PopupWindow;

/**
 * A track selection menu: its kind, the settings rows whose labels it updates and the popup that
 * shows it.
 */
public final class TrackMenu {
    public final int kind;
    public final Owner owner;
    public final Host host;

    /**
     * References are kept as given. The labels array is not copied, so writes to it are seen by
     * every holder of the same array.
     */
    public TrackMenu(int kind, Owner owner, Host host) {
        this.kind = kind;
        this.owner = owner;
        this.host = host;
    }

    /** The settings menu whose row labels a track choice updates. */
    public static final class Owner {
        public final Settings settings;

        public Owner(Settings settings) {
            this.settings = settings;
        }
    }

    /** The settings rows' sub-labels. */
    public static final class Settings {
        /**
         * Entries can change in place even though the field is final.
         */
        public final String[] labels;

        public Settings(String[] labels) {
            this.labels = labels;
        }
    }

    /** The popup that shows the menu. */
    public static final class Host {
        public final PopupWindow popup;

        public Host(PopupWindow popup) {
            this.popup = popup;
        }
    }
}
