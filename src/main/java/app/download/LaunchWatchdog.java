/*
 * When run, checks whether the launch it was created for is still pending, identified by the token
 * captured at construction. Variant 0 runs against a PA: if an online quality load with the same
 * token has not yet started playback, it shows a quality error. Any other variant runs against a
 * WA, releases a launch gate that is still held, and bumps the counter so that other holders of
 * the old token do nothing.
 */
package app.download;

import android.util.Log;

import com.lornelor.PA;
import com.lornelor.WA;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import kotlin.jvm.internal.Intrinsics;

public final class LaunchWatchdog implements Runnable {
    public final int variant;
    public final AppCompatActivity activity;
    public final long token;

    public LaunchWatchdog(AppCompatActivity activity, long token, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0: {
                PA playerActivity = (PA) activity;
                long loadToken = token;
                // Both the saved token and the live counter must still match; a completed player
                // (STATE_ENDED) is not reported as a failure.
                if (Intrinsics.areEqual(playerActivity.sourceType, "online") && playerActivity.qualityLoadToken == loadToken && playerActivity.qualityLoadCounter.get() == loadToken && !playerActivity.playbackStarted) {
                    ExoPlayer player = playerActivity.exoPlayer;
                    // A null player also counts as failing to start.
                    if (player == null || player.getPlaybackState() != Player.STATE_ENDED) {
                        playerActivity.showQualityError("This quality is taking too long to start and may be damaged. Please choose another quality.");
                    }
                }
                return;
            }
            default: {
                WA webActivity = (WA) activity;
                long launchToken = token;
                // The gate is released only when no newer launch has advanced launchCounter and
                // playback was not stopped; with token 4, a counter of 4 releases the gate, while
                // a counter of 5 means a newer launch owns it.
                if (webActivity.launchCounter.get() == launchToken && !webActivity.playbackStopped) {
                    webActivity.launchInProgress.set(false);
                    // Incrementing makes the counter differ from this token, so any other watchdog
                    // holding it sees a mismatch.
                    webActivity.launchCounter.incrementAndGet();
                    Log.e("NATIVE_PLAY", "PLAYER launch gate watchdog released");
                }
                return;
            }
        }
    }
}
