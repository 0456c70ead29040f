/*
 * Immutable value pairing a content kind with an id, with value equality so two instances with the
 * same kind and id compare equal and hash alike in hash-based collections.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class ContentPage {
    public final ContentKind kind;
    public final String id;

    public ContentPage(ContentKind kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContentPage)) {
            return false;
        }
        ContentPage contentPage = (ContentPage) obj;
        return this.kind == contentPage.kind && Intrinsics.areEqual(this.id, contentPage.id);
    }

    public final int hashCode() {
        // Combines kind and id as kind*31 + id, matching equals. Both fields must be non-null here
        // or hashCode throws, although equals accepts a null id.
        return this.id.hashCode() + (this.kind.hashCode() * 31);
    }

    public final String toString() {
        return "ContentPage(kind=" + this.kind + ", id=" + this.id + ")";
    }
}
