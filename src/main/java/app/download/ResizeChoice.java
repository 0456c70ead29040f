/*
 * Value pair of a display label and an int mode, compared on both fields. A null label makes
 * equals and hashCode throw NullPointerException.
 */
package app.download;

public final class ResizeChoice {
    public final String label;
    public final int mode;

    public ResizeChoice(String label, int mode) {
        this.label = label;
        this.mode = mode;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ResizeChoice) {
            ResizeChoice resizeChoice = (ResizeChoice) obj;
            return this.label.equals(resizeChoice.label) && this.mode == resizeChoice.mode;
        }
        return false;
    }

    public final int hashCode() {
        // Example: label "Fit" with mode 0 hashes to "Fit".hashCode() * 31 + 0.
        return Integer.hashCode(this.mode) + (this.label.hashCode() * 31);
    }

    public final String toString() {
        return "ResizeChoice(label=" + this.label + ", mode=" + this.mode + ")";
    }
}
