package app.download;

import android.view.View;

import com.lornelor.PlayerActivity;

import f9.h;

/**
 * One runnable for several view-hiding and gesture actions; kind selects which one runs.
 */
public final class ViewFadeTask implements Runnable {
    public final int kind;
    public final PlayerActivity player;

    public ViewFadeTask(PlayerActivity playerActivity, int kind) {
        this.kind = kind;
        this.player = playerActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PlayerActivity playerActivity = this.player;
                View view = playerActivity.txtVolumeGesture;
                if (view == null) {
                    h.h("txtVolumeGesture");
                    throw null;
                }
                // Value 8 is GONE. The alpha is reset to 1 afterwards so the next show starts
                // fully visible.
                view.setVisibility(8);
                View view2 = playerActivity.txtVolumeGesture;
                if (view2 == null) {
                    h.h("txtVolumeGesture");
                    throw null;
                }
                view2.setAlpha(1.0f);
                break;
            case 1:
                PlayerActivity playerActivity2 = this.player;
                View view3 = playerActivity2.txtBrightnessGesture;
                if (view3 == null) {
                    h.h("txtBrightnessGesture");
                    throw null;
                }
                view3.setVisibility(8);
                View view4 = playerActivity2.txtBrightnessGesture;
                if (view4 == null) {
                    h.h("txtBrightnessGesture");
                    throw null;
                }
                view4.setAlpha(1.0f);
                break;
            // Kind 2 does the same as kind 0 and is the end action of the fade started by the
            // default kind.
            case 2:
                PlayerActivity playerActivity3 = this.player;
                View view5 = playerActivity3.txtVolumeGesture;
                if (view5 == null) {
                    h.h("txtVolumeGesture");
                    throw null;
                }
                view5.setVisibility(8);
                View view6 = playerActivity3.txtVolumeGesture;
                if (view6 == null) {
                    h.h("txtVolumeGesture");
                    throw null;
                }
                view6.setAlpha(1.0f);
                break;
            case 3:
                PlayerActivity playerActivity4 = this.player;
                View view7 = playerActivity4.txtSpeedBoost;
                if (view7 == null) {
                    h.h("txtSpeedBoost");
                    throw null;
                }
                view7.setVisibility(8);
                View view8 = playerActivity4.txtSpeedBoost;
                if (view8 == null) {
                    h.h("txtSpeedBoost");
                    throw null;
                }
                view8.setAlpha(1.0f);
                break;
            case 4:
                PlayerActivity playerActivity5 = this.player;
                // The lock button is hidden only if the screen is still locked when the fade ends.
                if (playerActivity5.isLocked) {
                    View view9 = playerActivity5.btnPlayerLock;
                    if (view9 == null) {
                        h.h("btnPlayerLock");
                        throw null;
                    }
                    view9.setVisibility(8);
                }
                break;
            case 5:
                PlayerActivity playerActivity6 = this.player;
                // Controls stay visible during a download or while locked.
                if (!playerActivity6.downloadActive && !playerActivity6.isLocked) {
                    View view10 = playerActivity6.controllerOverlay;
                    if (view10 == null) {
                        h.h("controllerOverlay");
                        throw null;
                    }
                    view10.setVisibility(8);
                    View view11 = playerActivity6.controllerOverlay;
                    if (view11 == null) {
                        h.h("controllerOverlay");
                        throw null;
                    }
                    view11.setAlpha(0.0f);
                }
                break;
            case 6:
                PlayerActivity playerActivity7 = this.player;
                if (playerActivity7.isLocked) {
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
                PlayerActivity playerActivity8 = this.player;
                if (!playerActivity8.downloadActive && !playerActivity8.isLocked) {
                    View view13 = playerActivity8.btnPlayerLock;
                    if (view13 == null) {
                        h.h("btnPlayerLock");
                        throw null;
                    }
                    view13.setVisibility(8);
                    View view14 = playerActivity8.btnPlayerLock;
                    if (view14 == null) {
                        h.h("btnPlayerLock");
                        throw null;
                    }
                    view14.setAlpha(0.0f);
                }
                break;
            case 8:
                PlayerActivity playerActivity9 = this.player;
                q1.b0_2 currentPlayer = playerActivity9.player;
                // No boost while it is blocked or with no player. The earlier play state is saved
                // so that releasing the boost can restore it.
                if (!playerActivity9.speedBoostBlocked && currentPlayer != null) {
                    playerActivity9.speedBoostActive = true;
                    playerActivity9.wasPlayingBeforeBoost = currentPlayer.F();
                    // Temporary 2x playback while the boost is held.
                    currentPlayer.n(2.0f);
                    currentPlayer.V(true);
                    View view15 = playerActivity9.txtSpeedBoost;
                    if (view15 != null) {
                        // Value 0 is VISIBLE. The label starts fully transparent and fades in over
                        // 120 ms.
                        view15.setVisibility(0);
                        View view16 = playerActivity9.txtSpeedBoost;
                        if (view16 == null) {
                            h.h("txtSpeedBoost");
                            throw null;
                        }
                        view16.setAlpha(0.0f);
                        View view17 = playerActivity9.txtSpeedBoost;
                        if (view17 == null) {
                            h.h("txtSpeedBoost");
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
                PlayerActivity playerActivity10 = this.player;
                h1.b_2 basePlayer = playerActivity10.player;
                // Controls appear again only if the player reports true for this check and no
                // dialog is open.
                if (basePlayer != null && basePlayer.g() && !playerActivity10.dialogShowing) {
                    playerActivity10.showControls();
                    break;
                }
                break;
            default:
                PlayerActivity playerActivity11 = this.player;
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
