/*
 * Immutable record of a watch request: which movie or series, an optional season, episode number
 * and episode id, an optional quality, and the moment it arrived. NativePlayResolver holds one as
 * a pending context and turns it into a fetch only while it is fresh. Equality, hashing and the
 * text form cover every field, the arrival time included, so two requests for the same content
 * made at different moments are unequal.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class FrontendWatchContext {

    public final ContentKind kind;
    public final String contentId;
    public final Integer seasonNumber;
    public final Integer episodeNumber;
    public final String episodeId;
    public final String quality;
    /**
     * Compared with SystemClock.elapsedRealtime() in startPendingFetch, which ignores the context
     * once more than 20000 ms have passed; e.g. received at 5000 and checked at 25001 it is
     * dropped.
     */
    public final long receivedAtElapsedMs;

    public FrontendWatchContext(
            ContentKind kind,
            String contentId,
            final Integer seasonNumber,
            Integer episodeNumber,
            String episodeId,
            String quality,
            long receivedAtElapsedMs
    ) {

        this.kind = kind;
        this.contentId = contentId;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
        this.episodeId = episodeId;
        this.quality = quality;
        this.receivedAtElapsedMs = receivedAtElapsedMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FrontendWatchContext)) return false;
        FrontendWatchContext that = (FrontendWatchContext) other;
        // Kind is compared by identity, which is enough for enum constants; the nullable fields
        // use a null-safe comparison, so two nulls count as equal.
        return this.kind == that.kind &&
                Intrinsics.areEqual(this.contentId, that.contentId) &&
                Intrinsics.areEqual(this.seasonNumber, that.seasonNumber) &&
                Intrinsics.areEqual(this.episodeNumber, that.episodeNumber) &&
                Intrinsics.areEqual(this.episodeId, that.episodeId) &&
                Intrinsics.areEqual(this.quality, that.quality) &&
                this.receivedAtElapsedMs == that.receivedAtElapsedMs;
    }

    @Override
    public final int hashCode() {
        // Combines the six content fields with the multiply-by-31 scheme, nulls counting as 0,
        // then adds the timestamp's hash unmultiplied; it uses the same fields as equals, so equal
        // objects hash alike.
        return Long.hashCode(receivedAtElapsedMs) +
                ((((((((kind.hashCode() * 31 + contentId.hashCode()) * 31) +
                        (seasonNumber == null ? 0 : seasonNumber.hashCode())) * 31 +
                        (episodeNumber == null ? 0 : episodeNumber.hashCode())) * 31 +
                        (episodeId == null ? 0 : episodeId.hashCode())) * 31 +
                        (quality == null ? 0 : quality.hashCode())) * 31));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("FrontendWatchContext(kind=");
        sb.append(kind);
        sb.append(", contentId=");
        sb.append(contentId);
        sb.append(", seasonNumber=");
        sb.append(seasonNumber);
        sb.append(", episodeNumber=");
        sb.append(episodeNumber);
        sb.append(", episodeId=");
        sb.append(episodeId);
        sb.append(", quality=");
        sb.append(quality);
        sb.append(", receivedAtElapsedMs=");
        sb.append(receivedAtElapsedMs);
        sb.append(")");
        return sb.toString();
    }
}
