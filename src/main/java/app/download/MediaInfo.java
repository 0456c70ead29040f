/*
 * A value holder for one play request. Equality, hash and string form all use the same four
 * fields, so two requests match only when URL, episode JSON, arrival time and generation all
 * agree.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

/**
 * A play request the page made through PlayerBridge: the page URL and episode JSON it sent, when it
 * arrived (elapsed-realtime) and the player generation it belongs to. All null means no request.
 */
public final class MediaInfo {
    public final String url;
    public final String title;
    public final Long requestedAtElapsedMs;
    public final Long playerGeneration;

    public MediaInfo(String url, String title, Long requestedAtElapsedMs, Long playerGeneration) {
        this.url = url;
        this.title = title;
        this.requestedAtElapsedMs = requestedAtElapsedMs;
        this.playerGeneration = playerGeneration;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaInfo)) return false;
        MediaInfo that = (MediaInfo) other;
        // areEqual treats two nulls as equal, so any two all-null instances, the no-request value,
        // compare equal.
        return Intrinsics.areEqual(url, that.url) && Intrinsics.areEqual(title, that.title)
                && Intrinsics.areEqual(requestedAtElapsedMs, that.requestedAtElapsedMs)
                && Intrinsics.areEqual(playerGeneration, that.playerGeneration);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with multiplier 31, and a null field counts as 0, so the
        // all-null instance hashes to 0.
        int result = url == null ? 0 : url.hashCode();
        result = result * 31 + (title == null ? 0 : title.hashCode());
        result = result * 31 + (requestedAtElapsedMs == null ? 0 : requestedAtElapsedMs.hashCode());
        return result * 31 + (playerGeneration == null ? 0 : playerGeneration.hashCode());
    }

    @Override
    public final String toString() {
        return "MediaInfo(url=" + url + ", title=" + title + ", requestedAtElapsedMs=" + requestedAtElapsedMs
                + ", playerGeneration=" + playerGeneration + ")";
    }
}
