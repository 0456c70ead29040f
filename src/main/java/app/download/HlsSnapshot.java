/*
 * Immutable value holding what was read from an HLS playlist URL: the playlist text, its audio and
 * video track lists, whether it was a master playlist, and a separate media playlist string.
 * equals compares all six fields and hashCode mixes the same six, so snapshots with equal contents
 * match as set or map keys. toString prints every field.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class HlsSnapshot {
    public final ArrayList audioTracks;
    /**
     * May be null; equals compares it null-safely and hashCode counts a null as 0.
     */
    public final String directMediaPlaylist;
    public final boolean isMasterPlaylist;
    public final String masterText;
    public final String masterUrl;
    public final ArrayList videoTracks;

    /**
     * Only masterUrl is checked for null; the other references are stored as given.
     */
    public HlsSnapshot(String masterUrl, String masterText, ArrayList audioTracks, ArrayList videoTracks, boolean isMasterPlaylist, String directMediaPlaylist) {
        Intrinsics.checkNotNullParameter(masterUrl, "masterUrl");
        this.masterUrl = masterUrl;
        this.masterText = masterText;
        this.audioTracks = audioTracks;
        this.videoTracks = videoTracks;
        this.isMasterPlaylist = isMasterPlaylist;
        this.directMediaPlaylist = directMediaPlaylist;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HlsSnapshot)) {
            return false;
        }
        HlsSnapshot hlsSnapshot = (HlsSnapshot) obj;
        // masterUrl and directMediaPlaylist are compared with the null-safe Intrinsics.areEqual,
        // while the text and track lists use their own equals.
        return Intrinsics.areEqual(this.masterUrl, hlsSnapshot.masterUrl) && this.masterText.equals(hlsSnapshot.masterText) && this.audioTracks.equals(hlsSnapshot.audioTracks) && this.videoTracks.equals(hlsSnapshot.videoTracks) && this.isMasterPlaylist == hlsSnapshot.isMasterPlaylist && Intrinsics.areEqual(this.directMediaPlaylist, hlsSnapshot.directMediaPlaylist);
    }

    @Override
    public final int hashCode() {
        // Folds the fields together with multipliers of 31, consistent with equals; a null
        // directMediaPlaylist adds 0.
        int hashCode = (Boolean.hashCode(this.isMasterPlaylist) + ((this.videoTracks.hashCode() + ((this.audioTracks.hashCode() + ((this.masterUrl.hashCode() * 31) + this.masterText.hashCode()) * 31) * 31)) * 31)) * 31;
        String playlist = this.directMediaPlaylist;
        return hashCode + (playlist == null ? 0 : playlist.hashCode());
    }

    @Override
    public final String toString() {
        // With no media playlist, the output ends in "directMediaPlaylist=null)".
        StringBuilder sb = new StringBuilder("HlsSnapshot(masterUrl=");
        sb.append(this.masterUrl);
        sb.append(", masterText=");
        sb.append(this.masterText);
        sb.append(", audioTracks=");
        sb.append(this.audioTracks);
        sb.append(", videoTracks=");
        sb.append(this.videoTracks);
        sb.append(", isMasterPlaylist=");
        sb.append(this.isMasterPlaylist);
        sb.append(", directMediaPlaylist=");
        sb.append(this.directMediaPlaylist);
        sb.append(')');
        return sb.toString();
    }
}
