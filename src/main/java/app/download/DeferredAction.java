/*
 * Runs one of seven deferred actions, chosen by kind, against three untyped references passed at
 * construction and cast inside invoke to the types each branch expects. Branches 0 to 3 apply a
 * dialog choice to a PA instance (resize mode, subtitles off, quality, episode) and dismiss that
 * dialog. Branch 4 hands a snapshot and URL to WA.startDownload, and branch 5 unregisters a
 * network callback. The default branch writes WorkManager progress data. Instances share no state
 * beyond the objects passed in, so each caller must pair kind with argument types that match its
 * branch.
 */
package app.download;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkProgress;
import androidx.work.impl.model.WorkProgressDao;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.WorkProgressUpdater;

import com.lornelor.PA;
import com.lornelor.WA;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

// One callback type for several actions; kind selects which one runs.
public final class DeferredAction implements Function0<Object> {
    /**
     * Values 0 to 5 pick the matching case in invoke; every other value, negatives included, falls
     * to the WorkManager progress branch.
     */
    public final int kind;
    /**
     * What target, payload and extra hold depends entirely on kind; a runtime type that does not
     * match the branch fails with ClassCastException when invoke runs, not at construction.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * Parameter order (target, payload, extra, kind) differs from field order, so kind is passed
     * last.
     */
    public DeferredAction(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                PA playerActivity = (PA) this.target;
                ResizeChoice resizeChoice = (ResizeChoice) this.payload;
                Dialog resizeDialog = (Dialog) this.extra;
                // The label is recorded before the view checks, so if playerView or btnResize is
                // unset the exception is thrown after selectedResizeLabel has already changed and
                // the dialog stays open.
                playerActivity.selectedResizeLabel = resizeChoice.label;
                PlayerView playerView = playerActivity.playerView;
                if (playerView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                playerView.setResizeMode(resizeChoice.mode);
                TextView resizeButton = playerActivity.btnResize;
                if (resizeButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnResize");
                    throw null;
                }
                resizeButton.setText(resizeChoice.label);
                resizeDialog.dismiss();
                break;
            case 1:
                PA playerActivity2 = (PA) this.target;
                ExoPlayer exoPlayer = (ExoPlayer) this.payload;
                Dialog subtitleDialog = (Dialog) this.extra;
                // Both fields are set before the player parameters change, and
                // refreshSubtitleState runs last, after the dialog is dismissed, so it sees
                // subtitlesDisabled true and no pending override.
                playerActivity2.subtitlesDisabled = true;
                playerActivity2.pendingTrackOverride = null;
                TrackSelectionParameters parameters = exoPlayer.getTrackSelectionParameters();
                parameters.getClass();
                TrackSelectionParameters.Builder builder = parameters.buildUpon();
                // Text tracks are cleared and disabled.
                builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                exoPlayer.setTrackSelectionParameters(builder.build());
                subtitleDialog.dismiss();
                playerActivity2.refreshSubtitleState();
                break;
            case 2:
                PA playerActivity3 = (PA) this.target;
                StreamVariant streamVariant = (StreamVariant) this.payload;
                Dialog qualityDialog = (Dialog) this.extra;
                ExoPlayer currentPlayer = playerActivity3.exoPlayer;
                // With no player the resume point falls back to position 0 and playing; a player
                // paused at 90000 ms gives seekAndPlay(90000, false), while a null player gives
                // seekAndPlay(0, true).
                long position = currentPlayer != null ? currentPlayer.getCurrentPosition() : 0L;
                boolean wasPlaying = currentPlayer != null ? currentPlayer.getPlayWhenReady() : true;
                playerActivity3.selectedQuality = streamVariant.quality;
                qualityDialog.dismiss();
                playerActivity3.seekAndPlay(position, wasPlaying);
                break;
            case 3:
                PA playerActivity4 = (PA) this.target;
                StreamEpisode streamEpisode = (StreamEpisode) this.payload;
                Dialog episodeDialog = (Dialog) this.extra;
                // Quality options are cleared and the new episode stored before the match check,
                // so both exits below work from the new episode.
                playerActivity4.clearQualityOptions();
                playerActivity4.currentEpisode = streamEpisode;
                List<StreamVariant> variants = streamEpisode.variants;
                if (!variants.isEmpty()) {
                    Iterator<StreamVariant> iterator = variants.iterator();
                    while (iterator.hasNext()) {
                        // Matching ignores case, so a selectedQuality of 1080p matches a variant
                        // named 1080P, and the first match ends the loop; a null selectedQuality
                        // never matches because equalsIgnoreCase returns false for null.
                        if (iterator.next().quality.equalsIgnoreCase(playerActivity4.selectedQuality)) {
                            // The selected quality exists for this episode, so it is kept.
                            playerActivity4.seekPositionMs = 0L;
                            episodeDialog.dismiss();
                            playerActivity4.seekAndPlay(0L, true);
                            return Unit.INSTANCE;
                        }
                    }
                }
                // Reached when the episode has no variants or none matches; selectedQuality
                // becomes the quality of the variant PA.findQuality returns, or null when it
                // returns none. Both exits reset seekPositionMs and start the episode from 0 with
                // playback on.
                StreamVariant matchedVariant = PA.findQuality(streamEpisode, playerActivity4.selectedQuality);
                playerActivity4.selectedQuality = matchedVariant != null ? matchedVariant.quality : null;
                playerActivity4.seekPositionMs = 0L;
                episodeDialog.dismiss();
                playerActivity4.seekAndPlay(0L, true);
                break;
            case 4:
                WA hlsBrowserActivity = (WA) this.target;
                HlsSnapshot hlsSnapshot = (HlsSnapshot) this.payload;
                String url = (String) this.extra;
                // The two nulls fill the middle parameters of startDownload; only the snapshot and
                // URL come from this action.
                hlsBrowserActivity.startDownload(hlsSnapshot, null, null, url);
                break;
            case 5:
                Ref.BooleanRef registered = (Ref.BooleanRef) this.target;
                ConnectivityManager connectivityManager = (ConnectivityManager) this.payload;
                ConnectivityManager.NetworkCallback networkCallback = (ConnectivityManager.NetworkCallback) this.extra;
                // The callback is unregistered only when the shared flag records that it was
                // registered; otherwise this branch does nothing.
                if (registered.element) {
                    Logger.get().debug(Logger.tagWithPrefix("NetworkRequestConstraintController"), "NetworkRequestConstraintController unregister callback");
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                break;
            default:
                WorkProgressUpdater progressUpdater = (WorkProgressUpdater) this.target;
                UUID uuid = (UUID) this.payload;
                androidx.work.Data progressData = (androidx.work.Data) this.extra;
                progressUpdater.getClass();
                String workId = uuid.toString();
                Logger logger = Logger.get();
                String tag = Logger.tagWithPrefix("WorkProgressUpdater");
                logger.debug(tag, "Updating progress for " + uuid + " (" + progressData + ")");
                WorkDatabase workDatabase = WorkManagerImpl.getInstance().getWorkDatabase();
                // The lookup and insert run in one transaction; setTransactionSuccessful is
                // reached only when no exception occurs, so on failure the endTransaction call in
                // finally rolls the transaction back.
                workDatabase.beginTransaction();
                try {
                    WorkSpec workSpec = workDatabase.workSpecDao().getWorkSpec(workId);
                    // No row exists for this work id, and this is raised as an error rather than
                    // ignored.
                    if (workSpec == null) {
                        throw new IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    }
                    // Progress is stored only while the work is RUNNING; in any other state it is
                    // logged and dropped, and the transaction still commits with nothing written.
                    if (workSpec.state == WorkInfo.State.RUNNING) {
                        WorkProgress workProgress = new WorkProgress(workId, progressData);
                        WorkProgressDao progressDao = workDatabase.workProgressDao();
                        progressDao.getClass();
                        progressDao.insert(workProgress);
                    } else {
                        Logger.get().warning(tag, "Ignoring setProgressAsync(...). WorkSpec (" + workId + ") is not in a RUNNING state.");
                    }
                    workDatabase.setTransactionSuccessful();
                } catch (Throwable error) {
                    // Any failure, including the IllegalStateException above, is logged and then
                    // rethrown to the caller of invoke.
                    Logger.get().error(tag, "Error updating Worker progress", error);
                    throw error;
                } finally {
                    workDatabase.endTransaction();
                }
                return null;
        }
        return Unit.INSTANCE;
    }
}
