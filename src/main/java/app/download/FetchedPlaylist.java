/*
 * Holds the text of a fetched playlist together with the URL it was finally fetched from. Two
 * instances are equal when both fields match.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class FetchedPlaylist {
    public final String text;
    public final String finalUrl;

    public FetchedPlaylist(String text, String finalUrl) {
        // Only finalUrl is checked here; a null finalUrl throws at construction.
        Intrinsics.checkNotNullParameter(finalUrl, "finalUrl");
        this.text = text;
        this.finalUrl = finalUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FetchedPlaylist)) {
            return false;
        }
        FetchedPlaylist other = (FetchedPlaylist) obj;
        if (!Intrinsics.areEqual(this.text, other.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.finalUrl, other.finalUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This combines the two field hashes with a multiplier of 31, so instances that are equal
        // under equals also share a hash code.
        return (this.text.hashCode() * 31) + this.finalUrl.hashCode();
    }

    @Override
    public final String toString() {
        return "FetchedPlaylist(text=" + this.text + ", finalUrl=" + this.finalUrl + ")";
    }
}
