package app.download;

import androidx.media3.exoplayer.ExoPlayer;

import com.lornelor.PA;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs after a quality switch seek; acts only if the seek token and target position are unchanged.
 */
public final class QualityTimeoutTask implements Runnable {
    public final PA activity;
    public final long token;
    public final long position;

    public QualityTimeoutTask(PA activity, long token, long position) {
        this.activity = activity;
        this.token = token;
        this.position = position;
    }

    @Override
    public final void run() {
        PA playerActivity = this.activity;
        ExoPlayer player = playerActivity.exoPlayer;
        if (Intrinsics.areEqual(playerActivity.sourceType, "online")) {
            long currentToken = playerActivity.seekToken;
            if (this.token == currentToken && playerActivity.seekPositionMs == this.position && player != null && player.getPlayWhenReady() && !player.isPlaying() && player.getPlaybackState() != 4) {
                // When not buffering (state 2), the player is re-prepared and the error shown only
                // if that leaves its flag set.
                if (player.getPlaybackState() != 2) {
                    if (!player.isLoading()) {
                        return;
                    }
                }
                playerActivity.stopPlayback();
                playerActivity.showQualityError("This quality is unavailable or damaged. Please choose another quality.");
            }
        }
    }
}
