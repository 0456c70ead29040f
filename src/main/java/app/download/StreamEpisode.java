/*
 * Immutable description of one episode: its id, season and episode numbers, name and list of
 * variants. StreamContent searches these, and SortComparator orders them by episode number. equals
 * compares all five fields and hashCode combines the same five, so episodes with equal contents
 * are interchangeable in sets and maps.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class StreamEpisode {
    public final String id;
    public final int seasonNumber;
    public final int episodeNumber;
    public final String name;
    public final List variants;

    /**
     * Only id is checked for null; name and variants are stored as given.
     */
    public StreamEpisode(String id, int seasonNumber, int episodeNumber, String name, List variants) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
        this.name = name;
        this.variants = variants;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamEpisode)) {
            return false;
        }
        StreamEpisode other = (StreamEpisode) obj;
        // id, name and variants are compared null-safely, and the two numbers by value.
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (this.seasonNumber != other.seasonNumber) {
            return false;
        }
        if (this.episodeNumber != other.episodeNumber) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.variants, other.variants)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with a multiplier of 31, consistent with equals.
        int hash = this.id.hashCode() * 31;
        int withSeason = (Integer.hashCode(this.seasonNumber) + hash) * 31;
        int withName = (((Integer.hashCode(this.episodeNumber) + withSeason) * 31) + this.name.hashCode()) * 31;
        return this.variants.hashCode() + withName;
    }

    @Override
    public final String toString() {
        return "StreamEpisode(id=" + this.id + ", seasonNumber=" + this.seasonNumber + ", episodeNumber=" + this.episodeNumber + ", name=" + this.name + ", variants="
                + this.variants + ")";
    }
}
