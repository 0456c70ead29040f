/*
 * Immutable pairing of a quality label, a stream URL and an optional language; SortComparator
 * orders variants by the digits in quality. equals compares all three fields null-safely, and
 * hashCode combines them, with a null language hashing as 0.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class StreamVariant {
    public final String language;
    public final String quality;
    public final String url;

    /**
     * The constructor takes quality, url and language in that order, unlike the field order; only
     * url is checked for null.
     */
    public StreamVariant(String quality, String url, String language) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.quality = quality;
        this.url = url;
        this.language = language;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamVariant)) {
            return false;
        }
        StreamVariant streamVariant = (StreamVariant) obj;
        return Intrinsics.areEqual(this.quality, streamVariant.quality) && Intrinsics.areEqual(this.url, streamVariant.url) && Intrinsics.areEqual(this.language, streamVariant.language);
    }

    @Override
    public final int hashCode() {
        // quality and url are combined with a multiplier of 31 before language is added.
        int hash = ((this.quality.hashCode() * 31) + this.url.hashCode()) * 31;
        String lang = this.language;
        return hash + (lang == null ? 0 : lang.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("StreamVariant(quality=");
        sb.append(this.quality);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", language=");
        sb.append(this.language);
        sb.append(")");
        return sb.toString();
    }
}
