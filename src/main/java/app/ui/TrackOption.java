package app.ui;

import androidx.media3.common.TrackGroup;

import java.util.List;

/**
 * One row of a track selection menu: the track it stands for, the indices of the tracks it selects
 * and its label.
 */
public final class TrackOption {
    public final Track track;
    /**
     * The list is kept as passed, not copied.
     */
    public final List<Integer> trackIndices;
    public final String label;

    public TrackOption(Track track, List<Integer> trackIndices, String label) {
        this.track = track;
        this.trackIndices = trackIndices;
        this.label = label;
    }

    /** The track group a row belongs to. */
    public static final class Track {
        /**
         * The Media3 group whose tracks trackIndices point into.
         */
        public final TrackGroup group;

        public Track(TrackGroup group) {
            this.group = group;
        }
    }
}
