package app.download;

import android.app.Dialog;
import android.widget.TextView;

import com.lornelor.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Applies one playback speed picked in the speed dialog.
 */
public final class SpeedSelectionAction implements e9.a_2 {
    public final Dialog dialog;
    public final PlayerActivity player;
    public final float speed;

    public SpeedSelectionAction(PlayerActivity player, float speed, Dialog dialog) {
        this.player = player;
        this.speed = speed;
        this.dialog = dialog;
    }

    @Override
    public final Object b() {
        PlayerActivity activity = player;
        float selectedSpeed = speed;

        // The speed is stored first, so it is kept even when no controller exists yet.
        activity.playbackSpeed = selectedSpeed;

        h1.b_2 controller = activity.playerController;
        if (controller != null) {
            controller.n(selectedSpeed);
        }

        TextView btnSpeed = activity.btnSpeed;
        if (btnSpeed == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSpeed");
            throw null;
        }

        // A speed of exactly 1.0 shows the plain label; any other speed shows, for example,
        // "1.5x".
        btnSpeed.setText(selectedSpeed == 1.0f ? "Speed" : selectedSpeed + "x");

        // The dialog closes only after the button text is updated; an uninitialised button throws
        // before it gets here.
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
