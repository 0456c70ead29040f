/*
 * Plays an HLS or progressive stream in a Media3 ExoPlayer behind an overlay of controls built
 * entirely in code. onCreate reads the intent, builds views and player, then either rebuilds an
 * online title from a saved session file and calls seekAndPlay, or hands a local path straight to
 * preparePlayback. seekAndPlay picks a variant with findQuality, bumps the seek and load tokens,
 * arms the seek preroll window and posts the start watchdogs. Timers share three main-thread
 * handlers: handler for progress, auto-hide and label fades, syncHandler for watch-progress sync,
 * and loadingTimeoutHandler for LaunchWatchdog. releasePlayer clears all three before releasing
 * the player. finish returns the last position and the mode as the activity result.
 */
package com.lornelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.download.ContentKind;
import app.download.DeferredAction;
import app.download.DialogAction;
import app.download.DismissDialogListener;
import app.download.DismissHandler;
import app.download.DownloadTaskState;
import app.download.GestureType;
import app.download.HlsAudioTrack;
import app.download.HlsSnapshot;
import app.download.HlsVideoTrack;
import app.download.LaunchWatchdog;
import app.download.MediaInfoParser;
import app.download.PeriodicTask;
import app.download.PlaybackProgress;
import app.download.PlayerControlsClickListener;
import app.download.PlayerEventListener;
import app.download.PlayerSeekListener;
import app.download.QualityTimeoutTask;
import app.download.SeekPrerollDataSource;
import app.download.StreamContent;
import app.download.StreamEpisode;
import app.download.StreamVariant;
import app.download.TrackChoice;
import app.download.ViewFadeTask;
import app.ui.input.TouchHandler;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

/**
 * The native player activity: plays an HLS stream (an online session or a downloaded copy) in a
 * Media3 ExoPlayer with the app's own controls, built in code.
 */
public final class PA extends AppCompatActivity {
    /** Read by the app's lambdas so the class is initialised before they run. */
    public static int DEFAULT_FLAGS = 0;

    /** View id of the option list inside every sheet dialog; callers look it up by this number. */
    public static final int SHEET_LIST_ID = 10551041;

    /** Titles loaded for an API URL, so a link refresh can tell a cached title from a fresh one. */
    static final Map<String, StreamContent> CACHED_CONTENT = new ConcurrentHashMap<>();

    // Player and source
    public ExoPlayer exoPlayer;
    /**
     * Kept so releasePlayer can detach it from the player before release.
     */
    public PlayerEventListener playerListener;
    /** "online" (a streaming session) or "offline" (a downloaded or direct playlist). */
    public String sourceType;
    /**
     * Set only by openSession and onLinksRefreshed, so it stays null for offline playback, which
     * hides the Episodes button and skips sync.
     */
    public StreamContent streamContent;
    public StreamEpisode currentEpisode;
    /**
     * The label of the playing variant; findQuality can replace a wanted label with the nearest
     * available one.
     */
    public String selectedQuality;
    /**
     * The URL last given to preparePlayback; startDownload downloads only when it is http or
     * https.
     */
    public String currentUrl;
    public String currentTitle;
    /**
     * Start position of the latest seekAndPlay, episode change or link refresh.
     */
    public long seekPositionMs;
    /**
     * Tracked by seeks, progress updates and stop, and returned as position_ms when the activity
     * finishes.
     */
    public long lastPositionMs;
    public boolean linkRefreshStarted;
    /**
     * Lazily filled by qualityOptions() from the current episode, and cleared whenever the episode
     * changes, so it never holds the variants of an earlier episode.
     */
    public final ArrayList<StreamVariant> qualityOptions = new ArrayList<>();

    // Handlers and loops; the progress loop is posted on and removed from handler only.
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs syncTask, first posted 5 s after an online start.
     */
    public final Handler syncHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only LaunchWatchdog posts, so seekAndPlay and stopPlayback can clear it wholesale
     * without touching other timers.
     */
    public final Handler loadingTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by startProgressUpdates and removed by stopPlayback.
     */
    public final PeriodicTask progressUpdateTask = new PeriodicTask(this, 0);
    public final PeriodicTask syncTask = new PeriodicTask(this, 1);
    /**
     * Posted 3.5 s ahead by scheduleHideControls; hides the overlay with a fade.
     */
    public final Runnable hideControlsTask = () -> hideControls(true);
    /**
     * Posted 2.5 s ahead by scheduleLockButtonHide and removed whenever showControls runs.
     */
    public final ViewFadeTask lockHideTask = new ViewFadeTask(this, 6);
    /**
     * Run directly by setSpeedBoost(true); any pending post of it is removed on both branches.
     */
    public final ViewFadeTask speedBoostRunnable = new ViewFadeTask(this, 8);
    /**
     * Posted 600 ms ahead by resetGesture and removed by setVolume while the label is being
     * updated.
     */
    public final ViewFadeTask volumeLabelTask = new ViewFadeTask(this, 10);
    /**
     * Posted 600 ms ahead by resetGesture when the brightness label is visible.
     */
    public final ViewFadeTask brightnessLabelTask = new ViewFadeTask(this, 1);

    // Views
    public PlayerView playerView;
    /**
     * Subtitles are drawn here because buildViews hides the player view's own subtitle view;
     * refreshSubtitleState clears its cues.
     */
    public SubtitleView externalSubtitleView;
    /**
     * Holds every control except the lock button; showControls and hideControls fade it.
     */
    public View controllerOverlay;
    /**
     * Added outside the overlay so it can be flashed on its own while the player is locked.
     */
    public ImageView btnPlayerLock;
    public ImageView btnPlayPause;
    public ProgressBar buffering;
    public TextView txtTitle;
    public TextView btnResize;
    public TextView btnSpeed;
    public TextView btnQuality;
    public TextView btnEpisodes;
    public TextView btnAudio;
    public TextView txtCurrentTime;
    public TextView txtDuration;
    public SeekBar seekBar;
    public TextView txtVolumeGesture;
    public TextView txtBrightnessGesture;
    public TextView txtSpeedBoost;

    // Controls state
    public boolean controlsVisible = true;
    /**
     * While true, showControls only flashes the lock icon and scheduleHideControls posts nothing.
     */
    public boolean playerLocked;
    /**
     * Set by showSheetDialog and showQualityError and cleared by onDialogDismissed; while true the
     * controls do not auto-hide.
     */
    public boolean dialogVisible;
    /**
     * While true, updateProgressViews leaves the time text and seek bar alone, so position updates
     * do not overwrite the user's drag.
     */
    public boolean isSeeking;
    public boolean downloadActive;
    /**
     * Once set, showQualityError returns at once, so only one quality error dialog can be open at
     * a time.
     */
    public boolean qualityDialogShown;
    public String selectedResizeLabel = "Best Fit";
    /**
     * Makes the result and release block in finish run at most once.
     */
    public boolean closing;

