/*
 * One click listener class serves many player controls: actionId picks the behaviour and player is
 * the object it acts on. Ids 0 to 10 map to a resize menu, finish, play/pause, 10-second rewind
 * and forward seeks, a quality menu, an episode picker, an audio track menu, a lock toggle, finish
 * again and an orientation toggle; any other id opens a speed menu. Each menu this class builds
 * follows one pattern: create a sheet dialog, find its list container, add one option per choice
 * wired to a DeferredAction or SpeedSelectionAction, then show the dialog. If the container is
 * missing, the dialog is never shown. Clicks read and change the player's shared state, including
 * playerLocked, controlsVisible and the tasks queued on its handler.
 */
package app.download;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import com.lornelor.PA;
import com.lornelor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerControlsClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: ids 0 to 10 have their own cases and every other value opens
     * the speed menu.
     */
    public final int actionId;
    public final PA player;

    public PlayerControlsClickListener(PA playerActivity, int actionId) {
        this.actionId = actionId;
        this.player = playerActivity;
    }

    @Override
    public final void onClick(View clickedView) {
        int action = this.actionId;
        PA playerActivity = this.player;
        switch (action) {
            case 0:
                Dialog resizeDialog = playerActivity.createSheetDialog();
                LinearLayout resizeLayout = (LinearLayout) resizeDialog.findViewById(PA.SHEET_LIST_ID);
                if (resizeLayout != null) {
                    // Each resize option pairs a label with a mode number passed on through
                    // DeferredAction; the option whose label equals selectedResizeLabel is shown
                    // as selected.
                    for (ResizeChoice resizeOption : (List<ResizeChoice>) CollectionsKt.listOf(new ResizeChoice[]{new ResizeChoice("Best Fit", 0), new ResizeChoice("Fill", 3), new ResizeChoice("Zoom", 4)})) {
                        String label = resizeOption.label;
                        playerActivity.addOption(resizeLayout, label, null, Intrinsics.areEqual(playerActivity.selectedResizeLabel, label), new DeferredAction(playerActivity, resizeOption, resizeDialog, 0));
                    }
                    playerActivity.showSheetDialog(resizeDialog);
                }
                break;
            case 1:
                playerActivity.finish();
                break;
            case 2:
                ExoPlayer exoPlayer = playerActivity.exoPlayer;
                if (exoPlayer != null) {
                    // Toggles on isPlaying, so a player that is paused or not yet ready is told to
                    // play.
                    if (exoPlayer.isPlaying()) {
                        exoPlayer.setPlayWhenReady(false);
                    } else {
                        exoPlayer.setPlayWhenReady(true);
                    }
                    playerActivity.updatePlayPauseButton();
                    // isPlaying is read again after the change. If the player is not ready it can
                    // still be false right after setPlayWhenReady(true), and progress updates are
                    // then stopped rather than started.
                    if (exoPlayer.isPlaying()) {
                        playerActivity.startProgressUpdates();
                    } else {
                        playerActivity.handler.removeCallbacks(playerActivity.progressUpdateTask);
                    }
                    break;
                }
                break;
            case 3:
                ExoPlayer rewindPlayer = playerActivity.exoPlayer;
                if (rewindPlayer != null) {
                    // Rewinds 10 000 ms, clamped at 0: from 4 000 ms the target is 0, and from 25
                    // 000 ms it is 15 000.
                    long rewindTarget = rewindPlayer.getCurrentPosition() - 10000;
                    if (rewindTarget < 0) {
                        rewindTarget = 0;
                    }
                    playerActivity.seekTo(rewindTarget);
                    playerActivity.updateProgressViews();
                    playerActivity.showControls(true);
                    break;
                }
                break;
            case 4:
                ExoPlayer forwardPlayer = playerActivity.exoPlayer;
                if (forwardPlayer != null) {
                    long duration = forwardPlayer.getDuration();
                    long forwardTarget = forwardPlayer.getCurrentPosition() + 10000;
                    // The forward target is capped only when a positive duration is known; with
                    // TIME_UNSET it is left unclamped. At position 55 000 with duration 60 000,
                    // the target 65 000 becomes 60 000.
                    if (duration > 0 && duration != C.TIME_UNSET) {
                        if (forwardTarget > duration) {
                            forwardTarget = duration;
                        }
                        playerActivity.seekTo(forwardTarget);
                        playerActivity.updateProgressViews();
                        playerActivity.showControls(true);
                        break;
                    } else {
                        playerActivity.seekTo(forwardTarget);
                        playerActivity.updateProgressViews();
                        playerActivity.showControls(true);
                        break;
                    }
                }
                break;
            case 5:
                playerActivity.showQualityDialog();
                break;
            case 6:
                StreamContent streamContent = playerActivity.streamContent;
                // The episode picker opens only for series content; for anything else the click
                // does nothing.
                if (streamContent == null || streamContent.kind != ContentKind.SERIES) {
                    break;
                } else {
                    Dialog episodeDialog = playerActivity.createSheetDialog();
                    LinearLayout episodeLayout = (LinearLayout) episodeDialog.findViewById(PA.SHEET_LIST_ID);
                    if (episodeLayout != null) {
                        Iterable episodes = streamContent.episodes;
                        // Groups episodes by seasonNumber into lists, keeping the order in which
                        // episodes arrive.
                        LinkedHashMap seasonGroups = new LinkedHashMap();
                        for (Object episode : episodes) {
                            Integer seasonNumber = ((StreamEpisode) episode).seasonNumber;
                            Object group = seasonGroups.get(seasonNumber);
                            if (group == null) {
                                group = new ArrayList();
                                seasonGroups.put(seasonNumber, group);
                            }
                            ((List) group).add(episode);
                        }
                        // Copying into a TreeMap sorts seasons by number, so headers appear in
                        // ascending order whatever order the episodes came in.
                        for (Iterator iterator = new TreeMap(seasonGroups).entrySet().iterator(); iterator.hasNext();) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            Integer season = (Integer) entry.getKey();
                            List seasonEpisodes = (List) entry.getValue();
                            playerActivity.addSectionHeader(episodeLayout, "Season " + season);
                            Intrinsics.checkNotNull(seasonEpisodes);
                            // Within each season, rows are added in the order given by
                            // SortComparator(3).
                            for (StreamEpisode streamEpisode : (List<StreamEpisode>) CollectionsKt.sortedWith(seasonEpisodes, new SortComparator(3))) {
                                String episodeId = streamEpisode.id;
                                StreamEpisode currentEpisode = playerActivity.currentEpisode;
                                // An episode is current when its id equals currentEpisode's id;
                                // with no current episode none is marked. A row reads like "E3
                                // Title", with subtitle "Now playing" for the current one and
                                // "Season 2" for the others.
                                boolean isCurrent = Intrinsics.areEqual(episodeId, currentEpisode != null ? currentEpisode.id : null);
                                playerActivity.addOption(episodeLayout, "E" + streamEpisode.episodeNumber + "  " + streamEpisode.name, isCurrent ? "Now playing" : "Season " + season, isCurrent, new DeferredAction(playerActivity, streamEpisode, episodeDialog, 3));
                            }
                        }
                        playerActivity.showSheetDialog(episodeDialog);
                        break;
                    }
                }
                break;
            case 7:
                playerActivity.showAudioTrackDialog();
                break;
            case 8:
                // Flips the lock first, then cancels all three pending handler tasks and hides the
                // controls and system bars, so neither direction leaves an old timer queued.
                boolean locked = !playerActivity.playerLocked;
                playerActivity.playerLocked = locked;
                Handler handler = playerActivity.handler;
                handler.removeCallbacks(playerActivity.progressUpdateTask);
                handler.removeCallbacks(playerActivity.hideControlsTask);
                handler.removeCallbacks(playerActivity.lockHideTask);
                playerActivity.hideControls(false);
                playerActivity.hideSystemBars();
                // Unlocking swaps in the unlock icon and description, then shows the controls
                // again.
                if (!locked) {
                    ImageView lockIcon = playerActivity.btnPlayerLock;
                    if (lockIcon == null) {
                        // A lateinit view that was never set throws here with its name instead of
                        // failing later.
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    lockIcon.setImageResource(R.drawable.ic_player_unlock);
                    View lockButton = playerActivity.btnPlayerLock;
                    if (lockButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    lockButton.setContentDescription("Player unlocked");
                    playerActivity.showControls(true);
                    break;
                } else {
                    // Locking hides the overlay at once: any running animation is cancelled, alpha
                    // is set to 0 and visibility to GONE, and controlsVisible is cleared to match.
                    playerActivity.controlsVisible = false;
                    View overlayToCancel = playerActivity.controllerOverlay;
                    if (overlayToCancel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerOverlay");
                        throw null;
                    }
                    overlayToCancel.animate().cancel();
                    View overlayToFade = playerActivity.controllerOverlay;
                    if (overlayToFade == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerOverlay");
                        throw null;
                    }
                    overlayToFade.setAlpha(0.0f);
                    View overlayToHide = playerActivity.controllerOverlay;
                    if (overlayToHide == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerOverlay");
                        throw null;
                    }
                    overlayToHide.setVisibility(View.GONE);
                    ImageView lockIcon = playerActivity.btnPlayerLock;
                    if (lockIcon == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    lockIcon.setImageResource(R.drawable.ic_player_lock);
                    View lockButton = playerActivity.btnPlayerLock;
                    if (lockButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnPlayerLock");
                        throw null;
                    }
                    lockButton.setContentDescription("Player locked");
                    playerActivity.scheduleLockButtonHide();
                    break;
                }
            case 9:
                // Id 9 finishes the same way as id 1.
                playerActivity.finish();
                break;
            case 10:
                playerActivity.toggleOrientation();
                break;
            default:
                // Any actionId outside 0 to 10 lands here and opens a speed menu with six fixed
                // speeds from 0.5 to 2.0.
                Dialog speedDialog = playerActivity.createSheetDialog();
                LinearLayout speedLayout = (LinearLayout) speedDialog.findViewById(PA.SHEET_LIST_ID);
                if (speedLayout != null) {
                    for (Float speedOption : (List<Float>) CollectionsKt.listOf(new Float[]{Float.valueOf(0.5f), Float.valueOf(0.75f), Float.valueOf(1.0f), Float.valueOf(1.25f), Float.valueOf(1.5f), Float.valueOf(2.0f)})) {
                        float speed = speedOption.floatValue();
                        // The label is the speed as written, e.g. 0.75 shows "0.75x" and 1.25
                        // shows "1.25x". A speed within 0.001 counts as selected, which allows for
                        // float error.
                        playerActivity.addOption(speedLayout, speed == 1.0f ? "Normal" : speed + "x", null, Math.abs(playerActivity.playbackSpeed - speed) < 0.001f, new SpeedSelectionAction(playerActivity, speed, speedDialog));
                    }
                    playerActivity.showSheetDialog(speedDialog);
                    break;
                }
                break;
        }
    }
}
