/*
 * Describes one finished download as a value: display name, size, date added, content Uri,
 * download id and an optional thumbnail path. equals and hashCode use those six fields, and
 * toString also prints a fixed HLS MIME type and offline flag that are not stored.
 */
package app.download;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadedItem {
    public final String name;
    public final long size;
    public final long dateAdded;
    public final Uri uri;
    public final String downloadId;
    public final String thumbnailPath;

    public DownloadedItem(String name, long size, long dateAdded, Uri uri, String downloadId, String thumbnailPath) {
        this.name = name;
        this.size = size;
        this.dateAdded = dateAdded;
        this.uri = uri;
        this.downloadId = downloadId;
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof DownloadedItem) {
            DownloadedItem otherItem = (DownloadedItem) other;
            // name, uri and downloadId are dereferenced without a null guard here and in hashCode,
            // so they must be non-null; only thumbnailPath is compared null-safely.
            if (this.name.equals(otherItem.name) && this.size == otherItem.size && this.dateAdded == otherItem.dateAdded && this.uri.equals(otherItem.uri) && this.downloadId.equals(otherItem.downloadId) && Intrinsics.areEqual(this.thumbnailPath, otherItem.thumbnailPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The MIME type and offline flag are fixed, so their hashes enter as constants.
        int result = (this.name.hashCode() * 31 - 979127466) * 31;
        int result2 = (Long.hashCode(this.size) + result) * 31;
        int result3 = (Long.hashCode(this.dateAdded) + result2) * 31;
        int result4 = ((this.uri.hashCode() + result3) * 31 + this.downloadId.hashCode()) * 31;
        int result5 = (Boolean.hashCode(true) + result4) * 31;
        String thumbnailPath = this.thumbnailPath;
        // A null thumbnailPath adds 0 to the hash.
        return result5 + (thumbnailPath == null ? 0 : thumbnailPath.hashCode());
    }

    @Override
    public final String toString() {
        return new StringBuilder("DownloadedItem(name=").append(this.name)
                .append(", mimeType=application/x-mpegURL, size=").append(this.size)
                .append(", dateAdded=").append(this.dateAdded)
                .append(", uri=").append(this.uri)
                .append(", downloadId=").append(this.downloadId)
                .append(", isOfflineHls=true, thumbnailPath=").append(this.thumbnailPath).append(")").toString();
    }
}