    // Tracks
    public String selectedAudioTrackId;
    public String selectedSubtitleTrackId;
    /**
     * Forces the Off row to be ticked and stops prepareTrackSelection from re-enabling text.
     */
    public boolean subtitlesDisabled;
    public TrackChoice pendingTrackOverride;
    public boolean audioTrackChosen;
    public boolean reapplyingTracks;

    // Start and errors
    public boolean playbackStarted;
    /**
     * Both flags are cleared by each preparePlayback, so they only ever describe the item that is
     * loading now.
     */
    public boolean firstFrameRendered;
    public long qualityLoadToken;
    /**
     * Each seekAndPlay takes a new value, stores it in qualityLoadToken and gives it to the
     * LaunchWatchdog it posts.
     */
    public final AtomicLong qualityLoadCounter = new AtomicLong();
    /**
     * Incremented by each seekAndPlay and handed to the QualityTimeoutTask posted for that start.
     */
    public long seekToken;

    // Audio
    public int audioSessionId;
    /**
     * Used by setVolume to boost levels above 100, and released and nulled in releasePlayer.
     */
    public LoudnessEnhancer loudnessEnhancer;
    /**
     * Percent from 0 to 200, seeded in onCreate from the current music stream volume.
     */
    public int volumeLevel = 100;
    public AudioManager audioManager;
    /**
     * Starts at 1 and is kept at 1 or more, so the percent calculation in onCreate never divides
     * by zero.
     */
    public int maxVolume = 1;
    public int startVolume;
    public boolean volumeAtMax;

    // Gestures
    public float startBrightness;
    public float downX;
    public float downY;
    public boolean moved;
    /**
     * resetGesture puts this back to NONE after a swipe.
     */
    public GestureType gestureType = GestureType.NONE;
    /** True while the hold-for-2x boost runs; ending the hold calls setSpeedBoost(false). */
    public boolean speedBoostActive;
    public boolean isDownloadable;

    // Speed
    public float playbackSpeed = 1.0f;
    public boolean speedBoostBlocked;
    public boolean wasPlayingBeforeBoost;

    // Seek preroll
    public volatile long seekPrerollDeadline;
    public final Object seekPrerollLock = new Object();
    /**
     * Both flags are cleared each time the preroll window is armed.
     */
    public boolean videoPrerollUsed;
    public boolean audioPrerollUsed;

    /**
     * The order matters: views come first because buildPlayer attaches the player to playerView,
     * and the offline branch writes to txtTitle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, which buildViews calls.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // For example, a stream at 7 of 15 starts volumeLevel at 700 / 15 = 46.
            maxVolume = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeLevel = RangesKt.coerceIn(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume, 0, 100);
        }

        Intent intent = getIntent();
        String mode = intent.getStringExtra("player_mode");
        // Any value other than "online", including a missing extra, is treated as offline.
        sourceType = "online".equals(mode) ? "online" : "offline";
        isDownloadable = intent.getBooleanExtra("downloadable", false);

        buildViews();
        buildPlayer();
        hideSystemBars();
        // Back simply calls finish, which saves progress and returns the result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        if ("online".equals(sourceType)) {
            // An unreadable session shows a toast and finishes, and the return keeps the rest of
            // setup from touching the player.
            if (!openSession(intent.getStringExtra("streaming_session_path"))) {
                Toast.makeText(this, "Could not open this stream", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // A negative or missing start position becomes 0.
            long startMs = Math.max(0L, intent.getLongExtra("online_start_position_ms", 0L));
            seekPositionMs = startMs;
            seekAndPlay(startMs, true);
            // The first watch-progress sync runs 5 s after start; only the online branch posts it.
            syncHandler.postDelayed(syncTask, 5000L);
        } else {
            String path = intent.getStringExtra("video_path");
            if (path == null || path.trim().isEmpty()) {
                Toast.makeText(this, "Nothing to play", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            String title = intent.getStringExtra("title");
            // Without a title, the last path segment is used, e.g. "/storage/x/show.m3u8" becomes
            // "show.m3u8"; if there is no segment, the whole path is used.
            if (title == null || title.trim().isEmpty()) {
                Uri uri = Uri.parse(path);
                title = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : path;
            }
            currentTitle = title;
            txtTitle.setText(title);
            preparePlayback(path, 0L, true);
        }
        // Offline has no streamContent, so this hides both the Episodes and the Quality buttons.
        updateEpisodeButton();
        // Shows the overlay; auto-hide is scheduled only if the player is already playing.
        showControls(true);
    }

    /** Reads the session file written by saveStreamSession and rebuilds the title from its API JSON. */
    boolean openSession(String sessionPath) {
        // Returns true only when a title parsed and its chosen episode had a variant; it sets
        // streamContent, currentEpisode and selectedQuality only when an episode was found.
        if (sessionPath == null) {
            return false;
        }
        try {
            JSONObject session = new JSONObject(FilesKt.readText(new File(sessionPath), Charsets.UTF_8));
            String apiUrl = session.getString("apiUrl");
            // isNull is checked first so a JSON null maps to an empty body or a null id and
            // quality, not to a text value.
            String rawApiJson = session.isNull("rawApiJson") ? "" : session.optString("rawApiJson", "");
            String episodeId = session.isNull("episodeId") ? null : session.optString("episodeId", null);
            String quality = session.isNull("quality") ? null : session.optString("quality", null);
            StreamContent content = MediaInfoParser.parseMediaInfo(apiUrl, rawApiJson);
            if (content == null) {
                return false;
            }
            // Cached by API URL so a later link refresh can find this copy through cachedContent.
            CACHED_CONTENT.put(apiUrl, content);
            // A missing or unknown id falls back to the first episode in list order that has
            // variants.
            StreamEpisode episode = content.findById(episodeId);
            if (episode == null) {
                for (Object item : content.episodes) {
                    if (!((StreamEpisode) item).variants.isEmpty()) {
                        episode = (StreamEpisode) item;
                        break;
                    }
                }
            }
            if (episode == null) {
                return false;
            }
            streamContent = content;
            currentEpisode = episode;
            // findQuality returns null only for an episode with no variants, so false here means
            // the episode found by id had none; otherwise the nearest quality to the saved one is
            // kept.
            StreamVariant variant = findQuality(episode, quality);
            selectedQuality = variant != null ? variant.quality : quality;
            return variant != null;
        } catch (Exception e) {
            Log.e("NATIVE_PLAY", "Session read failed: " + sessionPath, e);
            return false;
        }
    }

    /** The title of a freshly fetched copy of content, or null when none has been cached. */
    public static StreamContent cachedContent(String apiUrl) {
        return apiUrl == null ? null : CACHED_CONTENT.get(apiUrl);
    }

    /**
     * Content without an apiUrl is not cached.
     */
    public static void cacheContent(StreamContent content) {
        if (content != null && content.apiUrl != null) {
            CACHED_CONTENT.put(content.apiUrl, content);
        }
    }

