/*
 * Value describing one HLS audio track: its name, language, group id, the URI as written and the
 * resolved URL. It also holds a playlist text, the only mutable field, which starts as null.
 * equals, hashCode and toString include playlistText, so filling it in changes the object's
 * equality and hash.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class HlsAudioTrack {
    public final String groupId;
    public final String language;
    public final String name;
    public final String originalUri;
    /**
     * Null until assigned. Changing it while the object is a key in a hash map or set leaves the
     * object stored under a stale hash.
     */
    public String playlistText;
    public final String resolvedUrl;

    public HlsAudioTrack(String name, String language, String groupId, String originalUri, String resolvedUrl) {
        this.name = name;
        this.language = language;
        this.groupId = groupId;
        this.originalUri = originalUri;
        this.resolvedUrl = resolvedUrl;
        this.playlistText = null;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HlsAudioTrack)) {
            return false;
        }
        HlsAudioTrack hlsAudioTrack = (HlsAudioTrack) other;
        if (!Intrinsics.areEqual(this.name, hlsAudioTrack.name) || !Intrinsics.areEqual(this.language, hlsAudioTrack.language) || !Intrinsics.areEqual(this.groupId, hlsAudioTrack.groupId) || !Intrinsics.areEqual(this.originalUri, hlsAudioTrack.originalUri) || !Intrinsics.areEqual(this.resolvedUrl, hlsAudioTrack.resolvedUrl) || !Intrinsics.areEqual(this.playlistText, hlsAudioTrack.playlistText)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // name, originalUri and resolvedUrl are hashed without null checks, so a null in any of
        // them throws here. A null language, groupId or playlistText counts as 0.
        int nameHash = this.name.hashCode() * 31;
        String language = this.language;
        int languageHash = (nameHash + (language == null ? 0 : language.hashCode())) * 31;
        String groupId = this.groupId;
        int combined = ((((((languageHash + (groupId == null ? 0 : groupId.hashCode())) * 31) + this.originalUri.hashCode()) * 31) + this.resolvedUrl.hashCode()) * 31);
        String playlistText = this.playlistText;
        return combined + (playlistText != null ? playlistText.hashCode() : 0);
    }

    @Override
    public final String toString() {
        String playlistText = this.playlistText;
        return "HlsAudioTrack(name=" + this.name + ", language=" + this.language + ", groupId=" + this.groupId + ", originalUri=" + this.originalUri
                + ", resolvedUrl=" + this.resolvedUrl + ", playlistText=" + playlistText + ")";
    }
}
