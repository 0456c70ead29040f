/*
 * Robolectric tests that drive PA, the player activity, against a local SiteServer serving the
 * series API and HLS files. A test builds a launch intent in one of two ways: online() fetches the
 * API JSON and writes a session file with saveStreamSession, while the offline test goes through
 * DA for a download. create() then runs only onCreate, and play() carries the activity through
 * start and resume and idles until exoPlayer reports playing. ExoPlayer works on its own thread,
 * so until() and idle() interleave main-looper time with short real sleeps. The helpers share
 * site, ctl and pa, so create() must come before play(null), button(), tap() or playing().
 */
package com.lornelor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.*;
import android.widget.SeekBar;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.download.*;
import com.lornelor.in.DA;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.SiteServer;

/** The player PA: open a stream or a download, play, pause, seek, controls, close, progress sync. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * A fresh server for each test, started in startSite and stopped in stopSite; its requests
     * list of fetched paths lets tests prove what was or was not loaded.
     */
    private SiteServer site;
    /**
     * Replaced on every create(); play(null) and the view helpers act on the latest controller and
     * activity.
     */
    private ActivityController<PA> ctl;
    private PA pa;

    @Before
    public void startSite() throws Exception { site = SiteServer.start(SiteServer.DEFAULT_PORT); }

    @After
    public void stopSite() { site.stop(); }

    /** The intent WA's launch sends: a session file as saveStreamSession writes it for the site's API JSON. */
    private Intent online(String episodeId, String quality, long startMs) throws Exception {
        // The same URL is both fetched here and passed with its body to parseMediaInfo, so the
        // session is built from exactly what the site returned.
        String api = site.base() + "/api/series/public/7";
        try (InputStream in = new URL(api).openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the session file's path travels in the intent, beside the mode and the start
            // position in milliseconds.
            File session = DownloadUtilsKt.saveStreamSession(app(), MediaInfoParser.parseMediaInfo(api, body), episodeId, quality);
            return new Intent(app(), PA.class).putExtra("player_mode", "online")
                    .putExtra("streaming_session_path", session.getPath()).putExtra("online_start_position_ms", startMs);
        }
    }

    private static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs onCreate alone, so a test can check the state before playback starts, such as a visible
     * buffering view and a disabled play/pause button.
     */
    private PA create(Intent intent) {
        ctl = Robolectric.buildActivity(PA.class, intent);
        return pa = ctl.create().get();
    }

    /** Shows PA and idles until its player plays. */
    private ExoPlayer play(Intent intent) {
        if (intent != null) create(intent);
        // With a null intent this continues the activity that create() already built; postCreate
        // gets no saved state.
        ctl.start().postCreate(null).resume().visible();
        until(pa.exoPlayer::isPlaying);
        return pa.exoPlayer;
    }

    private void until(BooleanSupplier done) {
        // The deadline is 20 s of wall-clock time, and each round advances 50 ms of looper time.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); ) {
            // The message reads "released" when exoPlayer was nulled and otherwise shows the
            // player error, which separates a closed activity from a playback failure.
            assertTrue("timed out: " + (pa.exoPlayer == null ? "released" : pa.exoPlayer.getPlayerError()), System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Lets ms of device time pass while the playback thread works. */
    private static void idle(long ms) {
        // Works in 50 ms steps and rounds up, so idle(5200) runs 104 steps and idle(30) runs one
        // step of 50 ms.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The short real sleep gives the playback thread time to post its results to the main
            // looper between steps.
            try { Thread.sleep(3); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private View button(String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on text or content description; demanding exactly one match makes an ambiguous
        // label fail the test instead of clicking the wrong view.
        pa.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertEquals(description, 1, found.size());
        return found.get(0);
    }

    /**
     * The URI of the current media item shows which episode and quality playlist was loaded.
     */
    private String playing() { return pa.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString(); }

    /**
     * A down and an up at the same point (100, 100), 40 ms apart, which the player view receives
     * as a short tap.
     */
    private void tap() {
        long t = android.os.SystemClock.uptimeMillis();
        pa.playerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pa.playerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void onlineSessionStartsTheChosenEpisodeAndQualityAtTheStartPosition() throws Exception {
        create(online("7-e2", "720p", 6000));
        assertEquals(View.VISIBLE, pa.buffering.getVisibility());
        assertFalse(pa.btnPlayPause.isEnabled());
        assertEquals("Series 7  S1E2  Episode 2", pa.txtTitle.getText().toString());
        assertEquals("720p", pa.btnQuality.getText().toString());
        // Picking 720p for episode 2 loads the 7e2q720 master playlist.
        assertEquals(site.base() + "/hls/7e2q720/master.m3u8", playing());
        play(null);
        assertEquals(View.GONE, pa.buffering.getVisibility());
        assertTrue(pa.btnPlayPause.isEnabled());
        long position = pa.exoPlayer.getCurrentPosition();
        // Playback lands within the first second after the requested 6000 ms.
        assertTrue("at " + position, position >= 6000 && position < 7000);
        // The first segment file is never requested, which shows that loading began at the start
        // position rather than at zero.
        assertFalse("starts in segment 1", site.requests.contains("/hls/7e2q720/video_360_0.ts"));
    }

    @Test
    public void sessionFallsBackToThePlayableEpisodeAndNearestQualityAndBadStartsClose() throws Exception {
        // An unknown episode id and an unavailable 480p fall back to episode 1 and 720p.
        create(online("gone", "480p", 0));
        assertEquals("Series 7  S1E1  Episode 1", pa.txtTitle.getText().toString());
        assertEquals(site.base() + "/hls/7e1q720/master.m3u8", playing());
        // An unreadable session path makes the activity finish during create, with no player and a
        // toast.
        create(online("7-e1", "720p", 0).putExtra("streaming_session_path", "/nonexistent/session.json"));
        assertTrue(pa.isFinishing());
        assertNull(pa.exoPlayer);
        assertEquals("Could not open this stream", ShadowToast.getTextOfLatestToast());
        // Offline mode with no media to play also finishes at once.
        create(new Intent(app(), PA.class).putExtra("player_mode", "offline"));
        assertTrue(pa.isFinishing());
        assertEquals("Nothing to play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlinePlaysADownloadOfTheEngine() throws Exception {
        // Registers StatFs figures for the files directory (2^20 blocks, 2^19 free and available),
        // so StatFs queries there return numbers under Robolectric.
        ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        HlsDownloader engine = new HlsDownloader(app());
        String dir = site.base() + "/hls/avcdl/";
        // runBlocking drives the suspending downloadPlaylist to its end; the progress callback
        // ignores its values and returns Unit.
        DownloadResult done = (DownloadResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> engine.downloadPlaylist(
                "dl1", dir + "video_360.m3u8", dir + "audio_en.m3u8", null, null, 2, (a, b, d, e, k) -> Unit.INSTANCE, c));
        // Clearing the log here lets the later empty check prove that playback used only local
        // files.
        site.requests.clear();
        DA downloads = Robolectric.buildActivity(DA.class).setup().get();
        // The item is opened through DA, so the test plays exactly the intent DA starts, read back
        // with getNextStartedActivity.
        downloads.openDownloadedItem(new DownloadedItem("Movie dl1", 0L, 0L, Uri.fromFile(done.masterPlaylist), "dl1", null));
        ExoPlayer p = play(Shadows.shadowOf(downloads).getNextStartedActivity());
        assertEquals("Movie dl1", pa.txtTitle.getText().toString());
        assertEquals(View.GONE, pa.btnQuality.getVisibility());
        assertEquals(16000, p.getDuration());
        assertTrue(site.requests.toString(), site.requests.isEmpty());
        // More than 5 s passes before finishing, and afterwards no "pending" sync entry may exist
        // for the download.
        idle(5200);
        pa.finish();
        assertFalse(app().getSharedPreferences("native_watch_sync", 0).contains("pending"));
    }

    @Test
    public void playPauseSkipAndSeekBarMoveThePlayerAndTheProgressLoop() throws Exception {
        ExoPlayer p = play(online("7-e2", "720p", 2000));
        // While playing, the progress task is posted on the handler.
        assertTrue(pa.handler.hasCallbacks(pa.progressUpdateTask));
        pa.btnPlayPause.performClick();
        assertFalse(p.getPlayWhenReady());
        assertEquals("Play", pa.btnPlayPause.getContentDescription());
        assertFalse("the 500 ms loop stops on pause", pa.handler.hasCallbacks(pa.progressUpdateTask));
        idle(200);
        // The position is sampled after a settle time and must stay unchanged through 1 s of
        // pause.
        long at = p.getCurrentPosition();
        idle(1000);
        assertEquals(at, p.getCurrentPosition());
        button("Forward 10 seconds").performClick();
        assertEquals(at + 10000, p.getCurrentPosition());
        assertEquals(PA.formatTime(at + 10000), pa.txtCurrentTime.getText().toString());
        button("Forward 10 seconds").performClick();
        // From about 12000 ms, another 10000 ms would pass the 16000 ms duration, so the seek
        // stops at 16000 (within 1 ms).
        assertEquals("capped at the duration", 16000, p.getCurrentPosition(), 1);
        assertEquals("0:16", pa.txtDuration.getText().toString());
        button("Rewind 10 seconds").performClick();
        // 16000 - 10000 = 6000; the next rewind would go below zero and is clamped to 0.
        assertEquals(6000, p.getCurrentPosition(), 1);
        button("Rewind 10 seconds").performClick();
        assertEquals("clamped at 0", 0, p.getCurrentPosition());

        // No real drag is possible, so the listener is called by hand. The bar runs from 0 to 1000
        // over the duration: 500 × 16000 / 1000 = 8000 ms, shown as "0:08".
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(pa.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(pa.seekBar);
        pa.seekBar.setProgress(500);
        drag.onProgressChanged(pa.seekBar, 500, true);
        assertEquals("preview", "0:08", pa.txtCurrentTime.getText().toString());
        drag.onStopTrackingTouch(pa.seekBar);
        // The player reaches 8000 ms only once tracking stops; during the drag only the label
        // changed.
        assertEquals(8000, p.getCurrentPosition());

        pa.btnPlayPause.performClick();
        assertTrue(p.getPlayWhenReady());
        until(() -> p.getCurrentPosition() > 9000);
        // 600 ms is longer than one 500 ms loop period, so at least one update has run after
        // passing 9000 ms.
        idle(600);
        long now = p.getCurrentPosition();
        // A tolerance of 32 per mille is 32 × 16 = 512 ms of the 16 s clip, about one loop period.
        assertTrue("bar follows " + now, Math.abs(pa.seekBar.getProgress() - now * 1000 / 16000) <= 32);
        String shown = pa.txtCurrentTime.getText().toString();
        // The label may lag by one 500 ms tick.
        assertTrue("time " + shown, shown.equals(PA.formatTime(now)) || shown.equals(PA.formatTime(now - 500)));
    }

    @Test
    public void controlsHideWhilePlayingTapTogglesThemAndRotateTurnsTheScreen() throws Exception {
        play(online("7-e1", "720p", 0));
        WindowInsetsController bars = pa.getWindow().getInsetsController();
        // Neither the status bars nor the navigation bars are among the requested visible types.
        assertEquals(0, bars.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertEquals(View.VISIBLE, pa.controllerOverlay.getVisibility());
        until(() -> !pa.controlsVisible);
        // controlsVisible flips before the overlay reaches GONE, so 300 ms more passes before the
        // views are checked.
        idle(300);
        assertEquals(View.GONE, pa.controllerOverlay.getVisibility());
        assertEquals(View.GONE, pa.btnPlayerLock.getVisibility());
        tap();
        assertTrue(pa.controlsVisible);
        assertEquals(View.VISIBLE, pa.controllerOverlay.getVisibility());
        tap();
        idle(300);
        assertEquals(View.GONE, pa.controllerOverlay.getVisibility());

        tap();
        // Opening the speed sheet shows a dialog, and auto-hide must not run while it is up.
        button("Speed").performClick();
        idle(4000);
        assertEquals("no auto-hide under a sheet", View.VISIBLE, pa.controllerOverlay.getVisibility());
        // The controls are hidden by hand under the sheet; dismissing the sheet must bring them
        // back.
        pa.hideControls(false);
        ShadowDialog.getLatestDialog().dismiss();
        idle(100);
        assertEquals("shown again after the sheet", View.VISIBLE, pa.controllerOverlay.getVisibility());

        button("Rotate").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, pa.getRequestedOrientation());
    }

    @Test
    public void backAndBothCloseButtonsReleaseThePlayerAndReturnTheResult() throws Exception {
        // Three closers: the system back dispatcher and the buttons labelled "Close" and "Back";
        // each round plays a fresh activity that starts at 3000 ms.
        for (String closer : new String[] {"back", "Close", "Back"}) {
            ExoPlayer p = play(online("7-e1", "720p", 3000));
            if (closer.equals("back")) pa.getOnBackPressedDispatcher().onBackPressed();
            else button(closer).performClick();
            assertTrue(closer, pa.isFinishing());
            assertNull(pa.exoPlayer);
            // The released player instance has fallen back to STATE_IDLE.
            assertEquals(Player.STATE_IDLE, p.getPlaybackState());
            assertFalse(pa.handler.hasCallbacks(pa.progressUpdateTask));
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(pa).getResultCode());
            // The result carries position_ms, which is at least the 3000 ms start.
            assertTrue(Shadows.shadowOf(pa).getResultIntent().getLongExtra("position_ms", -1) >= 3000);
        }
    }

    @Test
    public void progressSyncKeepsOneEntryPerEpisodeInThePendingList() throws Exception {
        SharedPreferences prefs = app().getSharedPreferences("native_watch_sync", 0);
        // The seed holds an entry for another key and a stale entry (time 99) for the episode that
        // is about to play.
        prefs.edit().putString("pending", "[{\"progressKey\":\"watch_progress:9\",\"time\":1},{\"progressKey\":\"watch_progress:7:7-e2\",\"time\":99}]").commit();
        ExoPlayer p = play(online("7-e2", "1080p", 1000));
        idle(5200);
        JSONArray pending = new JSONArray(prefs.getString("pending", "[]"));
        // Still two entries: the episode's entry was replaced in its place, not appended.
        assertEquals(pending.toString(), 2, pending.length());
        assertEquals("watch_progress:9", pending.getJSONObject(0).getString("progressKey"));
        JSONObject entry = pending.getJSONObject(1);
        assertEquals("watch_progress:7:7-e2", entry.getString("progressKey"));
        assertEquals(16.0, entry.getDouble("duration"), 0.01);
        double first = entry.getDouble("time");
        // The start of 1000 ms is 1.0 s; the new time lies past it and no later than the current
        // position in seconds, so the stale 99 is gone.
        assertTrue("time " + first, first > 1.0 && first <= p.getCurrentPosition() / 1000.0);
        assertEquals("series 7-e2", entry.getJSONObject("history").getString("type") + " " + entry.getJSONObject("history").getString("episodeId"));
        pa.btnPlayPause.performClick();
        idle(5000);
        pending = new JSONArray(prefs.getString("pending", "[]"));
        assertEquals(2, pending.length());
        // After a pause and 5 s, the stored time equals the paused position within 1 ms.
        assertEquals("the paused position", p.getCurrentPosition() / 1000.0, pending.getJSONObject(1).getDouble("time"), 0.001);
    }
}