    /**
     * Every load goes through SeekPrerollDataSource; DefaultDataSource also serves file and
     * content URIs, so offline paths use the same chain.
     */
    void buildPlayer() {
        // Cross-protocol redirects allow http to https hops; connect gives up after 15 s and each
        // read after 30 s.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);
        DefaultDataSource.Factory upstreamFactory = new DefaultDataSource.Factory(this, httpFactory);
        // The factory creates a fresh SeekPrerollDataSource for each data source the player asks
        // for, each one wrapping the shared upstream factory.
        DataSource.Factory dataSourceFactory = () -> new SeekPrerollDataSource(this, upstreamFactory);
        exoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        // The true flag lets the player manage audio focus, pausing and resuming as other apps
        // take focus.
        exoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Pauses when audio output becomes noisy, e.g. headphones unplugged.
        exoPlayer.setHandleAudioBecomingNoisy(true);
        playerListener = new PlayerEventListener(this);
        exoPlayer.addListener(playerListener);
        playerView.setPlayer(exoPlayer);
    }

    /** Loads url into the player at positionMs; HLS unless the path names a progressive file. */
    public void preparePlayback(String url, long positionMs, boolean playWhenReady) {
        // Sets the new item, speed, position and play state, and resets the start flags; with no
        // player or no URL it does nothing.
        if (exoPlayer == null || url == null) {
            return;
        }
        currentUrl = url;
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
        String path = Uri.parse(url).getPath();
        String lower = path != null ? path.toLowerCase(Locale.ROOT) : "";
        if (!lower.endsWith(".mp4") && !lower.endsWith(".mkv") && !lower.endsWith(".webm")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // Cleared so the start of this item is tracked from scratch rather than inherited from the
        // previous one.
        firstFrameRendered = false;
        playbackStarted = false;
        exoPlayer.setMediaItem(item.build(), Math.max(0L, positionMs));
        // The chosen speed carries over to the new item.
        exoPlayer.setPlaybackSpeed(playbackSpeed);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(playWhenReady);
        lastPositionMs = Math.max(0L, positionMs);
        updatePlayPauseButton();
        updateProgressViews();
    }

    // ---- Views ----

    void buildViews() {
        // Views stack in add order: video, subtitles, spinner, gesture labels, overlay, and the
        // lock button last so it sits above the overlay.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        // The built-in controller is off; all controls are the views built below.
        playerView.setUseController(false);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The player's own subtitle view is hidden; cues go to externalSubtitleView instead.
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setVisibility(View.GONE);
        }
        // Touches on the video go to TouchHandler.
        playerView.setOnTouchListener(new TouchHandler(1, this));
        root.addView(playerView, match());

        externalSubtitleView = new SubtitleView(this);
        root.addView(externalSubtitleView, match());

        buffering = new ProgressBar(this);
        buffering.setIndeterminate(true);
        buffering.setVisibility(View.GONE);
        root.addView(buffering, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        txtVolumeGesture = label(18);
        txtVolumeGesture.setVisibility(View.GONE);
        root.addView(txtVolumeGesture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        ((FrameLayout.LayoutParams) txtVolumeGesture.getLayoutParams()).topMargin = dp(48);
        // Sits in the same spot as the volume label; setVolume hides this one when it shows
        // volume.
        txtBrightnessGesture = label(18);
        txtBrightnessGesture.setVisibility(View.GONE);
        root.addView(txtBrightnessGesture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        ((FrameLayout.LayoutParams) txtBrightnessGesture.getLayoutParams()).topMargin = dp(48);
        txtSpeedBoost = label(16);
        txtSpeedBoost.setText("2x \u25B6\u25B6");
        txtSpeedBoost.setVisibility(View.GONE);
        root.addView(txtSpeedBoost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        ((FrameLayout.LayoutParams) txtSpeedBoost.getLayoutParams()).topMargin = dp(16);

        // The overlay with every control except the lock button.
        FrameLayout overlay = new FrameLayout(this);
        // A semi-transparent black layer that darkens the video under the controls.
        overlay.setBackgroundColor(0x66000000);
        controllerOverlay = overlay;

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Each button's number selects its action in PlayerControlsClickListener.
        TextView btnBack = button("\u2190", 9);
        btnBack.setContentDescription("Back");
        top.addView(btnBack);
        txtTitle = label(16);
        txtTitle.setSingleLine(true);
        txtTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        top.addView(txtTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        btnQuality = button("Quality", 5);
        top.addView(btnQuality);
        btnEpisodes = button("Episodes", 6);
        top.addView(btnEpisodes);
        btnAudio = button("Audio", 7);
        // Hidden until updateTrackButtons finds tracks worth choosing.
        btnAudio.setVisibility(View.GONE);
        top.addView(btnAudio);
        btnSpeed = button("Speed", 11);
        top.addView(btnSpeed);
        // The text shows the current resize mode.
        btnResize = button(selectedResizeLabel, 0);
        top.addView(btnResize);
        TextView btnRotate = button("\u21BB", 10);
        btnRotate.setContentDescription("Rotate");
        top.addView(btnRotate);
        TextView btnClose = button("\u2715", 1);
        btnClose.setContentDescription("Close");
        top.addView(btnClose);
        overlay.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setGravity(Gravity.CENTER);
        TextView btnRewind = button("-10", 3);
        btnRewind.setContentDescription("Rewind 10 seconds");
        center.addView(btnRewind);
        btnPlayPause = new ImageView(this);
        btnPlayPause.setImageResource(androidx.media3.ui.R.drawable.exo_icon_play);
        btnPlayPause.setContentDescription("Play");
        btnPlayPause.setOnClickListener(new PlayerControlsClickListener(this, 2));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        playParams.leftMargin = dp(32);
        playParams.rightMargin = dp(32);
        center.addView(btnPlayPause, playParams);
        TextView btnForward = button("+10", 4);
        btnForward.setContentDescription("Forward 10 seconds");
        center.addView(btnForward);
        overlay.addView(center, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(16), dp(8), dp(16), dp(16));
        txtCurrentTime = label(14);
        txtCurrentTime.setText(formatTime(0L));
        bottom.addView(txtCurrentTime);
        seekBar = new SeekBar(this);
        // Progress is in per-mille of the duration; see updateProgressViews.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new PlayerSeekListener(this));
        bottom.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        txtDuration = label(14);
        // Shown until updateProgressViews knows the duration.
        txtDuration.setText("--:--");
        bottom.addView(txtDuration);
        overlay.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        root.addView(overlay, match());

        // Kept outside the overlay so hideControls fades it separately and flashLockIcon can show
        // it while locked.
        btnPlayerLock = new ImageView(this);
        btnPlayerLock.setImageResource(R.drawable.ic_player_unlock);
        btnPlayerLock.setContentDescription("Player unlocked");
        btnPlayerLock.setPadding(dp(10), dp(10), dp(10), dp(10));
        btnPlayerLock.setOnClickListener(new PlayerControlsClickListener(this, 8));
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL);
        lockParams.leftMargin = dp(16);
        root.addView(btnPlayerLock, lockParams);

        setContentView(root);
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The dark shadow keeps white text readable over bright video.
     */
    private TextView label(int sizeSp) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        return view;
    }

    /**
     * Each button is a padded label whose click goes to PlayerControlsClickListener with actionId.
     */
    private TextView button(String text, int actionId) {
        TextView view = label(15);
        view.setText(text);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setClickable(true);
        view.setOnClickListener(new PlayerControlsClickListener(this, actionId));
        return view;
    }

    /**
     * Offline shows currentTitle; online builds the title from the content and stores it in
     * currentTitle, which startDownload names the file after.
     */
    void updateTitle() {
        if (txtTitle == null) {
            return;
        }
        StreamContent content = streamContent;
        if (content == null) {
            txtTitle.setText(currentTitle != null ? currentTitle : "");
            return;
        }
        String title = content.title != null ? content.title : "";
        StreamEpisode episode = currentEpisode;
        // For a series this gives e.g. "Show  S2E5  Pilot", with the episode name left out when it
        // is empty.
        if (content.kind == ContentKind.SERIES && episode != null) {
            title = title + "  S" + episode.seasonNumber + "E" + episode.episodeNumber + (episode.name != null && !episode.name.isEmpty() ? "  " + episode.name : "");
        }
        currentTitle = title;
        txtTitle.setText(title);
    }

    /**
     * Episodes appears only for series content and Quality only for online playback; the Quality
     * text is the selected label.
     */
    void updateEpisodeButton() {
        if (btnEpisodes != null) {
            StreamContent content = streamContent;
            btnEpisodes.setVisibility(content != null && content.kind == ContentKind.SERIES ? View.VISIBLE : View.GONE);
        }
        if (btnQuality != null) {
            btnQuality.setVisibility("online".equals(sourceType) ? View.VISIBLE : View.GONE);
            btnQuality.setText(selectedQuality != null ? selectedQuality : "Quality");
        }
    }

    // ---- Playback ----

    public void seekTo(long positionMs) {
        // With no player this does nothing; otherwise it clamps the target to 0 or more.
        ExoPlayer player = exoPlayer;
        if (player == null) {
            return;
        }
        long target = Math.max(0L, positionMs);
        // Armed before the seek, so the segment requests the seek triggers fall inside the window.
        armSeekPreroll();
        player.seekTo(target);
        // Set at once, so finish and the views see the target before the player reports the new
        // position.
        lastPositionMs = target;
        updateProgressViews();
    }

    /** Opens the preroll window of SeekPrerollDataSource for the segments an online seek asks for. */
    void armSeekPreroll() {
        // Offline playback never arms the window.
        if (!"online".equals(sourceType)) {
            return;
        }
        // Both flags and the deadline are reset together under the lock, so no reader sees a new
        // deadline with old flags.
        synchronized (seekPrerollLock) {
            videoPrerollUsed = false;
            audioPrerollUsed = false;
            // The window runs for 4 s on the monotonic clock, so wall-clock changes do not shift
            // it.
            seekPrerollDeadline = SystemClock.elapsedRealtime() + 4000L;
        }
    }

    /**
     * Starts the selected quality of the current episode at positionMs. Online starts are watched:
     * QualityTimeoutTask and LaunchWatchdog report a quality that does not start.
     */
    public void seekAndPlay(long positionMs, boolean playWhenReady) {
        if (exoPlayer == null) {
            return;
        }
        long position = Math.max(0L, positionMs);
        StreamEpisode episode = currentEpisode;
        // Offline has no episode, and an episode without variants yields null; both just seek the
        // current item.
        StreamVariant variant = episode != null ? findQuality(episode, selectedQuality) : null;
        if (variant == null) {
            exoPlayer.seekTo(position);
            exoPlayer.setPlayWhenReady(playWhenReady);
            return;
        }
        // Stores the label actually found, e.g. a wanted "720P" becomes "720p", or 1080p becomes
        // the nearest height available.
        selectedQuality = variant.quality;
        updateTitle();
        updateEpisodeButton();
        seekPositionMs = position;
        // Fresh tokens tie the timeout checks posted below to this start.
        long token = ++seekToken;
        long loadToken = qualityLoadCounter.incrementAndGet();
        qualityLoadToken = loadToken;
        // Drops any earlier LaunchWatchdog, so at most one is pending, the one for this start.
        loadingTimeoutHandler.removeCallbacksAndMessages(null);
        // A start from 0 does not arm the preroll window.
        if (position > 0) {
            armSeekPreroll();
        }
        preparePlayback(variant.url, position, playWhenReady);
        if ("online".equals(sourceType)) {
            // Online starts are checked by QualityTimeoutTask after 15 s and by LaunchWatchdog
            // after 25 s.
            handler.postDelayed(new QualityTimeoutTask(this, token, position), 15000L);
            loadingTimeoutHandler.postDelayed(new LaunchWatchdog(this, loadToken, 0), 25000L);
        }
    }

    /**
     * Stops without releasing: the watchdog and progress loop end, the position is kept and the
     * spinner is hidden.
     */
    public void stopPlayback() {
        loadingTimeoutHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(progressUpdateTask);
        ExoPlayer player = exoPlayer;
        if (player != null) {
            // Read before stop so lastPositionMs keeps the real position.
            lastPositionMs = Math.max(0L, player.getCurrentPosition());
            player.setPlayWhenReady(false);
            player.stop();
        }
        if (buffering != null) {
            buffering.setVisibility(View.GONE);
        }
        updatePlayPauseButton();
    }

    /**
     * Marks this item as started and starts the progress loop.
     */
    public void onPlaybackStarted() {
        playbackStarted = true;
        startProgressUpdates();
    }

    /** At the end of a series episode, the next one in list order plays from 0 at the same quality. */
    public void playNextEpisode() {
        StreamContent content = streamContent;
        StreamEpisode episode = currentEpisode;
        if (content == null || episode == null) {
            return;
        }
        // At the last episode, nextEpisode gives null and nothing happens.
        StreamEpisode next = content.nextEpisode(episode.id);
        if (next == null) {
            return;
        }
        // The cached options belong to the old episode, so they are cleared before switching.
        clearQualityOptions();
        currentEpisode = next;
        // The nearest quality to the current one is kept; selectedQuality is null only when the
        // next episode has no variants, in which case seekAndPlay only seeks.
        StreamVariant variant = findQuality(next, selectedQuality);
        selectedQuality = variant != null ? variant.quality : null;
        seekPositionMs = 0L;
        seekAndPlay(0L, true);
    }

    /**
     * Removes the cached copy so cachedContent returns null for this API URL.
     */
    public static void clearCachedLinks(String apiUrl) {
        if (apiUrl != null) {
            CACHED_CONTENT.remove(apiUrl);
        }
    }

    /** Called by RefreshStreamTask with a fresh copy of the title; resumes where playback was. */
    public void onLinksRefreshed(StreamContent content, StreamEpisode episode, String quality, long positionMs, boolean playWhenReady) {
        // Ignored while finishing or after release, so a late refresh does not restart a closed
        // player.
        if (isFinishing() || exoPlayer == null) {
            return;
        }
        streamContent = content;
        // The same episode id is looked up in the fresh content; if it is gone, the old episode
        // object is kept.
        StreamEpisode fresh = content.findById(episode != null ? episode.id : null);
        currentEpisode = fresh != null ? fresh : episode;
        clearQualityOptions();
        StreamVariant variant = currentEpisode != null ? findQuality(currentEpisode, quality) : null;
        // With no variant to match, the requested label is kept as given.
        selectedQuality = variant != null ? variant.quality : quality;
        seekPositionMs = positionMs;
        seekAndPlay(positionMs, playWhenReady);
    }

    /** Saves the position for the site's watch history: prefs native_watch_sync, key pending. */
    public void syncPlaybackState() {
        ExoPlayer player = exoPlayer;
        StreamContent content = streamContent;
        // Only online playback with known content is synced.
        if (!"online".equals(sourceType) || player == null || content == null) {
            return;
        }
        long duration = player.getDuration();
        // An unknown or zero duration means the stream is not ready yet, and nothing is saved.
        if (duration <= 0 || duration == C.TIME_UNSET) {
            return;
        }
        long position = Math.max(0L, player.getCurrentPosition());
        StreamEpisode episode = currentEpisode;
        boolean series = content.kind == ContentKind.SERIES;
        // For example "watch_progress:42" for a movie, or "watch_progress:42:e7" for an episode of
        // a series.
        String progressKey = "watch_progress:" + content.id + (series && episode != null ? ":" + episode.id : "");
        try {
            JSONObject history = new JSONObject();
            history.put("id", content.id);
            history.put("type", series ? "series" : "movie");
            history.put("title", content.title);
            if (series && episode != null) {
                history.put("episodeId", episode.id);
                history.put("season", episode.seasonNumber);
                history.put("episode", episode.episodeNumber);
            }
            // Position and duration go in as seconds, e.g. 90500 ms becomes 90.5.
            PlaybackProgress progress = new PlaybackProgress(progressKey, history, position / 1000.0, duration / 1000.0, System.currentTimeMillis());
            SharedPreferences prefs = getSharedPreferences("native_watch_sync", MODE_PRIVATE);
            JSONArray previous;
            // An unreadable pending list is replaced by an empty one rather than stopping the
            // save.
            try {
                previous = new JSONArray(prefs.getString("pending", "[]"));
            } catch (Exception e) {
                previous = new JSONArray();
            }
            JSONArray entries = new JSONArray();
            // Earlier entries with this progressKey are dropped, so the list keeps one entry per
            // key, and the newest is put last.
            for (int i = 0; i < previous.length(); i++) {
                JSONObject entry = previous.optJSONObject(i);
                if (entry != null && !progressKey.equals(entry.optString("progressKey"))) {
                    entries.put(entry);
                }
            }
            entries.put(progress.toJson());
            // apply writes in the background, so this does not block onStop or finish.
            prefs.edit().putString("pending", entries.toString()).apply();
        } catch (Exception e) {
            Log.w("NATIVE_PLAY", "Watch progress not saved", e);
        }
    }

    // ---- Progress ----

    public void updatePlayPauseButton() {
        if (btnPlayPause == null) {
            return;
        }
        ExoPlayer player = exoPlayer;
        // The ended state counts as not playing even when play-when-ready is set, so the play icon
        // shows at the end.
        boolean playing = player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        btnPlayPause.setImageResource(playing ? androidx.media3.ui.R.drawable.exo_icon_pause : androidx.media3.ui.R.drawable.exo_icon_play);
        btnPlayPause.setContentDescription(playing ? "Pause" : "Play");
    }

    public void updateProgressViews() {
        ExoPlayer player = exoPlayer;
        if (player == null || txtCurrentTime == null) {
            return;
        }
        long position = Math.max(0L, player.getCurrentPosition());
        long duration = player.getDuration();
        // A non-positive or unset duration means it is unknown: the bar shows 0 and the duration
        // shows "--:--".
        boolean known = duration > 0 && duration != C.TIME_UNSET;
        lastPositionMs = position;
        if (!isSeeking) {
            txtCurrentTime.setText(formatTime(position));
            if (seekBar != null) {
                // For example, position 30000 of 120000 ms gives 250; the min keeps a position
                // past the duration at 1000.
                seekBar.setProgress(known ? (int) Math.min(1000L, position * 1000L / duration) : 0);
                seekBar.setSecondaryProgress(known ? (int) Math.min(1000L, Math.max(0L, player.getBufferedPosition()) * 1000L / duration) : 0);
            }
        }
        if (txtDuration != null) {
            txtDuration.setText(known ? formatTime(duration) : "--:--");
        }
    }

    public void startProgressUpdates() {
        // Removing first keeps only one loop pending, however often this is called.
        handler.removeCallbacks(progressUpdateTask);
        handler.post(progressUpdateTask);
    }

    /**
     * Example: 3725000 ms gives "1:02:05", 125000 ms gives "2:05", and a negative value gives
     * "0:00".
     */
    public static String formatTime(long ms) {
        long totalSeconds = Math.max(0L, ms) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // ---- Controls ----

    public void scheduleHideControls() {
        // Any pending hide is always cancelled; a new one is posted only while the player is
        // playing with no dialog, drag or lock.
        handler.removeCallbacks(hideControlsTask);
        ExoPlayer player = exoPlayer;
        if (player != null && player.isPlaying() && !dialogVisible && !isSeeking && !playerLocked) {
            handler.postDelayed(hideControlsTask, 3500L);
        }
    }

    public void showControls(boolean scheduleHide) {
        // While locked the overlay stays hidden and only the lock icon flashes.
        if (playerLocked) {
            flashLockIcon();
            return;
        }
        controlsVisible = true;
        handler.removeCallbacks(lockHideTask);
        if (controllerOverlay != null) {
            // Stops a fade still running from hideControls and resets alpha to full.
            controllerOverlay.animate().cancel();
            controllerOverlay.setVisibility(View.VISIBLE);
            controllerOverlay.setAlpha(1.0f);
        }
        if (btnPlayerLock != null) {
            btnPlayerLock.animate().cancel();
            btnPlayerLock.setVisibility(View.VISIBLE);
            btnPlayerLock.setAlpha(1.0f);
        }
        updatePlayPauseButton();
        updateProgressViews();
        // The progress loop starts only while the player is playing.
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            startProgressUpdates();
        }
        if (scheduleHide) {
            scheduleHideControls();
        }
    }

    public void hideControls(boolean animate) {
        // The flag and the hide timer are cleared even when the views are not built yet.
        controlsVisible = false;
        handler.removeCallbacks(hideControlsTask);
        if (controllerOverlay == null || btnPlayerLock == null) {
            return;
        }
        if (animate) {
            // Both views fade over 200 ms, and their ViewFadeTask end actions run when the fades
            // finish.
            controllerOverlay.animate().alpha(0.0f).setDuration(200L).withEndAction(new ViewFadeTask(this, 5)).start();
            btnPlayerLock.animate().alpha(0.0f).setDuration(200L).withEndAction(new ViewFadeTask(this, 7)).start();
        } else {
            // Without animation, any running fade is cancelled and the same end tasks run at once.
            controllerOverlay.animate().cancel();
            btnPlayerLock.animate().cancel();
            new ViewFadeTask(this, 5).run();
            new ViewFadeTask(this, 7).run();
        }
        hideSystemBars();
    }

    public void toggleControls(boolean animate) {
        if (controlsVisible) {
            hideControls(animate);
        } else {
            showControls(true);
        }
    }

    /**
     * Draws edge to edge; the bars come back only briefly on a swipe, which is why the screen
     * calls this again on resume, rotation and dialog dismissal.
     */
    public void hideSystemBars() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Restarts the 2.5 s countdown each time.
     */
    public void scheduleLockButtonHide() {
        handler.removeCallbacks(lockHideTask);
        handler.postDelayed(lockHideTask, 2500L);
    }

    /**
     * Shows the lock button at full opacity for 2.5 s, even while the rest of the controls are
     * hidden.
     */
    public void flashLockIcon() {
        if (btnPlayerLock == null) {
            return;
        }
        btnPlayerLock.animate().cancel();
        btnPlayerLock.setVisibility(View.VISIBLE);
        btnPlayerLock.setAlpha(1.0f);
        scheduleLockButtonHide();
    }

    /**
     * The sensor variants let the device flip within the new orientation, e.g. either landscape
     * side.
     */
    public void toggleOrientation() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        hideSystemBars();
    }

    // ---- Sheets and dialogs ----

    /** A bottom sheet whose options go into the LinearLayout with id SHEET_LIST_ID. */
    public Dialog createSheetDialog() {
        // A full-width dialog pinned to the bottom, with a scrolling list; its dismissal goes
        // through DismissHandler.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xF0202020);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setId(SHEET_LIST_ID);
        list.setPadding(0, dp(8), 0, dp(8));
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnDismissListener(new DismissHandler(this, 0));
        return dialog;
    }

    /**
     * The selected row is highlighted in light blue, bold, with a check icon; subtitle is
     * optional.
     */
    public void addOption(LinearLayout container, String label, String subtitle, boolean selected, Function0<?> onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(20), dp(12), dp(20), dp(12));
        row.setClickable(true);
        row.setSelected(selected);
        TextView title = new TextView(this);
        title.setText(label);
        title.setTextColor(selected ? 0xFF4FC3F7 : Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (selected) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_selection_check, 0);
            title.setCompoundDrawablePadding(dp(8));
        }
        row.addView(title);
        if (subtitle != null) {
            TextView sub = new TextView(this);
            sub.setText(subtitle);
            sub.setTextColor(0xFFAAAAAA);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            row.addView(sub);
        }
        row.setContentDescription(label);
        // The same listener goes on the row and the title, so a tap on either runs onClick.
        View.OnClickListener listener = view -> onClick.invoke();
        row.setOnClickListener(listener);
        title.setOnClickListener(listener);
        container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void addSectionHeader(LinearLayout container, String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(0xFF9E9E9E);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(dp(20), dp(12), dp(20), dp(4));
        container.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * While the sheet is open, hold-for-2x is blocked and the controls do not auto-hide.
     */
    public void showSheetDialog(Dialog dialog) {
        dialogVisible = true;
        speedBoostBlocked = true;
        handler.removeCallbacks(hideControlsTask);
        dialog.show();
    }

    /**
     * Reverses showSheetDialog, hides the bars again and posts a ViewFadeTask.
     */
    public void onDialogDismissed() {
        dialogVisible = false;
        speedBoostBlocked = false;
        hideSystemBars();
        handler.post(new ViewFadeTask(this, 9));
    }

    /** The variants of the current episode, one per quality label, in the episode's order. */
    public List<StreamVariant> qualityOptions() {
        // Built once per episode and kept until cleared; duplicates are matched ignoring case, so
        // of "720p" and "720P" only the first stays.
        if (qualityOptions.isEmpty() && currentEpisode != null) {
            for (Object item : currentEpisode.variants) {
                StreamVariant variant = (StreamVariant) item;
                boolean seen = false;
                for (StreamVariant other : qualityOptions) {
                    if (other.quality.equalsIgnoreCase(variant.quality)) {
                        seen = true;
                        break;
                    }
                }
                if (!seen) {
                    qualityOptions.add(variant);
                }
            }
        }
        return qualityOptions;
    }

    public void clearQualityOptions() {
        qualityOptions.clear();
    }

    public void showQualityDialog() {
        List<StreamVariant> options = qualityOptions();
        // Offline has no episode, so the list is empty and only a toast shows.
        if (options.isEmpty()) {
            Toast.makeText(this, "No other quality available", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog dialog = createSheetDialog();
        LinearLayout list = (LinearLayout) dialog.findViewById(SHEET_LIST_ID);
        addSectionHeader(list, "Quality");
        for (StreamVariant variant : options) {
            // The current quality is ticked ignoring case; a tap runs DeferredAction with the
            // variant and this dialog.
            addOption(list, variant.quality, null, variant.quality.equalsIgnoreCase(selectedQuality), new DeferredAction(this, variant, dialog, 2));
        }
        showSheetDialog(dialog);
    }

    public void showAudioTrackDialog() {
        ExoPlayer player = exoPlayer;
        if (player == null) {
            return;
        }
        // Text and audio rows are built from the player's current tracks at the moment the sheet
        // opens.
        Tracks tracks = player.getCurrentTracks();
        ArrayList<TrackChoice> audio = collectTracks(tracks, C.TRACK_TYPE_AUDIO);
        ArrayList<TrackChoice> text = collectTracks(tracks, C.TRACK_TYPE_TEXT);
        Dialog dialog = createSheetDialog();
        LinearLayout list = (LinearLayout) dialog.findViewById(SHEET_LIST_ID);
        if (!audio.isEmpty()) {
            addSectionHeader(list, "Audio");
            for (TrackChoice choice : audio) {
                // A saved identity decides the tick; without one, the player's current selection
                // does.
                boolean selected = selectedAudioTrackId != null ? selectedAudioTrackId.equals(choice.identity) : choice.selected;
                addOption(list, choice.label, null, selected, new DialogAction(this, choice, dialog, 0));
            }
        }
        // The Subtitles section and its Off row are always shown, even when the stream has no text
        // tracks.
        addSectionHeader(list, "Subtitles");
        boolean anyTextSelected = false;
        for (TrackChoice choice : text) {
            anyTextSelected |= choice.selected;
        }
        // Off is ticked when subtitles were turned off or no text track is selected.
        addOption(list, "Off", null, subtitlesDisabled || !anyTextSelected, new DeferredAction(this, player, dialog, 1));
        for (TrackChoice choice : text) {
            addOption(list, choice.label, null, !subtitlesDisabled && choice.selected, new DialogAction(this, choice, dialog, 1));
        }
        showSheetDialog(dialog);
    }

    /** Shows a quality error once at a time; "Choose quality" opens the quality sheet. */
    public void showQualityError(String message) {
        // Does nothing while finishing or while another quality error is open.
        if (isFinishing() || qualityDialogShown) {
            return;
        }
        qualityDialogShown = true;
        dialogVisible = true;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Choose quality", new DismissDialogListener(this, 1))
                .setNegativeButton("Close", new DismissDialogListener(this, 0))
                .create();
        // Dismissal goes through DismissHandler, whichever button closed it.
        dialog.setOnDismissListener(new DismissHandler(this, 1));
        dialog.show();
    }

    public void handleDialogConfirm() {
        showQualityDialog();
    }

    // ---- Tracks ----

    public static StreamVariant findQuality(StreamEpisode episode, String quality) {
        // Returns null only for a missing episode or one without variants; otherwise some variant
        // is always returned.
        if (episode == null || episode.variants.isEmpty()) {
            return null;
        }
        List variants = episode.variants;
        if (quality != null) {
            for (Object item : variants) {
                // An exact label match, ignoring case, wins first.
                if (((StreamVariant) item).quality.equalsIgnoreCase(quality)) {
                    return (StreamVariant) item;
                }
            }
            // The closest height wins, e.g. 720p for a wanted 1080p when only 480p and 720p exist.
            int wanted = qualityHeight(quality);
            // A label without digits, e.g. "Auto", skips the height search and falls through to
            // the first variant.
            if (wanted > 0) {
                StreamVariant best = null;
                int bestDistance = Integer.MAX_VALUE;
                for (Object item : variants) {
                    int height = qualityHeight(((StreamVariant) item).quality);
                    // The strict comparison keeps the earlier variant on a tie: wanting 600 from
                    // 480 and 720 gives 480.
                    if (height > 0 && Math.abs(height - wanted) < bestDistance) {
                        best = (StreamVariant) item;
                        bestDistance = Math.abs(height - wanted);
                    }
                }
                if (best != null) {
                    return best;
                }
            }
        }
        return (StreamVariant) variants.get(0);
    }

    /**
     * Returns the first run of digits, e.g. "1080p60" gives 1080 and "HD 720" gives 720; no digits
     * or a run too long for an int gives 0.
     */
    static int qualityHeight(String quality) {
        if (quality == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : quality.toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (digits.length() > 0) {
                break;
            }
        }
        try {
            return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The tracks of one type (1 audio, 3 text) with their labels and stable identities. */
    public static ArrayList<TrackChoice> collectTracks(Tracks tracks, int trackType) {
        ArrayList<TrackChoice> result = new ArrayList<>();
        if (tracks == null) {
            return result;
        }
        // Only groups of the asked type are read, and every track in them becomes a row, supported
        // or not.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                String label = format.label;
                if (label == null || label.isEmpty()) {
                    // Without a label, the language's English name is used, e.g. "fr" gives
                    // "French".
                    label = format.language != null ? new Locale(format.language).getDisplayLanguage(Locale.ENGLISH) : null;
                }
                if (label == null || label.isEmpty()) {
                    // The number counts all rows collected so far across groups, e.g. the third
                    // unnamed audio track becomes "Track 3".
                    label = (trackType == C.TRACK_TYPE_TEXT ? "Subtitles " : "Track ") + (result.size() + 1);
                }
                // Without a format id, the identity is built from language, label and the index in
                // its group; null parts appear as "null".
                String identity = format.id != null ? format.id : (format.language + ":" + format.label + ":" + i);
                result.add(new TrackChoice(group.getMediaTrackGroup(), i, label, identity, group.isTrackSelected(i)));
            }
        }
        return result;
    }

    /** Before the saved tracks are applied again: text stays enabled unless subtitles are off. */
    public void prepareTrackSelection() {
        ExoPlayer player = exoPlayer;
        // Acts only when a subtitle track was chosen and subtitles are not off; it re-enables text
        // only if it is disabled.
        if (player == null || subtitlesDisabled || selectedSubtitleTrackId == null) {
            return;
        }
        TrackSelectionParameters parameters = player.getTrackSelectionParameters();
        if (parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
            player.setTrackSelectionParameters(parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
        }
    }

    public void applyTrackChoice(int trackType, TrackChoice choice) {
        ExoPlayer player = exoPlayer;
        if (player == null || choice == null || choice.group == null) {
            return;
        }
        // Clearing the disabled flag undoes an earlier Off, and the override replaces any earlier
        // override for this track type.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        builder.setTrackTypeDisabled(trackType, false);
        builder.setOverrideForType(new TrackSelectionOverride(choice.group, choice.index));
        player.setTrackSelectionParameters(builder.build());
        updateTrackButtons();
    }

    public void updateTrackButtons() {
        if (btnAudio == null) {
            return;
        }
        ExoPlayer player = exoPlayer;
        if (player == null) {
            btnAudio.setVisibility(View.GONE);
            return;
        }
        Tracks tracks = player.getCurrentTracks();
        // Audio shows only when there is a real choice: more than one audio track or any text
        // track; one audio track and no subtitles hides it.
        boolean useful = collectTracks(tracks, C.TRACK_TYPE_AUDIO).size() > 1 || !collectTracks(tracks, C.TRACK_TYPE_TEXT).isEmpty();
        btnAudio.setVisibility(useful ? View.VISIBLE : View.GONE);
    }

    public void refreshSubtitleState() {
        // Clears cues left on the external view so old subtitles do not stay on screen.
        if (externalSubtitleView != null) {
            externalSubtitleView.setCues(Collections.emptyList());
        }
        updateTrackButtons();
    }

    // ---- Volume and gestures ----

    /** Level 0..200: up to 100 drives the stream volume, above it the LoudnessEnhancer boosts. */
    public void setVolume(int level, boolean showLabel) {
        int clamped = RangesKt.coerceIn(level, 0, 200);
        volumeLevel = clamped;
        AudioManager manager = audioManager;
        if (manager != null) {
            int max = Math.max(1, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            // With a max of 15, level 50 gives round(7.5) = 8, and any level from 100 up gives 15.
            int target = clamped >= 100 ? max : Math.round(clamped * max / 100f);
            // The system volume is written only when it differs from the target.
            if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) != target) {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
            }
        }
        LoudnessEnhancer enhancer = loudnessEnhancer;
        if (enhancer != null) {
            try {
                // 200% adds 15 dB (1500 mB).
                int gain = clamped > 100 ? (clamped - 100) * 15 : 0;
                enhancer.setTargetGain(gain);
                // At gain 0 the effect is switched off rather than left running flat.
                enhancer.setEnabled(gain > 0);
            } catch (Throwable t) {
                Log.w("NATIVE_PLAY", "Volume boost failed", t);
            }
        }
        if (showLabel && txtVolumeGesture != null) {
            // The pending fade is removed so it cannot hide the freshly updated label.
            handler.removeCallbacks(volumeLabelTask);
            txtVolumeGesture.animate().cancel();
            txtVolumeGesture.setText("Volume  " + clamped + "%");
            txtVolumeGesture.setAlpha(1.0f);
            txtVolumeGesture.setVisibility(View.VISIBLE);
            if (txtBrightnessGesture != null) {
                txtBrightnessGesture.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For example, 16 at a density of 2.75 gives 44 px.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** false ends the hold-for-2x boost and restores the chosen speed; true starts it at once. */
    public void setSpeedBoost(boolean active) {
        // Any pending boost post is removed on both branches.
        handler.removeCallbacks(speedBoostRunnable);
        if (active) {
            speedBoostRunnable.run();
            return;
        }
        // Ending a boost that is not active does nothing, so the speed and play state are not
        // touched.
        if (!speedBoostActive) {
            return;
        }
        speedBoostActive = false;
        ExoPlayer player = exoPlayer;
        if (player != null) {
            player.setPlaybackSpeed(playbackSpeed);
            // Resumes with the chosen speed, and plays or stays paused as before the hold.
            player.setPlayWhenReady(wasPlayingBeforeBoost);
        }
        if (txtSpeedBoost != null) {
            // The label fades over 120 ms, and a ViewFadeTask runs when the fade ends.
            txtSpeedBoost.animate().alpha(0.0f).setDuration(120L).withEndAction(new ViewFadeTask(this, 3)).start();
        }
        updatePlayPauseButton();
    }

    /** After a swipe: the labels fade shortly after and no gesture is active. */
    public void resetGesture() {
        gestureType = GestureType.NONE;
        handler.removeCallbacks(volumeLabelTask);
        handler.removeCallbacks(brightnessLabelTask);
        // Only labels still on screen get a fade, posted 600 ms later.
        if (txtVolumeGesture != null && txtVolumeGesture.getVisibility() == View.VISIBLE) {
            handler.postDelayed(volumeLabelTask, 600L);
        }
        if (txtBrightnessGesture != null && txtBrightnessGesture.getVisibility() == View.VISIBLE) {
            handler.postDelayed(brightnessLabelTask, 600L);
        }
    }

    /** Queues the playing stream as a download, as the browser's download does. */
    public void startDownload() {
        String url = currentUrl;
        // A URL that is not http or https is a local file, so nothing is queued.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            Toast.makeText(this, "This video is already saved on the device", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared as soon as a download is started.
        isDownloadable = false;
        String title = currentTitle != null && !currentTitle.trim().isEmpty() ? currentTitle : "Video";
        // The download engine reads media playlists only: a master playlist is first resolved, off the
        // main thread, to its best variant and that variant's audio, as the browser's download does.
        new Thread(() -> {
            HlsSnapshot snapshot = null;
            // The playlist is fetched on a background thread; a failed request, missing body or
            // parse error leaves snapshot null.
            try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    snapshot = StreamRepository.parseSnapshot(url, response.body().string());
                }
            } catch (Exception e) {
                Log.w("NATIVE_PLAY", "Playlist for download not read: " + urlForLog(url), e);
            }
            HlsSnapshot resolved = snapshot;
            // Queueing happens back on the UI thread, with or without a snapshot.
            runOnUiThread(() -> queueDownload(url, title, resolved));
        }, "player-download").start();
    }

    void queueDownload(String url, String title, HlsSnapshot snapshot) {
        String videoUrl = url;
        HlsAudioTrack audio = null;
        // For a master playlist the best video variant and its default audio are used; otherwise
        // the URL is queued as it is.
        if (snapshot != null && snapshot.isMasterPlaylist) {
            HlsVideoTrack video = WA.bestVideo(snapshot);
            audio = WA.defaultAudio(snapshot, video);
            if (video != null) {
                videoUrl = video.resolvedUrl;
            }
        }
        // A new task with a random id, zero progress and status "Queued" is handed to
        // WA.queueTask.
        WA.queueTask(this, new DownloadTaskState(UUID.randomUUID().toString(), title, WA.audioLanguage(audio), 16,
                videoUrl, audio != null ? audio.resolvedUrl : null, null, null, 0, 0L, 0L, "Queued",
                true, false, false, false, false, null));
    }

    public static String urlForLog(String url) {
        if (url == null) {
            return "null";
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath() != null ? uri.getPath() : "";
        // Keeps the last two path segments, e.g. "/a/b/c/index.m3u8" gives
        // "cdn.host…/c/index.m3u8"; a path with a single segment is kept whole, and the query
        // never appears.
        int cut = path.lastIndexOf('/', Math.max(0, path.lastIndexOf('/') - 1));
        String shortPath = cut > 0 ? "\u2026" + path.substring(cut) : path;
        String host = uri.getHost() != null ? uri.getHost() : "";
        return host + shortPath;
    }

    // ---- Lifecycle ----

    @Override
    protected void onResume() {
        super.onResume();
        // Bars can return while the app is in the background, so they are hidden again on resume.
        hideSystemBars();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Progress is saved on every stop; the player is paused only when the activity goes to the
        // background rather than closing.
        syncPlaybackState();
        if (exoPlayer != null && !isFinishing()) {
            exoPlayer.setPlayWhenReady(false);
            updatePlayPauseButton();
        }
    }

    /** Closing (back, the close buttons) releases the player and returns the result WA waits for. */
    @Override
    public void finish() {
        // The guard makes repeated finish calls save, set the result and release only once, while
        // super.finish still runs each time.
        if (!closing) {
            closing = true;
            syncPlaybackState();
            if (exoPlayer != null) {
                lastPositionMs = Math.max(0L, exoPlayer.getCurrentPosition());
            }
            // The caller gets the last position and mode, e.g. to resume in the browser.
            Intent data = new Intent();
            data.putExtra("position_ms", lastPositionMs);
            data.putExtra("player_mode", sourceType);
            setResult(RESULT_OK, data);
            releasePlayer();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Runs releasePlayer again; after finish has released, exoPlayer and the enhancer are
        // already null, so only the handlers are cleared.
        releasePlayer();
        super.onDestroy();
    }

    void releasePlayer() {
        // All three handlers are cleared so no queued task runs against the released player.
        handler.removeCallbacksAndMessages(null);
        syncHandler.removeCallbacksAndMessages(null);
        loadingTimeoutHandler.removeCallbacksAndMessages(null);
        LoudnessEnhancer enhancer = loudnessEnhancer;
        // The field is nulled before release, so a later call finds nothing to release twice.
        loudnessEnhancer = null;
        audioSessionId = 0;
        if (enhancer != null) {
            try {
                enhancer.release();
            } catch (Throwable t) {
                Log.w("NATIVE_PLAY", "Volume booster release failed", t);
            }
        }
        ExoPlayer player = exoPlayer;
        // The field is nulled first, so the early returns on a null exoPlayer elsewhere stop any
        // later use.
        exoPlayer = null;
        if (player != null) {
            if (playerListener != null) {
                player.removeListener(playerListener);
            }
            player.release();
        }
        if (playerView != null) {
            playerView.setPlayer(null);
        }
    }
}
