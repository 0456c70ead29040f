/*
 * Reacts to Media3 player callbacks by updating the views and fields of one PA. It covers the
 * play/pause and progress controls, the buffering indicator, subtitle cues, saved audio and
 * subtitle choices, a LoudnessEnhancer tied to the audio session, link refresh on HTTP auth errors
 * for online sources, and moving to the next episode of a series. Flags such as reapplyingTracks,
 * linkRefreshStarted, loudnessEnhancer and audioSessionId live on PA and carry state between
 * callbacks. isSeeking, which holds off control auto-hide here, is set by PlayerSeekListener
 * during a drag.
 */
package app.download;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import com.lornelor.PA;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Player listener that forwards playback, track, error, audio-session and state events to one
 * PA, which it holds for its whole lifetime.
 */
public final class PlayerEventListener implements Player.Listener {
    /**
     * The PA whose fields every handler reads and writes. It is also used as the lifecycle owner
     * for the refresh coroutine and as the context for toasts.
     */
    public final PA player;

    public PlayerEventListener(PA playerActivity) {
        this.player = playerActivity;
    }

    /**
     * onPlaybackStarted runs only on the change to playing, while the play/pause button is
     * refreshed on both changes. Auto-hide is scheduled only when playback starts with the
     * controls shown and no seek-bar drag in progress.
     */
    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        PA playerActivity = this.player;
        if (isPlaying) {
            playerActivity.onPlaybackStarted();
        }
        playerActivity.updatePlayPauseButton();
        if (isPlaying && playerActivity.controlsVisible && !playerActivity.isSeeking) {
            playerActivity.scheduleHideControls();
        }
    }

    /**
     * Only validates the argument. A size change updates nothing on screen.
     */
    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Intrinsics.checkNotNullParameter(videoSize, "videoSize");
        this.player.getClass();
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int reason) {
        PA playerActivity = this.player;
        playerActivity.getClass();
        if (reason != 0 && reason != 1) {
            new StringBuilder("REASON_").append(reason);
        }
        playerActivity.getClass();
        playerActivity.getClass();
    }

    /**
     * Runs on every track change. The track buttons are refreshed first. Then, unless a
     * re-application is already under way, the saved audio and subtitle choices are applied again
     * to the new track list, and the buttons are refreshed once more.
     */
    @Override
    public final void onTracksChanged(Tracks tracks) {
        Intrinsics.checkNotNullParameter(tracks, "tracks");
        tracks.getGroups().size();
        PA playerActivity = this.player;
        playerActivity.updateTrackButtons();
        // A call made while choices are being re-applied only refreshes the buttons and stops
        // here.
        if (playerActivity.reapplyingTracks) {
            return;
        }
        ExoPlayer exoPlayer = playerActivity.exoPlayer;
        if (exoPlayer != null && !playerActivity.reapplyingTracks) {
            // Guards against re-entry while the saved track choices are re-applied
            playerActivity.reapplyingTracks = true;
            try {
                playerActivity.prepareTrackSelection();
                String savedAudioId = playerActivity.selectedAudioTrackId;
                // With no saved audio id, the player's own audio choice stands.
                if (savedAudioId != null) {
                    TrackChoice matchedAudioTrack = null;
                    Tracks currentTracks = exoPlayer.getCurrentTracks();
                    Intrinsics.checkNotNullExpressionValue(currentTracks, "getCurrentTracks(...)");
                    ArrayList audioTracks = PA.collectTracks(currentTracks, C.TRACK_TYPE_AUDIO);
                    int audioTrackCount = audioTracks.size();
                    int i = 0;
                    while (true) {
                        if (i >= audioTrackCount) {
                            break;
                        }
                        Object audioCandidate = audioTracks.get(i);
                        i++;
                        // Matches by identity string and takes the first hit. If the saved track
                        // is not in the new list, nothing is applied and the current selection
                        // stays.
                        if (Intrinsics.areEqual(((TrackChoice) audioCandidate).identity, savedAudioId)) {
                            matchedAudioTrack = (TrackChoice) audioCandidate;
                            break;
                        }
                    }
                    if (matchedAudioTrack != null) {
                        playerActivity.applyTrackChoice(C.TRACK_TYPE_AUDIO, matchedAudioTrack);
                    }
                }
                // While subtitles are off, any text override is cleared and the text type
                // disabled, so a saved subtitle id is ignored. This runs on every track change, so
                // newly added text tracks stay hidden as well.
                if (playerActivity.subtitlesDisabled) {
                    TrackSelectionParameters parameters = exoPlayer.getTrackSelectionParameters();
                    parameters.getClass();
                    TrackSelectionParameters.Builder builder = parameters.buildUpon();
                    builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                    exoPlayer.setTrackSelectionParameters(builder.build());
                } else {
                    String savedSubtitleId = playerActivity.selectedSubtitleTrackId;
                    // The saved subtitle is restored the same way as audio. The first matching
                    // identity wins, and no match leaves the selection as it is.
                    if (savedSubtitleId != null) {
                        TrackChoice matchedSubtitleTrack = null;
                        Tracks currentSubtitleTracks = exoPlayer.getCurrentTracks();
                        Intrinsics.checkNotNullExpressionValue(currentSubtitleTracks, "getCurrentTracks(...)");
                        ArrayList subtitleTracks = PA.collectTracks(currentSubtitleTracks, C.TRACK_TYPE_TEXT);
                        int subtitleTrackCount = subtitleTracks.size();
                        int j = 0;
                        while (true) {
                            if (j >= subtitleTrackCount) {
                                break;
                            }
                            Object subtitleCandidate = subtitleTracks.get(j);
                            j++;
                            if (Intrinsics.areEqual(((TrackChoice) subtitleCandidate).identity, savedSubtitleId)) {
                                matchedSubtitleTrack = (TrackChoice) subtitleCandidate;
                                break;
                            }
                        }
                        if (matchedSubtitleTrack != null) {
                            playerActivity.applyTrackChoice(C.TRACK_TYPE_TEXT, matchedSubtitleTrack);
                        }
                    }
                }
            } finally {
                // Cleared in finally so an exception while applying choices cannot leave the flag
                // set. A stuck flag would make every later call return early.
                playerActivity.reapplyingTracks = false;
            }
            // This second refresh shows the choices just applied.
            playerActivity.updateTrackButtons();
        }
    }

    /**
     * Logs the error with a readable code name, then tries to recover. For online sources, an HTTP
     * 401, 403 or 410 in the cause chain can start a link refresh. Other online errors ask for
     * another quality, and any other source type gets a short toast.
     */
    @Override
    public final void onPlayerError(PlaybackException error) {
        String str;
        Intrinsics.checkNotNullParameter(error, "error");
        PA playerActivity = this.player;
        int errorCode = error.errorCode;
        // The code-to-name mapping only labels the log line. Codes are grouped by thousand, one
        // nested switch per group. Example: 2004 misses the first switch and the 1000s group, then
        // matches ERROR_CODE_IO_BAD_HTTP_STATUS.
        switch (errorCode) {
            case -110:
                str = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                break;
            case -109:
                str = "ERROR_CODE_END_OF_PLAYLIST";
                break;
            case -108:
                str = "ERROR_CODE_SETUP_REQUIRED";
                break;
            case -107:
                str = "ERROR_CODE_SKIP_LIMIT_REACHED";
                break;
            case -106:
                str = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                break;
            case -105:
                str = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                break;
            case -104:
                str = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                break;
            case -103:
                str = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                break;
            case -102:
                str = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                break;
            case -100:
                str = "ERROR_CODE_DISCONNECTED";
                break;
            case -6:
                str = "ERROR_CODE_NOT_SUPPORTED";
                break;
            case -4:
                str = "ERROR_CODE_PERMISSION_DENIED";
                break;
            case -3:
                str = "ERROR_CODE_BAD_VALUE";
                break;
            case -2:
                str = "ERROR_CODE_INVALID_STATE";
                break;
            case 7000:
                str = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                break;
            case 7001:
                str = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                break;
            default:
                switch (errorCode) {
                    case 1000:
                        str = "ERROR_CODE_UNSPECIFIED";
                        break;
                    case 1001:
                        str = "ERROR_CODE_REMOTE_ERROR";
                        break;
                    case 1002:
                        str = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                        break;
                    case 1003:
                        str = "ERROR_CODE_TIMEOUT";
                        break;
                    case 1004:
                        str = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                        break;
                    default:
                        switch (errorCode) {
                            case 2000:
                                str = "ERROR_CODE_IO_UNSPECIFIED";
                                break;
                            case 2001:
                                str = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                                break;
                            case 2002:
                                str = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                                break;
                            case 2003:
                                str = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                                break;
                            case 2004:
                                str = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                                break;
                            case 2005:
                                str = "ERROR_CODE_IO_FILE_NOT_FOUND";
                                break;
                            case 2006:
                                str = "ERROR_CODE_IO_NO_PERMISSION";
                                break;
                            case 2007:
                                str = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                                break;
                            case 2008:
                                str = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                                break;
                            default:
                                switch (errorCode) {
                                    case 3001:
                                        str = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                                        break;
                                    case 3002:
                                        str = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                                        break;
                                    case 3003:
                                        str = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                                        break;
                                    case 3004:
                                        str = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                                        break;
                                    default:
                                        switch (errorCode) {
                                            case 4001:
                                                str = "ERROR_CODE_DECODER_INIT_FAILED";
                                                break;
                                            case 4002:
                                                str = "ERROR_CODE_DECODER_QUERY_FAILED";
                                                break;
                                            case 4003:
                                                str = "ERROR_CODE_DECODING_FAILED";
                                                break;
                                            case 4004:
                                                str = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                                                break;
                                            case 4005:
                                                str = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                                                break;
                                            case 4006:
                                                str = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                                                break;
                                            default:
                                                switch (errorCode) {
                                                    case 5001:
                                                        str = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                                                        break;
                                                    case 5002:
                                                        str = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                                                        break;
                                                    case 5003:
                                                        str = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                                                        break;
                                                    case 5004:
                                                        str = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                                                        break;
                                                    default:
                                                        switch (errorCode) {
                                                            case 6000:
                                                                str = "ERROR_CODE_DRM_UNSPECIFIED";
                                                                break;
                                                            case 6001:
                                                                str = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                                                                break;
                                                            case 6002:
                                                                str = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                                                                break;
                                                            case 6003:
                                                                str = "ERROR_CODE_DRM_CONTENT_ERROR";
                                                                break;
                                                            case 6004:
                                                                str = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                                                                break;
                                                            case 6005:
                                                                str = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                                                                break;
                                                            case 6006:
                                                                str = "ERROR_CODE_DRM_SYSTEM_ERROR";
                                                                break;
                                                            case 6007:
                                                                str = "ERROR_CODE_DRM_DEVICE_REVOKED";
                                                                break;
                                                            case 6008:
                                                                str = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                                                                break;
                                                            default:
                                                                // Unmatched codes of 1000000 or more are logged as
                                                                // custom and anything else as invalid, e.g. 1005
                                                                // gives "invalid error code".
                                                                str = errorCode >= 1000000 ? "custom error code" : "invalid error code";
                                                                break;
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
        StringBuilder messagePrefix = new StringBuilder("EVENT PLAYER_ERROR code=").append(errorCode).append(" name=");
        StringBuilder messageBuilder = messagePrefix.append(str).append(" message=");
        // Logged under tag PLAYER_DIAG with the throwable attached, e.g. "EVENT PLAYER_ERROR
        // code=2004 name=ERROR_CODE_IO_BAD_HTTP_STATUS message=...".
        Log.e("PLAYER_DIAG", messageBuilder.append(error.getMessage()).toString(), error);
        int depth = 0;
        for (Throwable cause = error; cause != null && depth < 12; cause = cause.getCause()) {
            cause.getMessage();
            depth++;
        }
        // Only online sources try recovery. The loop walks from the outer error inward through its
        // causes.
        if (Intrinsics.areEqual(playerActivity.sourceType, "online")) {
            // Expired or forbidden stream links are refreshed once and playback resumes
            for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                // The first HTTP response-code failure found in the chain decides. Any status
                // other than 401, 403 or 410 breaks out to the quality message below.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    if (responseCode != 401 && responseCode != 403 && responseCode != 410) {
                        break;
                    }
                    // If a refresh has already started, or no content or episode is loaded, the
                    // handler returns with no message. A repeated auth error therefore does not
                    // show the quality message either.
                    if (!playerActivity.linkRefreshStarted) {
                        StreamContent streamContent = playerActivity.streamContent;
                        if (streamContent != null) {
                            StreamEpisode streamEpisode = playerActivity.currentEpisode;
                            if (streamEpisode != null) {
                                String quality = playerActivity.selectedQuality;
                                // The resume point is the player's current position clamped at 0.
                                // With no player, it is lastPositionMs, and play-when-ready
                                // defaults to true.
                                long position = playerActivity.exoPlayer != null ? Math.max(0L, playerActivity.exoPlayer.getCurrentPosition()) : playerActivity.lastPositionMs;
                                boolean playWhenReady = playerActivity.exoPlayer != null ? playerActivity.exoPlayer.getPlayWhenReady() : true;
                                // Set before the launch so an error arriving while the refresh
                                // runs takes the silent return above.
                                playerActivity.linkRefreshStarted = true;
                                // Cleared before the launch, so the cached links for this API URL
                                // are already gone when RefreshStreamTask starts.
                                PA.clearCachedLinks(streamContent.apiUrl);
                                // Runs in PA's lifecycle scope, so the refresh is cancelled when
                                // that lifecycle is destroyed.
                                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(playerActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RefreshStreamTask(streamContent, playerActivity, streamEpisode, quality, position, playWhenReady, null));
                                return;
                            }
                        }
                    }
                    return;
                }
            }
        }
        // Reached by online errors with no HTTP response-code failure in their chain, or with a
        // status other than 401, 403 or 410.
        if (Intrinsics.areEqual(playerActivity.sourceType, "online")) {
            playerActivity.showQualityError("This quality is unavailable or damaged. Please choose another quality.");
            return;
        }
        // Non-online sources get only a short generic toast.
        Toast.makeText(playerActivity, "Playback error", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
        PA playerActivity = this.player;
        playerActivity.getClass();
        playerActivity.getClass();
    }

    @Override
    public final void onRenderedFirstFrame() {
        PA playerActivity = this.player;
        // Records that a video frame has been drawn.
        playerActivity.firstFrameRendered = true;
        // A null token matches every pending callback and message on loadingTimeoutHandler, so any
        // queued loading timeout is dropped here.
        playerActivity.loadingTimeoutHandler.removeCallbacksAndMessages(null);
        playerActivity.getClass();
        playerActivity.getClass();
    }

    /**
     * Cues are drawn by the separately placed externalSubtitleView. If that late-initialized view
     * is not yet set, this throws UninitializedPropertyAccessException, so the view must exist
     * before playback produces cues.
     */
    @Override
    public final void onCues(List cues) {
        Intrinsics.checkNotNullParameter(cues, "cues");
        SubtitleView subtitleView = this.player.externalSubtitleView;
        if (subtitleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("externalSubtitleView");
            throw null;
        }
        subtitleView.setCues(cues);
    }

    /**
     * Refreshes the play/pause button on every play-when-ready change, whatever the reason code.
     * It does not wait for onIsPlayingChanged.
     */
    @Override
    public final void onPlayWhenReadyChanged(boolean enabled, int reason) {
        PA playerActivity = this.player;
        playerActivity.getClass();
        playerActivity.getClass();
        playerActivity.updatePlayPauseButton();
    }

    /**
     * Keeps one LoudnessEnhancer attached to the current audio session so the volume boost follows
     * session changes. A session id of 0 means unset in Media3; it and negative ids are ignored.
     */
    @Override
    public final void onAudioSessionIdChanged(int sessionId) {
        if (sessionId != 0) {
            if (sessionId > 0) {
                PA playerActivity = this.player;
                // When the session is unchanged and an enhancer already exists, only the volume is
                // re-applied and no new effect is created.
                if (playerActivity.audioSessionId == sessionId && playerActivity.loudnessEnhancer != null) {
                    playerActivity.setVolume(playerActivity.volumeLevel, false);
                    return;
                }
                // The old enhancer is disabled and released in separate try blocks, so a failure
                // in one step still lets the other run. Both failures are ignored.
                AudioEffect audioEffect = playerActivity.loudnessEnhancer;
                if (audioEffect != null) {
                    try {
                        audioEffect.setEnabled(false);
                    } catch (Throwable disableError) {
                    }
                    try {
                        audioEffect.release();
                    } catch (Throwable releaseError) {
                    }
                }
                // State is cleared before the new attempt, so a failed creation leaves no stale
                // enhancer or session id.
                playerActivity.loudnessEnhancer = null;
                playerActivity.audioSessionId = 0;
                // result holds either the new enhancer or the exception thrown while creating it,
                // and the two checks below split on that.
                Object result;
                try {
                    // Creating the effect on a session can throw, for example when the device does
                    // not support it, and the catch keeps the exception.
                    result = new LoudnessEnhancer(sessionId);
                } catch (Throwable creationError) {
                    result = creationError;
                }
                if (!(result instanceof Throwable)) {
                    LoudnessEnhancer enhancer = (LoudnessEnhancer) result;
                    playerActivity.loudnessEnhancer = enhancer;
                    playerActivity.audioSessionId = sessionId;
                    // Enabled and stored before volumeLevel is re-applied through setVolume.
                    enhancer.setEnabled(true);
                    playerActivity.setVolume(playerActivity.volumeLevel, false);
                }
                Throwable failure = result instanceof Throwable ? (Throwable) result : null;
                // On failure, playback continues without the booster and only a warning is logged
                // under NATIVE_PLAY.
                if (failure != null) {
                    playerActivity.loudnessEnhancer = null;
                    playerActivity.audioSessionId = 0;
                    Log.w("NATIVE_PLAY", "Volume booster unavailable for audio session", failure);
                }
            }
        }
    }

    /**
     * On each state change, updates buffering feedback and the progress views. When an online
     * series episode ends, it starts the next one.
     */
    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        ContentKind contentKind = null;
        PA playerActivity = this.player;
        playerActivity.getClass();
        switch (playbackState) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                StringBuilder unknownStateName = new StringBuilder("UNKNOWN(").append(playbackState);
                unknownStateName.append(")");
                break;
        }
        playerActivity.getClass();
        playerActivity.getClass();
        // Media3 states 1 to 4 are idle, buffering, ready and ended. Only buffering shows the
        // spinner; the other three hide it with GONE.
        boolean isBuffering = playbackState == Player.STATE_BUFFERING;
        View bufferingView = playerActivity.buffering;
        int visibility = View.GONE;
        if (bufferingView == null) {
            // buffering and btnPlayPause are late-initialized. Reaching here before they are set
            // throws instead of skipping the update.
            Intrinsics.throwUninitializedPropertyAccessException("buffering");
            throw null;
        }
        if (isBuffering) {
            visibility = View.VISIBLE;
        }
        bufferingView.setVisibility(visibility);
        View playPauseButton = playerActivity.btnPlayPause;
        if (playPauseButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnPlayPause");
            throw null;
        }
        float alpha;
        // While buffering, the play/pause button is faded to 0.18 alpha and disabled. Any other
        // state restores full opacity and enables it.
        if (isBuffering) {
            alpha = 0.18f;
        } else {
            alpha = 1.0f;
        }
        playPauseButton.setAlpha(alpha);
        playPauseButton = playerActivity.btnPlayPause;
        if (playPauseButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnPlayPause");
            throw null;
        }
        playPauseButton.setEnabled(!isBuffering);
        // Progress views are refreshed on every state change, not only when buffering flips.
        playerActivity.updateProgressViews();
        if (Intrinsics.areEqual(playerActivity.sourceType, "online")) {
            if (playbackState == Player.STATE_ENDED) {
                StreamContent streamContent = playerActivity.streamContent;
                if (streamContent != null) {
                    contentKind = streamContent.kind;
                }
                // Only online SERIES content moves on at the ended state. Other kinds, content
                // that is not loaded (kind stays null) and other source types just stop.
                if (contentKind == ContentKind.SERIES) {
                    playerActivity.playNextEpisode();
                }
            }
        }
    }
}
