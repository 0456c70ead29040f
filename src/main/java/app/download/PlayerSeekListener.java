package app.download;

import android.widget.SeekBar;
import android.widget.TextView;

import com.lornelor.PA;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PA player;

    public PlayerSeekListener(PA playerActivity) {
        this.player = playerActivity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags update the time label; progress set by code is ignored here.
            PA playerActivity = this.player;
            ExoPlayer playerEngine = playerActivity.exoPlayer;
            // Long.MIN_VALUE + 1 is the unknown-duration value, which is the default when there is
            // no engine.
            long j = -9223372036854775807L;
            if (playerEngine != null) {
                j = playerEngine.getDuration();
            }
            // No seek preview when the duration is unknown or not positive.
            if (j <= 0 || j == -9223372036854775807L) {
                return;
            }
            // Seek bar progress runs from 0 to 1000.
            long j2 = (progress * j) / 1000;
            TextView textView = playerActivity.txtCurrentTime;
            if (textView != null) {
                textView.setText(PA.formatTime(j2));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("txtCurrentTime");
                throw null;
            }
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        PA playerActivity = this.player;
        playerActivity.isSeeking = true;
        // Stops periodic progress updates so they do not move the bar while the user drags.
        playerActivity.handler.removeCallbacks(playerActivity.progressUpdateTask);
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PA playerActivity = this.player;
        ExoPlayer playerEngine = playerActivity.exoPlayer;
        long j = -9223372036854775807L;
        if (playerEngine != null) {
            j = playerEngine.getDuration();
        }
        // The seek is skipped without an engine or a known duration, but seeking and updates are
        // always restored after it.
        if (playerEngine != null && j > 0 && j != -9223372036854775807L) {
            playerActivity.seekTo((j * (seekBar != null ? seekBar.getProgress() : 0)) / 1000);
        }
        playerActivity.isSeeking = false;
        playerActivity.startProgressUpdates();
        playerActivity.updateProgressViews();
    }
}
