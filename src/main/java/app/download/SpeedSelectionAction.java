/*
 * Applies one fixed playback speed when invoked: it stores the speed in the target's playbackSpeed
 * field, sets it on the ExoPlayer if one exists, relabels the speed button, then dismisses the
 * dialog.
 */
package app.download;

import android.app.Dialog;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.lornelor.PA;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SpeedSelectionAction implements Function0<Object> {
    public final Dialog dialog;
    public final PA player;
    public final float speed;

    public SpeedSelectionAction(PA player, float speed, Dialog dialog) {
        this.player = player;
        this.speed = speed;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        PA activity = player;
        float selectedSpeed = speed;

        activity.playbackSpeed = selectedSpeed;

        ExoPlayer controller = activity.exoPlayer;
        if (controller != null) {
            controller.setPlaybackSpeed(selectedSpeed);
        }

        TextView btnSpeed = activity.btnSpeed;
        // If the button is not set up, an exception is thrown after the speed is already applied,
        // and the dialog stays open.
        if (btnSpeed == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSpeed");
            throw null;
        }

        // 1.0 shows "Speed"; any other value shows the float text, e.g. 1.5 gives "1.5x".
        btnSpeed.setText(selectedSpeed == 1.0f ? "Speed" : selectedSpeed + "x");

        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
