/*
 * When run, checks whether an online stream is stuck after the seek it was created for. If the
 * token and position still match the activity's latest seek, and the player wants to play but is
 * neither playing nor ended while buffering or loading, it stops playback and shows a quality
 * error.
 */
package app.download;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.lornelor.PA;

import kotlin.jvm.internal.Intrinsics;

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
            // A newer seek changes seekToken or seekPositionMs, so a stale task does nothing; a
            // task with token 7 at 30000 ms is ignored once the activity holds token 8.
            if (this.token == currentToken && playerActivity.seekPositionMs == this.position && player != null && player.getPlayWhenReady() && !player.isPlaying() && player.getPlaybackState() != Player.STATE_ENDED) {
                // Still buffering or loading means the switched quality did not start, so playback
                // stops and the error is shown.
                if (player.getPlaybackState() != Player.STATE_BUFFERING) {
                    // Any state other than buffering, with no load in progress, leaves playback
                    // alone.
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
