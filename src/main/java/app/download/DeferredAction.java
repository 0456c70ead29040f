package app.download;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.work.impl.WorkDatabase;

import com.lornelor.HlsBrowserActivity;
import com.lornelor.PlayerActivity;

import f9.h;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

// One callback type for several actions; kind selects which one runs.
public final class DeferredAction implements e9.a_2 {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * The argument order differs from the field order: kind comes last here.
     */
    public DeferredAction(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final Object b() {
        // Each kind expects particular types in target, payload and extra; a mismatch fails with
        // ClassCastException when the callback runs.
        switch (this.kind) {
            case 0:
                PlayerActivity playerActivity = (PlayerActivity) this.target;
                ResizeChoice resizeChoice = (ResizeChoice) this.payload;
                Dialog dialog = (Dialog) this.extra;
                // Read but unused in this branch.
                int defaultFlags = PlayerActivity.DEFAULT_FLAGS;
                playerActivity.currentResizeLabel = resizeChoice.label;
                PlayerView playerView = playerActivity.playerView;
                if (playerView == null) {
                    h.h("playerView");
                    throw null;
                }
                playerView.setResizeMode(resizeChoice.mode);
                TextView textView = playerActivity.btnResize;
                if (textView == null) {
                    h.h("btnResize");
                    throw null;
                }
                textView.setText(resizeChoice.label);
                dialog.dismiss();
                break;
            case 1:
                PlayerActivity playerActivity2 = (PlayerActivity) this.target;
                ExoPlayer exoPlayer = (ExoPlayer) this.payload;
                Dialog dialog2 = (Dialog) this.extra;
                // Marked before the parameters change so the subtitle refresh below sees an active
                // manual override.
                playerActivity2.trackOverrideActive = true;
                playerActivity2.pendingTrackOverride = null;
                q1.b0_2 playerImpl = (q1.b0_2) exoPlayer;
                f2.l_2 parameters = (f2.l_2) playerImpl.J();
                parameters.getClass();
                f2.k_2 builder = new f2.k_2(parameters);
                // Track type 3 (text) is cleared and disabled.
                builder.c(3);
                builder.j(3, true);
                playerImpl.Z(builder.b());
                dialog2.dismiss();
                playerActivity2.refreshSubtitleState();
                break;
            case 2:
                PlayerActivity playerActivity3 = (PlayerActivity) this.target;
                StreamVariant streamVariant = (StreamVariant) this.payload;
                Dialog dialog3 = (Dialog) this.extra;
                q1.b0_2 currentPlayer = playerActivity3.player;
                // With no player the position is 0 and playback is treated as running.
                long position = currentPlayer != null ? currentPlayer.z() : 0L;
                boolean wasPlaying = currentPlayer != null ? currentPlayer.F() : true;
                playerActivity3.selectedQuality = streamVariant.quality;
                dialog3.dismiss();
                playerActivity3.seekAndPlay(position, wasPlaying);
                break;
            case 3:
                PlayerActivity playerActivity4 = (PlayerActivity) this.target;
                StreamEpisode streamEpisode = (StreamEpisode) this.payload;
                Dialog dialog4 = (Dialog) this.extra;
                int episodeFlags = PlayerActivity.DEFAULT_FLAGS;
                // The old episode's quality list is cleared before the new episode is set.
                playerActivity4.clearQualityOptions();
                playerActivity4.currentEpisode = streamEpisode;
                List<StreamVariant> list = streamEpisode.variants;
                if (!list.isEmpty()) {
                    Iterator<StreamVariant> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().quality.equalsIgnoreCase(playerActivity4.selectedQuality)) {
                            // The selected quality exists for this episode, so it is kept.
                            playerActivity4.seekPositionMs = 0L;
                            dialog4.dismiss();
                            playerActivity4.seekAndPlay(0L, true);
                            return r8.k_2.a;
                        }
                    }
                }
                // Fallback when no variant matches the current quality text exactly; a null result
                // stores null as the selected quality.
                StreamVariant matchedVariant = PlayerActivity.findQuality(streamEpisode, playerActivity4.selectedQuality);
                playerActivity4.selectedQuality = matchedVariant != null ? matchedVariant.quality : null;
                playerActivity4.seekPositionMs = 0L;
                dialog4.dismiss();
                playerActivity4.seekAndPlay(0L, true);
                break;
            case 4:
                HlsBrowserActivity hlsBrowserActivity = (HlsBrowserActivity) this.target;
                HlsSnapshot hlsSnapshot = (HlsSnapshot) this.payload;
                String str = (String) this.extra;
                int browserFlags = HlsBrowserActivity.DEFAULT_FLAGS;
                hlsBrowserActivity.startDownload(hlsSnapshot, null, null, str);
                break;
            case 5:
                f9.m_2 registered = (f9.m_2) this.target;
                ConnectivityManager connectivityManager = (ConnectivityManager) this.payload;
                com.bumptech.glide.manager.q_2 networkCallback = (com.bumptech.glide.manager.q_2) this.extra;
                // The callback is unregistered only when the registered flag is set.
                if (registered.k) {
                    q4.v_2.e().a(u4.j_2.a, "NetworkRequestConstraintController unregister callback");
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                break;
            default:
                z4.q_2 progressUpdater = (z4.q_2) this.target;
                UUID uuid = (UUID) this.payload;
                q4.h progressData = (q4.h) this.extra;
                progressUpdater.getClass();
                String workId = uuid.toString();
                q4.v_2 logger = q4.v_2.e();
                String tag = z4.q_2.c;
                logger.a(tag, "Updating progress for " + uuid + " (" + progressData + ")");
                WorkDatabase workDatabase = progressUpdater.a;
                // Begins a transaction that setTransactionSuccessful-style commit follows;
                // endTransaction in finally runs on both success and failure.
                workDatabase.b();
                try {
                    y4.p_2 workSpec = workDatabase.w().b(workId);
                    // No spec for this id means the work already finished, so writing progress is
                    // refused.
                    if (workSpec == null) {
                        throw new IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    }
                    // Progress is saved only while the work is RUNNING; other states log and
                    // return normally.
                    if (workSpec.b == q4.c0_2.RUNNING) {
                        y4.m_2 workProgress = new y4.m_2(workId, progressData);
                        y4.n_2 progressDao = workDatabase.v();
                        progressDao.getClass();
                        fa.l_2.L(progressDao.a, false, true, new p9.c_2(7, progressDao, workProgress));
                    } else {
                        q4.v_2.e().h(tag, "Ignoring setProgressAsync(...). WorkSpec (" + workId + ") is not in a RUNNING state.");
                    }
                    workDatabase.p();
                } catch (Throwable th) {
                    q4.v_2.e().d(tag, "Error updating Worker progress", th);
                    // The error is logged and rethrown, so the caller still sees the failure.
                    throw th;
                } finally {
                    workDatabase.l();
                }
                // This branch returns null where the others return the shared unit value.
                return null;
        }
        return r8.k_2.a;
    }
}
