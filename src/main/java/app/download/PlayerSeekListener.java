/*
 * Connects the seek bar to PA. While the user drags, the thumb position is shown only as a time
 * preview, and the real seek happens once on release. isSeeking, together with stopping
 * progressUpdateTask, keeps the periodic refresh and control auto-hide out of the way until the
 * touch ends.
 */
package app.download;

import android.widget.SeekBar;
import android.widget.TextView;

import com.lornelor.PA;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PA player;

    public PlayerSeekListener(PA playerActivity) {
        this.player = playerActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code rather than by the user is ignored, so only drags rewrite the time
        // label.
        if (fromUser) {
            PA playerActivity = this.player;
            ExoPlayer playerEngine = playerActivity.exoPlayer;
            long durationMs = C.TIME_UNSET;
            if (playerEngine != null) {
                durationMs = playerEngine.getDuration();
            }
            // An unknown or non-positive duration, as before the item is prepared, leaves the
            // label unchanged.
            if (durationMs <= 0 || durationMs == C.TIME_UNSET) {
                return;
            }
            // Seek bar progress runs from 0 to 1000.
            long previewMs = (progress * durationMs) / 1000;
            TextView currentTimeText = playerActivity.txtCurrentTime;
            if (currentTimeText != null) {
                // Example: progress 250 on a 600000 ms item previews 150000 ms through
                // PA.formatTime.
                currentTimeText.setText(PA.formatTime(previewMs));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("txtCurrentTime");
                throw null;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        PA playerActivity = this.player;
        // Also read by PlayerEventListener, which skips scheduling control auto-hide while this is
        // true.
        playerActivity.isSeeking = true;
        // Removes the periodic progress task from the handler so updates stop during the drag.
        playerActivity.handler.removeCallbacks(playerActivity.progressUpdateTask);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PA playerActivity = this.player;
        ExoPlayer playerEngine = playerActivity.exoPlayer;
        long durationMs = C.TIME_UNSET;
        if (playerEngine != null) {
            durationMs = playerEngine.getDuration();
        }
        if (playerEngine != null && durationMs > 0 && durationMs != C.TIME_UNSET) {
            // Seeks once, on release, using the same 0..1000 scale. A null seekBar counts as
            // progress 0.
            playerActivity.seekTo((durationMs * (seekBar != null ? seekBar.getProgress() : 0)) / 1000);
        }
        // Runs even when no seek was possible, so every drag ends with updates restarted and the
        // views refreshed.
        playerActivity.isSeeking = false;
        playerActivity.startProgressUpdates();
        playerActivity.updateProgressViews();
    }
}
