/*
 * Carries an optional reference to an episode by id, season number, episode number or free text,
 * with value equality. Any of the four fields may be null, and equals, hashCode and toString each
 * handle null.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class EpisodeHint {
    public final String episodeId;
    public final Integer seasonNumber;
    public final Integer episodeNumber;
    public final String text;

    public EpisodeHint(String episodeId, Integer seasonNumber, Integer episodeNumber, String text) {
        this.episodeId = episodeId;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EpisodeHint)) {
            return false;
        }
        EpisodeHint otherHint = (EpisodeHint) other;
        if (!Intrinsics.areEqual(this.episodeId, otherHint.episodeId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seasonNumber, otherHint.seasonNumber)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.episodeNumber, otherHint.episodeNumber)) {
            return false;
        }
        // Integers compare by value through areEqual, so two hints holding separately boxed season
        // 2 are still equal.
        return Intrinsics.areEqual(this.text, otherHint.text);
    }

    @Override
    public final int hashCode() {
        String episodeId = this.episodeId;
        // Each null field adds 0, so a hint with all four fields null hashes to
        // ((0*31+0)*31+0)*31+0, which is 0.
        int result = (episodeId == null ? 0 : episodeId.hashCode()) * 31;
        Integer seasonNumber = this.seasonNumber;
        int result2 = (result + (seasonNumber == null ? 0 : seasonNumber.hashCode())) * 31;
        Integer episodeNumber = this.episodeNumber;
        int result3 = (result2 + (episodeNumber == null ? 0 : episodeNumber.hashCode())) * 31;
        String text = this.text;
        return result3 + (text != null ? text.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "EpisodeHint(episodeId=" + this.episodeId + ", seasonNumber=" + this.seasonNumber + ", episodeNumber=" + this.episodeNumber + ", text=" + this.text + ")";
    }
}
