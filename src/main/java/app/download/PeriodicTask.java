/*
 * One Runnable reschedules itself on the player's handlers. Mode 0 refreshes the progress views
 * every 500 ms on handler. Any other mode syncs playback state every 5000 ms on syncHandler.
 */
package app.download;

import com.lornelor.PA;

public final class PeriodicTask implements Runnable {
    public final PA player;
    public final int mode;

    public PeriodicTask(PA player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public final void run() {
        PA playerActivity = this.player;
        if (this.mode != 0) {
            playerActivity.syncPlaybackState();
            // The task reposts itself only after its work is done, so each run starts the next
            // delay.
            playerActivity.syncHandler.postDelayed(this, 5000L);
        } else {
            playerActivity.updateProgressViews();
            playerActivity.handler.postDelayed(this, 500L);
        }
    }
}
