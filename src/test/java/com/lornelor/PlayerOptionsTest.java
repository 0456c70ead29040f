/*
 * Drives the player activity PA against a local SiteServer through its buttons, option sheets,
 * touch gestures and player listener. open() fetches a series from the site's API, parses it,
 * saves a streaming session for episode 1 at 720p and launches PA online, waiting until playback
 * starts. until() and idle() advance the main looper's fake clock by the shared step per turn
 * while sleeping briefly in real time, so network loading and playback can proceed. sheet() reads
 * the latest dialog's rows as text and clicks one, and alert() returns the latest alert's message.
 * Tests then check player state, view visibility and the request paths the site records.
 */
package com.lornelor;

import static android.view.MotionEvent.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.download.*;
import stubs.SiteServer;

/** Issue 9: the player's options, driven through PA's buttons, sheets, surface gestures and listener. */
@RunWith(RobolectricTestRunner.class)
public class PlayerOptionsTest {
    private SiteServer site;
    private PA pa;
    /** Fake milliseconds the main looper advances per pumping step of about 10 real ones. */
    private static int step;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start(SiteServer.DEFAULT_PORT);
        // 50 fake ms per turn with a 10 ms real sleep means a 10000 ms wait is at most 200 turns.
        step = 50;
    }

    @After
    public void stopSite() {
        if (pa != null) pa.releasePlayer(); // no player of this test goes on loading from the next one's site
        site.stop();
    }

    /** Opens PA online on episode 1 (720p) of series id, as the browser does, and waits until it plays. */
    private void open(String id, long startMs) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String api = site.base() + "/api/series/public/" + id;
        String body = new String(new URL(api).openStream().readAllBytes(), StandardCharsets.UTF_8);
        StreamContent content = MediaInfoParser.parseMediaInfo(api, body);
        // The session file is what PA reads its stream, episode and quality from, in the same way
        // as a launch from the browser.
        File session = DownloadUtilsKt.saveStreamSession(ctx, content, content.episodes.get(0).id, "720p");
        Intent intent = new Intent(ctx, PA.class).putExtra("player_mode", "online")
                .putExtra("streaming_session_path", session.getPath())
                .putExtra("online_start_position_ms", startMs);
        pa = Robolectric.buildActivity(PA.class, intent).setup().get();
        // Playback must start within 10 s of fake time; later tests rely on a playing player.
        assertTrue(until(() -> pa.exoPlayer.isPlaying(), 10000));
    }

    static boolean until(BooleanSupplier done, int ms) throws InterruptedException {
        // t counts fake milliseconds, so the limit is in looper time: each turn advances by step
        // and then sleeps 10 ms in real time.
        for (int t = 0; t < ms && !done.getAsBoolean(); t += step) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so it is reported true even if it
        // became true on the last turn.
        return done.getAsBoolean();
    }

    static void idle(int ms) throws InterruptedException {
        // A condition that never holds makes until() run the full ms of fake time.
        until(() -> false, ms);
    }

    private String uri() {
        return pa.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The open sheet's rows (a header as "#title", "*" after the marked option); clicks the last option named click. */
    static String sheet(String click) {
        // Rows that are bare TextViews are headers; option rows are groups whose first child is
        // their label.
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(PA.SHEET_LIST_ID);
        StringBuilder rows = new StringBuilder();
        View chosen = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row instanceof TextView ? (TextView) row : (TextView) ((ViewGroup) row).getChildAt(0);
            // Only option rows are candidates, and a later match overwrites an earlier one, so the
            // last row with that label is clicked.
            if (row != label && label.getText().toString().equals(click)) chosen = row;
            // Each row is prefixed with a space, so the leading one is cut off on return; e.g. a
            // header "Quality" then an option "720p" marked selected gives "#Quality 720p*".
            rows.append(row == label ? " #" : " ").append(label.getText()).append(row.isSelected() ? "*" : "");
        }
        if (click != null) chosen.performClick();
        return rows.substring(1);
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet, so it can be used as a wait condition.
        return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
    }

    private void touch(int action, float x, float y) {
        // Down and event times are both 0, so a hold's length comes only from the looper time
        // advanced between the down and up events.
        pa.playerView.dispatchTouchEvent(obtain(0, 0, action, x, y, 0));
    }

    private void tap() {
        touch(ACTION_DOWN, 160, 300);
        touch(ACTION_UP, 160, 300);
    }

    /** A vertical swipe of dy from (x, 400). */
    private void swipe(float x, float dy) {
        // The swipe's x picks the side of the surface; the tests use 60 for volume and 260 for
        // brightness.
        touch(ACTION_DOWN, x, 400);
        touch(ACTION_MOVE, x, 400 + dy);
        touch(ACTION_UP, x, 400 + dy);
    }

    @Test
    public void sheetShowsItsOptionsAndBlocksTheHoldBoostUntilDismissed() throws Exception {
        open("7", 0);
        pa.btnSpeed.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing() && pa.dialogVisible);
        assertEquals("0.5x 0.75x Normal* 1.25x 1.5x 2.0x", sheet(null));
        // Holding the surface while a sheet is open must not raise the speed; after 500 ms it is
        // still 1.0.
        touch(ACTION_DOWN, 160, 300);
        idle(500);
        assertEquals(1.0f, pa.exoPlayer.getPlaybackParameters().speed, 0f);
        touch(ACTION_UP, 160, 300);
        sheet.dismiss();
        idle(100);
        assertFalse(pa.dialogVisible || pa.speedBoostBlocked);
    }

    @Test
    public void resizeSheetSetsTheModeAndMarksTheChoice() throws Exception {
        open("7", 0);
        pa.btnResize.performClick();
        // Choosing an option applies it, relabels the button and closes the sheet; reopening marks
        // the new choice.
        assertEquals("Best Fit* Fill Zoom", sheet("Zoom"));
        assertEquals(4, pa.playerView.getResizeMode());
        assertEquals("Zoom", pa.btnResize.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pa.btnResize.performClick();
        assertEquals("Best Fit Fill Zoom*", sheet(null));
    }

    @Test
    public void chosenSpeedPlaysAndHoldingTheSurfacePlaysTwiceUntilRelease() throws Exception {
        open("7", 0);
        pa.btnSpeed.performClick();
        sheet("1.5x");
        assertEquals(1.5f, pa.exoPlayer.getPlaybackParameters().speed, 0f);
        assertEquals("1.5x", pa.btnSpeed.getText().toString());
        touch(ACTION_DOWN, 160, 300);
        // A hold of 400 ms doubles playback speed and shows the boost label; release restores the
        // chosen 1.5x.
        idle(400);
        assertEquals(2.0f, pa.exoPlayer.getPlaybackParameters().speed, 0f);
        assertEquals(VISIBLE, pa.txtSpeedBoost.getVisibility());
        touch(ACTION_UP, 160, 300);
        idle(300);
        assertEquals(1.5f, pa.exoPlayer.getPlaybackParameters().speed, 0f);
        assertEquals(GONE, pa.txtSpeedBoost.getVisibility());
    }

    @Test
    public void qualitySwitchesTheVariantAtTheSamePosition() throws Exception {
        open("7", 4000);
        long position = pa.exoPlayer.getCurrentPosition();
        pa.btnQuality.performClick();
        // Switching quality loads the other variant's master playlist and keeps the seek position
        // within 100 ms of where playback was.
        assertEquals("#Quality 1080p 720p*", sheet("1080p"));
        assertTrue(uri().endsWith("/hls/7e1q1080/master.m3u8"));
        assertEquals(position, pa.seekPositionMs, 100);
        assertTrue(until(() -> pa.exoPlayer.isPlaying(), 10000));
        assertEquals("1080p", pa.btnQuality.getText().toString());
    }

    @Test
    public void qualityThatNeverStartsIsReportedAndStopped() throws Exception {
        open("7", 0);
        // The site keeps this playlist request from completing, so the new variant never starts
        // loading.
        site.held.add("/hls/7e1q1080/master.m3u8");
        pa.btnQuality.performClick();
        sheet("1080p");
        // 16 s of fake time is enough for the player to give up, show the error and stop.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertTrue(alert().contains("unavailable or damaged"));
        assertEquals(1, pa.exoPlayer.getPlaybackState());
    }

    @Test
    public void episodesSheetListsTheSeasonAndTheChosenEpisodePlaysFromZero() throws Exception {
        open("7", 6000);
        pa.btnEpisodes.performClick();
        // The chosen episode starts at 0 rather than at the earlier position, and the title shows
        // its season and episode.
        assertEquals("#Season 1 E1  Episode 1* E2  Episode 2", sheet("E2  Episode 2"));
        assertTrue(uri().endsWith("/hls/7e2q720/master.m3u8"));
        assertEquals(0, pa.seekPositionMs);
        assertTrue(pa.txtTitle.getText().toString().contains("S1E2"));
        StreamContent c = pa.streamContent, bare = new StreamContent(c.kind, c.id, c.title, c.apiUrl, c.episodes, null);
        // Content equal apart from its raw JSON must also land in the same hash bucket, or the set
        // would not find it.
        assertTrue(new HashSet<>(Arrays.asList(c, bare)).contains(bare)); // content without its raw JSON hashes too
    }

    @Test
    public void theNextEpisodePlaysWhenOneEnds() throws Exception {
        open("7", 15000);
        // Playback is first allowed to pass 16 s, then the listener is given the end state
        // directly to trigger the move to episode 2.
        assertTrue(until(() -> pa.exoPlayer.getCurrentPosition() >= 16000, 5000));
        pa.playerListener.onPlaybackStateChanged(4);
        assertTrue(uri().endsWith("/hls/7e2q720/master.m3u8"));
        assertEquals(0, pa.seekPositionMs);
        assertTrue(until(() -> pa.exoPlayer.isPlaying(), 10000));
    }

    @Test
    public void audioAndSubtitleChoicesLastAcrossTrackChanges() throws Exception {
        open("7", 0);
        // The audio button appears only once the stream's tracks are known.
        assertTrue(until(() -> pa.btnAudio.getVisibility() == VISIBLE, 5000));
        pa.btnAudio.performClick();
        assertEquals("#Audio English Deutsch #Subtitles Off* English", sheet("Deutsch"));
        pa.btnAudio.performClick();
        sheet("English");
        idle(300);
        pa.btnAudio.performClick();
        // The sheet marks both the chosen audio and the chosen subtitle; subtitles are then turned
        // off.
        assertEquals("#Audio English Deutsch* #Subtitles Off English*", sheet("Off"));
        pa.btnQuality.performClick();
        sheet("1080p");
        // The new variant loads the German audio and no subtitles.
        assertTrue(until(() -> site.requests.contains("/hls/7e1q1080/audio_de_0.ts"), 10000));
        assertFalse(site.requests.stream().anyMatch(r -> r.startsWith("/hls/7e1q1080/subs_en") || r.startsWith("/hls/7e1q1080/audio_en")));
        assertTrue(pa.exoPlayer.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void lockHidesTheControlsStopsGesturesAndHidesItsButton() throws Exception {
        open("7", 0);
        int volume = pa.volumeLevel;
        // Locking hides the controls and shows the lock button, which hides itself after 3 s.
        pa.btnPlayerLock.performClick();
        assertEquals(GONE, pa.controllerOverlay.getVisibility());
        assertEquals(VISIBLE, pa.btnPlayerLock.getVisibility());
        idle(3000);
        assertEquals(GONE, pa.btnPlayerLock.getVisibility());
        // While locked, a volume swipe changes nothing and does not bring the lock button back; a
        // tap shows only the lock button.
        swipe(60, -200);
        assertEquals(volume, pa.volumeLevel);
        assertEquals(GONE, pa.btnPlayerLock.getVisibility());
        tap();
        assertEquals(VISIBLE, pa.btnPlayerLock.getVisibility());
        assertEquals(GONE, pa.controllerOverlay.getVisibility());
        pa.btnPlayerLock.performClick();
        assertEquals(VISIBLE, pa.controllerOverlay.getVisibility());
    }

    @Test
    public void swipesSetVolumeAndBrightnessWithFadingLabels() throws Exception {
        open("7", 0);
        // The audio session event is delivered by hand so the loudness enhancer gets created for
        // the player's session.
        pa.playerListener.onAudioSessionIdChanged(pa.exoPlayer.getAudioSessionId());
        assertNotNull(pa.loudnessEnhancer);
        swipe(60, -400);
        // A 400 px upward swipe reaches 100%; a further quarter-height swipe goes past it into
        // boost.
        assertEquals(100, pa.volumeLevel);
        swipe(60, -pa.playerView.getHeight() / 4f);
        assertTrue(pa.volumeLevel > 100);
        assertEquals("Volume  " + pa.volumeLevel + "%", pa.txtVolumeGesture.getText().toString());
        // Boost gain is 15 units per percent above 100, e.g. 120% gives 300.
        assertEquals((pa.volumeLevel - 100) * 15, pa.loudnessEnhancer.getTargetGain(), 0.01f);
        idle(1000);
        assertEquals(GONE, pa.txtVolumeGesture.getVisibility());
        // A swipe on the right side raises window brightness; both labels fade within 1 s.
        swipe(260, -100);
        assertTrue(pa.getWindow().getAttributes().screenBrightness > 0.5f);
        assertEquals(VISIBLE, pa.txtBrightnessGesture.getVisibility());
        idle(1000);
        assertEquals(GONE, pa.txtBrightnessGesture.getVisibility());
    }

    @Test
    public void expiredLinkFetchesTheTitleAgainOnceAndResumesAtTheSamePosition() throws Exception {
        // With signed links, expiring them makes the next stream request fail as expired, which
        // sends PA back to the API.
        site.signedLinks = true;
        open("7", 4500);
        site.expireLinks();
        site.requests.clear();
        pa.btnQuality.performClick();
        sheet("1080p");
        long position = pa.seekPositionMs;
        // Recovery must use links from the second signing, fetched with exactly one API request,
        // keep the position unchanged and show no alert.
        assertTrue(until(() -> uri().endsWith("/s/2/hls/7e1q1080/master.m3u8") && pa.exoPlayer.isPlaying(), 20000));
        assertEquals(1, site.requests.stream().filter(r -> r.startsWith("/api/")).count());
        assertEquals(position, pa.seekPositionMs);
        assertTrue(pa.exoPlayer.getCurrentPosition() >= position);
        assertNull(alert());
    }

    @Test
    public void otherStreamErrorsShowTheErrorWithoutRefetching() throws Exception {
        open("7", 4500);
        // A plain 404 is not treated as an expired link: the error is shown and the API is not
        // requested again.
        site.failures.put("/hls/7e1q1080/master.m3u8", 404);
        site.requests.clear();
        pa.btnQuality.performClick();
        sheet("1080p");
        assertTrue(until(() -> alert() != null, 10000));
        assertTrue(alert().contains("unavailable or damaged"));
        assertFalse(site.requests.stream().anyMatch(r -> r.startsWith("/api/")));
    }

    @Test
    public void onlineSeekServesTheSegmentBeforeTheFirstOneAsked() throws Exception {
        step = 5; // the preroll window is 4 s of the fake clock: keep it longer than the real loading
        open("splitpad7", 9000); // zero-padded names keep their width
        assertEquals("[_001.ts, _002.ts, _003.ts]", videoSegments().toString());
        pa.releasePlayer();
        site.requests.clear();
        open("splitlong7", 41000); // plain names stay plain: segment 10 is preceded by _9.ts
        assertEquals("[_9.ts, _10.ts, _11.ts]", videoSegments().toString());
    }

    private List<String> videoSegments() {
        List<String> video = new ArrayList<>();
        // Keeps video segment requests only, cut at the last underscore, e.g.
        // "/x/m/video_5_003.ts" gives "_003.ts".
        for (String r : site.requests) if (r.matches(".*/m/video_\\d+_\\d+\\.ts")) video.add(r.substring(r.lastIndexOf('_')));
        return video;
    }
}
