/*
 * Holds one immutable snapshot of a download task: identity and source fields (id, title,
 * language, thread count, video and audio URLs and playlist paths) plus progress, byte count,
 * speed, status text, five state flags and an output URI. Updates never mutate an instance; copy
 * builds a new one from an old state and new values, with a bit mask choosing which fields survive
 * from the old state. equals, hashCode and toString cover all eighteen fields, so two snapshots
 * are equal only when every field matches.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadTaskState {
    /**
     * id, language, videoUrl and status are dereferenced without a null guard in hashCode, so they
     * must be non-null even though the constructor checks only title; audioUrl, both playlist
     * paths and outputUri may be null.
     */
    public final String id;
    public final String title;
    public final String language;
    public final int threadCount;
    public final String videoUrl;
    public final String audioUrl;
    public final String videoPlaylistPath;
    public final String audioPlaylistPath;
    /**
     * Stored as given; nothing here limits progress to a range.
     */
    public final int progress;
    public final long downloadedBytes;
    public final long speedBytesPerSecond;
    public final String status;
    public final boolean isQueued;
    public final boolean isPaused;
    public final boolean isCompleted;
    public final boolean isFailed;
    public final boolean isCancelled;
    public final String outputUri;

    public DownloadTaskState(String id, String title, String language, int threadCount, String videoUrl, String audioUrl, String videoPlaylistPath, String audioPlaylistPath, int progress, long downloadedBytes, long speedBytesPerSecond, String status, boolean isQueued, boolean isPaused, boolean isCompleted, boolean isFailed, boolean isCancelled, String outputUri) {
        // A null title throws here, before any field is assigned, so no partly built instance
        // escapes.
        Intrinsics.checkNotNullParameter(title, "title");
        this.id = id;
        this.title = title;
        this.language = language;
        this.threadCount = threadCount;
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.videoPlaylistPath = videoPlaylistPath;
        this.audioPlaylistPath = audioPlaylistPath;
        this.progress = progress;
        this.downloadedBytes = downloadedBytes;
        this.speedBytesPerSecond = speedBytesPerSecond;
        this.status = status;
        this.isQueued = isQueued;
        this.isPaused = isPaused;
        this.isCompleted = isCompleted;
        this.isFailed = isFailed;
        this.isCancelled = isCancelled;
        this.outputUri = outputUri;
    }

    // A set bit in mask keeps the value from state instead of the argument; isCancelled is reset unless kept.
    public static DownloadTaskState copy(DownloadTaskState state, int progress, long downloadedBytes, long speedBytesPerSecond, String status, boolean isQueued, boolean isPaused, boolean isCompleted, boolean isFailed, String outputUri, int mask) {
        // The identity fields id through audioPlaylistPath always come from state; the mask has no
        // bits for them.
        String id = state.id;
        String title = state.title;
        String language = state.language;
        int threadCount = state.threadCount;
        String videoUrl = state.videoUrl;
        String audioUrl = state.audioUrl;
        String videoPlaylistPath = state.videoPlaylistPath;
        String audioPlaylistPath = state.audioPlaylistPath;
        // Bits tested: 256 progress, 512 downloadedBytes, 1024 speed, 4096 isQueued, 8192
        // isPaused, 16384 isCompleted, 32768 isFailed, 65536 isCancelled, 131072 outputUri. For
        // example mask 65792 (256 plus 65536) keeps progress and isCancelled from state and takes
        // every other changeable field from the arguments.
        int keepProgress = mask & 256;
        int currentProgress = state.progress;
        if (keepProgress != 0) {
            progress = currentProgress;
        }
        long currentDownloadedBytes = state.downloadedBytes;
        if ((mask & 512) != 0) {
            downloadedBytes = currentDownloadedBytes;
        }
        long currentSpeed = state.speedBytesPerSecond;
        if ((mask & 1024) != 0) {
            speedBytesPerSecond = currentSpeed;
        }
        // For example, copying a cancelled state with mask 0 gives isCancelled false.
        boolean isCancelled = false;
        boolean currentQueued = state.isQueued;
        if ((mask & 4096) != 0) {
            isQueued = currentQueued;
        }
        boolean currentPaused = state.isPaused;
        if ((mask & 8192) != 0) {
            isPaused = currentPaused;
        }
        boolean currentCompleted = state.isCompleted;
        if ((mask & 16384) != 0) {
            isCompleted = currentCompleted;
        }
        boolean currentFailed = state.isFailed;
        if ((32768 & mask) != 0) {
            isFailed = currentFailed;
        }
        if ((65536 & mask) != 0) {
            isCancelled = state.isCancelled;
        }
        String newOutputUri = (mask & 131072) != 0 ? state.outputUri : outputUri;
        state.getClass();
        Intrinsics.checkNotNullParameter(title, "title");
        // No mask bit is tested for status, so the status argument is always used and must be
        // non-null even when every other field is kept.
        Intrinsics.checkNotNullParameter(status, "status");
        return new DownloadTaskState(id, title, language, threadCount, videoUrl, audioUrl, videoPlaylistPath, audioPlaylistPath, progress, downloadedBytes, speedBytesPerSecond, status, isQueued, isPaused, isCompleted, isFailed, isCancelled, newOutputUri);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadTaskState)) {
            return false;
        }
        DownloadTaskState downloadTaskState = (DownloadTaskState) obj;
        if (!Intrinsics.areEqual(this.id, downloadTaskState.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, downloadTaskState.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.language, downloadTaskState.language)) {
            return false;
        }
        if (this.threadCount != downloadTaskState.threadCount) {
            return false;
        }
        if (!Intrinsics.areEqual(this.videoUrl, downloadTaskState.videoUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.audioUrl, downloadTaskState.audioUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.videoPlaylistPath, downloadTaskState.videoPlaylistPath)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.audioPlaylistPath, downloadTaskState.audioPlaylistPath)) {
            return false;
        }
        if (this.progress != downloadTaskState.progress) {
            return false;
        }
        if (this.downloadedBytes != downloadTaskState.downloadedBytes) {
            return false;
        }
        if (this.speedBytesPerSecond != downloadTaskState.speedBytesPerSecond) {
            return false;
        }
        if (!Intrinsics.areEqual(this.status, downloadTaskState.status)) {
            return false;
        }
        if (this.isQueued != downloadTaskState.isQueued) {
            return false;
        }
        if (this.isPaused != downloadTaskState.isPaused) {
            return false;
        }
        if (this.isCompleted != downloadTaskState.isCompleted) {
            return false;
        }
        if (this.isFailed != downloadTaskState.isFailed) {
            return false;
        }
        if (this.isCancelled != downloadTaskState.isCancelled) {
            return false;
        }
        return Intrinsics.areEqual(this.outputUri, downloadTaskState.outputUri);
    }

    @Override
    public final int hashCode() {
        // Accumulates with multiplier 31 in declaration order; a nullable field adds 0 when null,
        // and Boolean.hashCode gives 1231 for true and 1237 for false, so flipping any single flag
        // changes the result.
        int result = (((this.id.hashCode() * 31) + this.title.hashCode()) * 31 + this.language.hashCode()) * 31;
        result = ((Integer.hashCode(this.threadCount) + result) * 31 + this.videoUrl.hashCode()) * 31;
        String audioUrl = this.audioUrl;
        result = (result + (audioUrl == null ? 0 : audioUrl.hashCode())) * 31;
        String videoPlaylistPath = this.videoPlaylistPath;
        result = (result + (videoPlaylistPath == null ? 0 : videoPlaylistPath.hashCode())) * 31;
        String audioPlaylistPath = this.audioPlaylistPath;
        result = (result + (audioPlaylistPath == null ? 0 : audioPlaylistPath.hashCode())) * 31;
        result = (Integer.hashCode(this.progress) + result) * 31;
        result = (Long.hashCode(this.downloadedBytes) + result) * 31;
        result = ((Long.hashCode(this.speedBytesPerSecond) + result) * 31 + this.status.hashCode()) * 31;
        result = (Boolean.hashCode(this.isQueued) + result) * 31;
        result = (Boolean.hashCode(this.isPaused) + result) * 31;
        result = (Boolean.hashCode(this.isCompleted) + result) * 31;
        result = (Boolean.hashCode(this.isFailed) + result) * 31;
        result = (Boolean.hashCode(this.isCancelled) + result) * 31;
        String outputUri = this.outputUri;
        return result + (outputUri != null ? outputUri.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints every field as name=value in declaration order inside DownloadTaskState(...),
        // with null fields printed as null.
        return new StringBuilder("DownloadTaskState(id=").append(this.id)
                .append(", title=").append(this.title).append(", language=").append(this.language)
                .append(", threadCount=").append(this.threadCount)
                .append(", videoUrl=").append(this.videoUrl).append(", audioUrl=").append(this.audioUrl)
                .append(", videoPlaylistPath=").append(this.videoPlaylistPath)
                .append(", audioPlaylistPath=").append(this.audioPlaylistPath)
                .append(", progress=").append(this.progress)
                .append(", downloadedBytes=").append(this.downloadedBytes)
                .append(", speedBytesPerSecond=").append(this.speedBytesPerSecond)
                .append(", status=").append(this.status)
                .append(", isQueued=").append(this.isQueued)
                .append(", isPaused=").append(this.isPaused)
                .append(", isCompleted=").append(this.isCompleted)
                .append(", isFailed=").append(this.isFailed)
                .append(", isCancelled=").append(this.isCancelled)
                .append(", outputUri=").append(this.outputUri).append(")").toString();
    }
}
