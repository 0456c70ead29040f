/*
 * Holds one HLS video variant: bandwidth, resolution, codecs and audio group, the original and
 * resolved URIs, and a playlistText that starts null and may be set later. equals, hashCode and
 * toString cover all seven fields, playlistText included, so setting the text changes both
 * equality and hash.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class HlsVideoTrack {
    public final Long bandwidth;
    public final String resolution;
    public final String codecs;
    public final String audioGroup;
    public final String originalUri;
    public final String resolvedUrl;
    /**
     * The only mutable field. Because equals and hashCode include it, a track put in a HashSet or
     * used as a HashMap key before the text is set will not be found after.
     */
    public String playlistText;

    public HlsVideoTrack(Long bandwidth, String resolution, String codecs, String audioGroup, String originalUri, String resolvedUrl) {
        this.bandwidth = bandwidth;
        this.resolution = resolution;
        this.codecs = codecs;
        this.audioGroup = audioGroup;
        this.originalUri = originalUri;
        this.resolvedUrl = resolvedUrl;
        this.playlistText = null;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HlsVideoTrack)) {
            return false;
        }
        HlsVideoTrack otherTrack = (HlsVideoTrack) other;
        if (!Intrinsics.areEqual(this.bandwidth, otherTrack.bandwidth) || !Intrinsics.areEqual(this.resolution, otherTrack.resolution) || !Intrinsics.areEqual(this.codecs, otherTrack.codecs) || !Intrinsics.areEqual(this.audioGroup, otherTrack.audioGroup) || !Intrinsics.areEqual(this.originalUri, otherTrack.originalUri) || !Intrinsics.areEqual(this.resolvedUrl, otherTrack.resolvedUrl) || !Intrinsics.areEqual(this.playlistText, otherTrack.playlistText)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        Long bandwidth = this.bandwidth;
        // Nullable fields contribute 0 when absent, in the usual chain that multiplies by 31
        // between fields.
        int result = (bandwidth == null ? 0 : bandwidth.hashCode()) * 31;
        String resolution = this.resolution;
        int result2 = (result + (resolution == null ? 0 : resolution.hashCode())) * 31;
        String codecs = this.codecs;
        int result3 = (result2 + (codecs == null ? 0 : codecs.hashCode())) * 31;
        String audioGroup = this.audioGroup;
        // originalUri and resolvedUrl are hashed without null checks, so they must be non-null
        // even though equals tolerates null.
        int result4 = ((((((result3 + (audioGroup == null ? 0 : audioGroup.hashCode())) * 31) + this.originalUri.hashCode()) * 31) + this.resolvedUrl.hashCode()) * 31);
        String playlistText = this.playlistText;
        return result4 + (playlistText != null ? playlistText.hashCode() : 0);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("HlsVideoTrack(bandwidth=");
        sb.append(this.bandwidth);
        sb.append(", resolution=");
        sb.append(this.resolution);
        sb.append(", codecs=");
        sb.append(this.codecs);
        sb.append(", audioGroup=");
        sb.append(this.audioGroup);
        sb.append(", originalUri=");
        sb.append(this.originalUri);
        sb.append(", resolvedUrl=");
        sb.append(this.resolvedUrl);
        sb.append(", playlistText=");
        sb.append(this.playlistText);
        sb.append(")");
        return sb.toString();
    }
}
