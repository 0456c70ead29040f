/*
 * Performs one of eleven small UI steps on a PA instance, chosen by kind, and runs as a Runnable,
 * including as the end action of animations it starts itself. Cases 0 to 3 hide a gesture or
 * speed-boost label and restore its alpha; 4, 5 and 7 hide the lock button or controller overlay
 * depending on playerLocked and downloadActive. Case 6 and the default case start short fades
 * whose end actions are new tasks of kind 4 and 2. Case 8 starts a 2x speed boost and 9 shows the
 * controls. Each run reads the PA fields afresh, so the outcome depends on their state when it
 * runs, not when the task was created.
 */
package app.download;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.lornelor.PA;

import kotlin.jvm.internal.Intrinsics;

public final class ViewFadeTask implements Runnable {
    /**
     * Values 0 to 9 select a case in run; any other value takes the default branch, which fades
     * the volume label.
     */
    public final int kind;
    public final PA player;

    public ViewFadeTask(PA playerActivity, int kind) {
        this.kind = kind;
        this.player = playerActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PA playerActivity = this.player;
                View volumeText = playerActivity.txtVolumeGesture;
                // The Intrinsics call throws UninitializedPropertyAccessException when the view
                // was never set, so a missing view fails instead of being skipped.
                if (volumeText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                // The alpha is reset to 1 afterwards so the next show starts
                // fully visible.
                volumeText.setVisibility(View.GONE);
                View volumeTextForAlpha = playerActivity.txtVolumeGesture;
                if (volumeTextForAlpha == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                volumeTextForAlpha.setAlpha(1.0f);
                break;
            case 1:
                PA playerActivity2 = this.player;
                // Same hide-and-reset as case 0, applied to the brightness label.
                View brightnessText = playerActivity2.txtBrightnessGesture;
                if (brightnessText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtBrightnessGesture");
                    throw null;
                }
                brightnessText.setVisibility(View.GONE);
                View brightnessTextForAlpha = playerActivity2.txtBrightnessGesture;
                if (brightnessTextForAlpha == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtBrightnessGesture");
                    throw null;
                }
                brightnessTextForAlpha.setAlpha(1.0f);
                break;
            case 2:
                PA playerActivity3 = this.player;
                // Does the same as case 0; it is the end action the default branch chains after
                // its 150 ms fade.
                View fadedVolumeText = playerActivity3.txtVolumeGesture;
                if (fadedVolumeText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                fadedVolumeText.setVisibility(View.GONE);
                View fadedVolumeTextForAlpha = playerActivity3.txtVolumeGesture;
                if (fadedVolumeTextForAlpha == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                fadedVolumeTextForAlpha.setAlpha(1.0f);
                break;
            case 3:
                PA playerActivity4 = this.player;
                // Same hide-and-reset, applied to the speed-boost label.
                View speedBoostText = playerActivity4.txtSpeedBoost;
                if (speedBoostText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                    throw null;
                }
                speedBoostText.setVisibility(View.GONE);
                View speedBoostTextForAlpha = playerActivity4.txtSpeedBoost;
                if (speedBoostTextForAlpha == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                    throw null;
                }
                speedBoostTextForAlpha.setAlpha(1.0f);
                break;
            case 4:
                PA playerActivity5 = this.player;
                // Hides only if the player is still locked when this runs, so unlocking during
                // case 6's 160 ms fade leaves the button's visibility unchanged.
                if (playerActivity5.playerLocked) {
                    View lockButton = playerActivity5.btnPlayerLock;
                    if (lockButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    lockButton.setVisibility(View.GONE);
                }
                break;
            case 5:
                PA playerActivity6 = this.player;
                // The overlay is hidden and made fully transparent only when no download is active
                // and the player is unlocked; otherwise it is left as it is.
                if (!playerActivity6.downloadActive && !playerActivity6.playerLocked) {
                    View overlay = playerActivity6.controllerOverlay;
                    if (overlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerOverlay");
                        throw null;
                    }
                    overlay.setVisibility(View.GONE);
                    View overlayForAlpha = playerActivity6.controllerOverlay;
                    if (overlayForAlpha == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerOverlay");
                        throw null;
                    }
                    overlayForAlpha.setAlpha(0.0f);
                }
                break;
            case 6:
                PA playerActivity7 = this.player;
                if (playerActivity7.playerLocked) {
                    View lockButtonToFade = playerActivity7.btnPlayerLock;
                    if (lockButtonToFade != null) {
                        // The 160 ms fade to alpha 0 ends by running case 4, which rechecks the
                        // lock before hiding the button; a null button or an unlocked player makes
                        // this case do nothing.
                        lockButtonToFade.animate().alpha(0.0f).setDuration(160L).withEndAction(new ViewFadeTask(playerActivity7, 4)).start();
                        break;
                    }
                }
                break;
            case 7:
                PA playerActivity8 = this.player;
                // Unlike case 4, this hides the lock button only when the player is unlocked and
                // no download is active, and it leaves alpha at 0 rather than 1.
                if (!playerActivity8.downloadActive && !playerActivity8.playerLocked) {
                    View lockButtonToHide = playerActivity8.btnPlayerLock;
                    if (lockButtonToHide == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    lockButtonToHide.setVisibility(View.GONE);
                    View lockButtonForAlpha = playerActivity8.btnPlayerLock;
                    if (lockButtonForAlpha == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    lockButtonForAlpha.setAlpha(0.0f);
                }
                break;
            case 8:
                PA playerActivity9 = this.player;
                ExoPlayer currentPlayer = playerActivity9.exoPlayer;
                // A boost starts only when it is not blocked and a player exists; the earlier
                // playWhenReady is saved on the PA instance before playback is forced on.
                if (!playerActivity9.speedBoostBlocked && currentPlayer != null) {
                    playerActivity9.speedBoostActive = true;
                    playerActivity9.wasPlayingBeforeBoost = currentPlayer.getPlayWhenReady();
                    // Temporary 2x playback while the boost is held.
                    currentPlayer.setPlaybackSpeed(2.0f);
                    currentPlayer.setPlayWhenReady(true);
                    View boostLabel = playerActivity9.txtSpeedBoost;
                    if (boostLabel != null) {
                        // The label starts fully transparent and fades in over
                        // 120 ms.
                        boostLabel.setVisibility(View.VISIBLE);
                        View boostLabelForAlpha = playerActivity9.txtSpeedBoost;
                        if (boostLabelForAlpha == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                            throw null;
                        }
                        boostLabelForAlpha.setAlpha(0.0f);
                        View boostLabelToAnimate = playerActivity9.txtSpeedBoost;
                        if (boostLabelToAnimate == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                            throw null;
                        }
                        boostLabelToAnimate.animate().alpha(1.0f).setDuration(120L).start();
                    }
                    // Any pending post of speedBoostRunnable is removed from the handler once the
                    // boost has started.
                    playerActivity9.handler.removeCallbacks(playerActivity9.speedBoostRunnable);
                    break;
                }
                break;
            case 9:
                PA playerActivity10 = this.player;
                ExoPlayer basePlayer = playerActivity10.exoPlayer;
                // Controls are shown only while the player is actually playing and no dialog is
                // visible; a paused player or open dialog makes this a no-op.
                if (basePlayer != null && basePlayer.isPlaying() && !playerActivity10.dialogVisible) {
                    playerActivity10.showControls(true);
                    break;
                }
                break;
            default:
                PA playerActivity11 = this.player;
                View volumeTextToFade = playerActivity11.txtVolumeGesture;
                if (volumeTextToFade != null) {
                    // Fades the volume label out over 150 ms, after which case 2 sets it GONE and
                    // restores alpha 1; a null label skips the fade entirely.
                    volumeTextToFade.animate().alpha(0.0f).setDuration(150L).withEndAction(new ViewFadeTask(playerActivity11, 2)).start();
                    break;
                }
                break;
        }
    }
}
