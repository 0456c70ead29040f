package app.download;

import com.lornelor.PA;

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
        q1.b0_2 player = playerActivity.player;
        if (f9.h.a(playerActivity.playbackMode, "online")) {
            long currentToken = playerActivity.seekToken;
            if (this.token == currentToken && playerActivity.pendingSeekPosition == this.position && player != null && player.F() && !player.g() && player.G() != 4) {
                // When not buffering (state 2), the player is re-prepared and the error shown only
                // if that leaves its flag set.
                if (player.G() != 2) {
                    player.h0();
                    if (!player.y0.g) {
                        return;
                    }
                }
                playerActivity.stopPlayback();
                playerActivity.showQualityError("This quality is unavailable or damaged. Please choose another quality.");
            }
        }
    }
}
