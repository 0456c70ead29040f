/*
 * Immutable value holding a download's working, video and audio folders, its master playlist file
 * and a total byte count. equals, hashCode and toString all cover the five fields in declaration
 * order.
 */
package app.download;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadResult {
    /**
     * The only File allowed to be null: the constructor checks the other three, and hashCode
     * counts a null here as 0.
     */
    public final File audioFolder;
    public final File masterPlaylist;
    public final long totalBytes;
    public final File videoFolder;
    public final File workingFolder;

    public DownloadResult(File workingFolder, File videoFolder, File audioFolder, File masterPlaylist, long totalBytes) {
        Intrinsics.checkNotNullParameter(workingFolder, "workingFolder");
        Intrinsics.checkNotNullParameter(videoFolder, "videoFolder");
        Intrinsics.checkNotNullParameter(masterPlaylist, "masterPlaylist");
        this.workingFolder = workingFolder;
        this.videoFolder = videoFolder;
        this.audioFolder = audioFolder;
        this.masterPlaylist = masterPlaylist;
        this.totalBytes = totalBytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadResult)) {
            return false;
        }
        DownloadResult downloadResult = (DownloadResult) other;
        // File.equals compares path names, so two distinct File objects naming the same path count
        // as equal.
        if (!Intrinsics.areEqual(this.workingFolder, downloadResult.workingFolder) || !Intrinsics.areEqual(this.videoFolder, downloadResult.videoFolder) || !Intrinsics.areEqual(this.audioFolder, downloadResult.audioFolder) || !Intrinsics.areEqual(this.masterPlaylist, downloadResult.masterPlaylist) || this.totalBytes != downloadResult.totalBytes) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier fold: each field's hash is added and the sum multiplied by
        // 31 before the next one. The Long hash of totalBytes is added last without being
        // multiplied.
        int workingHash = this.workingFolder.hashCode() * 31;
        int videoHash = (this.videoFolder.hashCode() + workingHash) * 31;
        File audioFolder = this.audioFolder;
        return Long.hashCode(this.totalBytes) + ((this.masterPlaylist.hashCode() + ((videoHash + (audioFolder == null ? 0 : audioFolder.hashCode())) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return new StringBuilder("DownloadResult(workingFolder=")
                .append(this.workingFolder).append(", videoFolder=").append(this.videoFolder).append(", audioFolder=").append(this.audioFolder)
                .append(", masterPlaylist=").append(this.masterPlaylist).append(", totalBytes=").append(this.totalBytes).append(")").toString();
    }
}
