/*
 * Value for one selectable track: a Media3 TrackGroup, an index, a display label, an identity
 * string and whether the track is selected. equals and hashCode cover all five fields, so two
 * choices that differ only in selected are unequal.
 */
package app.download;

import androidx.media3.common.TrackGroup;

import kotlin.jvm.internal.Intrinsics;

public final class TrackChoice {
    public final TrackGroup group;
    public final String identity;
    public final int index;
    public final String label;
    public final boolean selected;

    public TrackChoice(TrackGroup trackGroup, int index, String label, String identity, boolean selected) {
        // label and identity are checked for null, but trackGroup is not. hashCode calls
        // group.hashCode with no null guard, so a null group throws there.
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(identity, "identity");
        this.group = trackGroup;
        this.index = index;
        this.label = label;
        this.identity = identity;
        this.selected = selected;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrackChoice)) {
            return false;
        }
        TrackChoice trackChoice = (TrackChoice) other;
        if (!Intrinsics.areEqual(this.group, trackChoice.group) || this.index != trackChoice.index || !Intrinsics.areEqual(this.label, trackChoice.label) || !Intrinsics.areEqual(this.identity, trackChoice.identity) || this.selected != trackChoice.selected) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier fold in field order starting with group. The boolean's hash is
        // added last without being multiplied.
        int combined = (((((Integer.hashCode(this.index) + (this.group.hashCode() * 31)) * 31) + this.label.hashCode()) * 31) + this.identity.hashCode()) * 31;
        return Boolean.hashCode(this.selected) + combined;
    }

    @Override
    public final String toString() {
        return "TrackChoice(group=" + this.group + ", index=" + this.index + ", label=" + this.label + ", identity=" + this.identity + ", selected=" + this.selected + ")";
    }
}
