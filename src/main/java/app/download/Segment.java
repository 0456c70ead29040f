/*
 * Value object for one playlist segment, made of its position, URL and duration. Equality and
 * hashing cover all three fields, so segments can serve as map or set keys.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class Segment {
    public final double duration;
    public final int index;
    public final String url;

    public Segment(int segmentIndex, String segmentUrl, double segmentDuration) {
        this.index = segmentIndex;
        this.url = segmentUrl;
        this.duration = segmentDuration;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Segment)) {
            return false;
        }
        Segment segment = (Segment) other;
        if (this.index != segment.index) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, segment.url)) {
            return false;
        }
        // Double.compare is used here instead of ==, which makes NaN equal to NaN and tells 0.0
        // apart from -0.0. That matches Double.hashCode.
        return Double.compare(this.duration, segment.duration) == 0;
    }

    @Override
    public final int hashCode() {
        // For example, with index 2 the partial value is (2*31 + url hash) * 31, and the duration
        // hash is added last.
        int partial = ((Integer.hashCode(this.index) * 31) + this.url.hashCode()) * 31;
        return Double.hashCode(this.duration) + partial;
    }

    @Override
    public final String toString() {
        return "Segment(index=" + this.index + ", url=" + this.url + ", duration=" + this.duration + ")";
    }
}
