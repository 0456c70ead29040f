/*
 * Value snapshot of a loaded page: the file, the stream content, and an optional chosen episode id
 * and quality. Equality and hashing compare all four fields, so the same content with a different
 * selection counts as a different state.
 */
package app.download;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class LoadedPageState {
    public final StreamContent content;
    public final File file;
    public final String selectedEpisodeId;
    public final String selectedQuality;

    public LoadedPageState(File file, StreamContent content, String selectedEpisodeId, String selectedQuality) {
        this.file = file;
        this.content = content;
        this.selectedEpisodeId = selectedEpisodeId;
        this.selectedQuality = selectedQuality;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoadedPageState)) {
            return false;
        }
        LoadedPageState loadedPageState = (LoadedPageState) obj;
        return Intrinsics.areEqual(this.file, loadedPageState.file) && Intrinsics.areEqual(this.content, loadedPageState.content) && Intrinsics.areEqual(this.selectedEpisodeId, loadedPageState.selectedEpisodeId) && Intrinsics.areEqual(this.selectedQuality, loadedPageState.selectedQuality);
    }

    public final int hashCode() {
        // file and content are hashed directly and must be non-null; each selection string adds 0
        // when null.
        int result = (this.content.hashCode() + (this.file.hashCode() * 31)) * 31;
        String selectedEpisodeId = this.selectedEpisodeId;
        int result2 = (result + (selectedEpisodeId == null ? 0 : selectedEpisodeId.hashCode())) * 31;
        String selectedQuality = this.selectedQuality;
        return result2 + (selectedQuality != null ? selectedQuality.hashCode() : 0);
    }

    public final String toString() {
        // The text starts with Loaded, not the class name, so searches of output should look for
        // "Loaded(".
        return "Loaded(file=" + this.file + ", content=" + this.content + ", selectedEpisodeId=" + this.selectedEpisodeId + ", selectedQuality=" + this.selectedQuality + ")";
    }
}
