package app.download;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.lornelor.PA;

import kotlin.jvm.internal.Intrinsics;

/**
 * One runnable for several view-hiding and gesture actions; kind selects which one runs.
 */
public final class ViewFadeTask implements Runnable {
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
                View view = playerActivity.txtVolumeGesture;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                // The alpha is reset to 1 afterwards so the next show starts
                // fully visible.
                view.setVisibility(View.GONE);
                View view2 = playerActivity.txtVolumeGesture;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                view2.setAlpha(1.0f);
                break;
            case 1:
                PA playerActivity2 = this.player;
                View view3 = playerActivity2.txtBrightnessGesture;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtBrightnessGesture");
                    throw null;
                }
                view3.setVisibility(View.GONE);
                View view4 = playerActivity2.txtBrightnessGesture;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtBrightnessGesture");
                    throw null;
                }
                view4.setAlpha(1.0f);
                break;
            // Kind 2 does the same as kind 0 and is the end action of the fade started by the
            // default kind.
            case 2:
                PA playerActivity3 = this.player;
                View view5 = playerActivity3.txtVolumeGesture;
                if (view5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                view5.setVisibility(View.GONE);
                View view6 = playerActivity3.txtVolumeGesture;
                if (view6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtVolumeGesture");
                    throw null;
                }
                view6.setAlpha(1.0f);
                break;
            case 3:
                PA playerActivity4 = this.player;
                View view7 = playerActivity4.txtSpeedBoost;
                if (view7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                    throw null;
                }
                view7.setVisibility(View.GONE);
                View view8 = playerActivity4.txtSpeedBoost;
                if (view8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                    throw null;
                }
                view8.setAlpha(1.0f);
                break;
            case 4:
                PA playerActivity5 = this.player;
                // The lock button is hidden only if the screen is still locked when the fade ends.
                if (playerActivity5.playerLocked) {
                    View view9 = playerActivity5.btnPlayerLock;
                    if (view9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    view9.setVisibility(View.GONE);
                }
                break;
            case 5:
                PA playerActivity6 = this.player;
                // Controls stay visible during a download or while locked.
                if (!playerActivity6.downloadActive && !playerActivity6.playerLocked) {
                    View view10 = playerActivity6.controllerOverlay;
                    if (view10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerOverlay");
                        throw null;
                    }
                    view10.setVisibility(View.GONE);
                    View view11 = playerActivity6.controllerOverlay;
                    if (view11 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerOverlay");
                        throw null;
                    }
                    view11.setAlpha(0.0f);
                }
                break;
            case 6:
                PA playerActivity7 = this.player;
                if (playerActivity7.playerLocked) {
                    View view12 = playerActivity7.btnPlayerLock;
                    if (view12 != null) {
                        // Kind 4 runs after the 160 ms fade and hides the button only if the
                        // screen is still locked.
                        view12.animate().alpha(0.0f).setDuration(160L).withEndAction(new ViewFadeTask(playerActivity7, 4)).start();
                        break;
                    }
                }
                break;
            case 7:
                PA playerActivity8 = this.player;
                if (!playerActivity8.downloadActive && !playerActivity8.playerLocked) {
                    View view13 = playerActivity8.btnPlayerLock;
                    if (view13 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    view13.setVisibility(View.GONE);
                    View view14 = playerActivity8.btnPlayerLock;
                    if (view14 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    view14.setAlpha(0.0f);
                }
                break;
            case 8:
                PA playerActivity9 = this.player;
                ExoPlayer currentPlayer = playerActivity9.exoPlayer;
                // No boost while it is blocked or with no player. The earlier play state is saved
                // so that releasing the boost can restore it.
                if (!playerActivity9.speedBoostBlocked && currentPlayer != null) {
                    playerActivity9.speedBoostActive = true;
                    playerActivity9.wasPlayingBeforeBoost = currentPlayer.getPlayWhenReady();
                    // Temporary 2x playback while the boost is held.
                    currentPlayer.setPlaybackSpeed(2.0f);
                    currentPlayer.setPlayWhenReady(true);
                    View view15 = playerActivity9.txtSpeedBoost;
                    if (view15 != null) {
                        // The label starts fully transparent and fades in over
                        // 120 ms.
                        view15.setVisibility(View.VISIBLE);
                        View view16 = playerActivity9.txtSpeedBoost;
                        if (view16 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                            throw null;
                        }
                        view16.setAlpha(0.0f);
                        View view17 = playerActivity9.txtSpeedBoost;
                        if (view17 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("txtSpeedBoost");
                            throw null;
                        }
                        view17.animate().alpha(1.0f).setDuration(120L).start();
                    }
                    // A pending boost runnable is cancelled once the boost is active, so it does
                    // not run a second time.
                    playerActivity9.handler.removeCallbacks(playerActivity9.speedBoostRunnable);
                    break;
                }
                break;
            case 9:
                PA playerActivity10 = this.player;
                ExoPlayer basePlayer = playerActivity10.exoPlayer;
                // Controls appear again only if the player reports true for this check and no
                // dialog is open.
                if (basePlayer != null && basePlayer.isPlaying() && !playerActivity10.dialogVisible) {
                    playerActivity10.showControls(true);
                    break;
                }
                break;
            default:
                PA playerActivity11 = this.player;
                View view18 = playerActivity11.txtVolumeGesture;
                if (view18 != null) {
                    // After the 150 ms fade, kind 2 hides the view and resets its alpha.
                    view18.animate().alpha(0.0f).setDuration(150L).withEndAction(new ViewFadeTask(playerActivity11, 2)).start();
                    break;
                }
                break;
        }
    }
}
