package choice;

/**
 * Selection holder of imagepool.PlatformCompatDelegate's default kind.
 */
public final class SelectionState {

    public SelectionState(int kind) {
    }

    public void check(int index) {
    }
}
