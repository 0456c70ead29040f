package app.ui;

import androidx.media3.common.Tracks;

import java.util.List;

/**
 * One row of a track selection menu: the track group and the indices of its tracks the row selects.
 */
public final class TrackOption {
    public final Tracks.Group track;
    public final List<Integer> trackIndices;

    public TrackOption(Tracks.Group track, List<Integer> trackIndices) {
        this.track = track;
        this.trackIndices = trackIndices;
    }
}
