/*
 * Tests the downloads activity DA against a local SiteServer, using real task records and download
 * folders in the app's files directory. Each test seeds tasks through store() and finished folders
 * through finished(), then opens the activity with open(). It reads rows back as joined text
 * through row() and shown(), and presses row buttons with press(). Scheduled work is checked
 * through job(), which looks up the pending JobScheduler entry for a task id. until() advances the
 * main looper's fake clock while letting background threads run in real time, so asynchronous
 * loads and periodic refreshes can finish.
 */
package com.lornelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.download.*;
import com.lornelor.in.*;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import stubs.SiteServer;

/** Issue 4: the downloads screen DA, opened on tasks in the task store and driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {
    /**
     * A fresh stream server is started for each test and stopped in tearDown, so no test sees
     * another's state.
     */
    private SiteServer site;
    private Application app;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start(SiteServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // Gives the files directory a reported size of 1,048,576 blocks with 524,288 free and
        // available, so storage checks made while downloading see room to spare.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Builds a task whose stream URL points at the site's 720 playlist for the same id, e.g. id
     * "run" gives base + "/hls/run/video_720.m3u8". The remaining fields are left null or false.
     */
    DownloadTaskState t(String id, String title, String lang, int pct, long bytes, long speed, String status,
                        boolean paused, boolean done, boolean failed) {
        return new DownloadTaskState(id, title, lang, 4, site.base() + "/hls/" + id + "/video_720.m3u8", null, null,
                null, pct, bytes, speed, status, false, paused, done, failed, false, null);
    }

    /**
     * A completed task: 100%, no bytes or speed, status "Completed", done and neither paused nor
     * failed.
     */
    DownloadTaskState done(String id, String title) {
        return t(id, title, "Default", 100, 0, 0, "Completed", false, true, false);
    }

    /**
     * Writes the whole list as the app's stored task set, so each call replaces the stored tasks
     * rather than adding to them; tests re-store a task to simulate progress.
     */
    void store(DownloadTaskState... tasks) {
        DownloadUtilsKt.saveTasks(app, Arrays.asList(tasks));
    }

    /**
     * Returns the stored record for id; tests expect null once the record is removed.
     */
    DownloadTaskState stored(String id) {
        return DownloadUtilsKt.getTask(app, id);
    }

    /** A finished download's folder: the site's master playlist as ".0a93d8", the folder dated modifiedSec. */
    File finished(String id, long modifiedSec) throws Exception {
        // The folder is the one the app itself derives for id, so the screen's scan finds it.
        File dir = DownloadUtilsKt.getDownloadDir(app, id);
        dir.mkdirs();
        try (InputStream in = new URL(site.base() + "/hls/" + id + "/master.m3u8").openStream()) {
            Files.write(new File(dir, ".0a93d8").toPath(), in.readAllBytes());
        }
        // The folder's timestamp is set after the file is written, because adding a file updates
        // the folder's modification time; the screen sorts downloads by this value.
        dir.setLastModified(modifiedSec * 1000L);
        return dir;
    }

    /** Runs the main looper (its clock 100 ms a turn, so the screen's refresh comes every 10 turns) until condition. */
    static void until(BooleanSupplier condition) throws Exception {
        // The 20 s limit is real wall time, not the looper's fake clock, so a condition that never
        // holds fails instead of hanging.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // The short real sleep lets background threads such as file scans, the stream server
            // and the download job make progress between looper turns.
            Thread.sleep(5);
        }
    }

    /**
     * The controller is kept so tests can pause and resume the activity's lifecycle after opening
     * it.
     */
    private org.robolectric.android.controller.ActivityController<DA> screen;

    DA open(Intent intent) throws Exception {
        // With no intent given, a plain intent for DA is used; setup() takes the activity through
        // create, start and resume.
        screen = Robolectric.buildActivity(DA.class, intent == null ? new Intent(app, DA.class) : intent).setup();
        DA da = screen.get();
        // The downloaded-list adapter may not be set when setup returns, so the looper is pumped
        // until it is before any test reads rows.
        until(() -> da.adapter != null);
        return da;
    }

    /** Row i of a list, laid out as the screen draws it. */
    static View row(RecyclerView rv, int i) {
        // Rows are only bound after layout, so the list is measured and laid out at a fixed 1080
        // by 20000 size, tall enough for every test's rows, before the holder is looked up.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, 1 << 30), View.MeasureSpec.makeMeasureSpec(20000, 1 << 30));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The texts a row shows, joined by '|'. */
    static String shown(View row, int... ids) {
        StringJoiner out = new StringJoiner("|");
        // The views are cast to TextView, so the ids may also name buttons, whose label is read
        // the same way.
        for (int id : ids) out.add(((TextView) row.findViewById(id)).getText());
        return out.toString();
    }

    static String active(DA da, int i) {
        // The six fields of an active row in order: name, status, percent, info, speed and the
        // pause/resume button label.
        return shown(row(da.activeRecycler, i), R.id.txtActiveName, R.id.txtActiveStatus, R.id.txtActivePercent,
                R.id.txtActiveInfo, R.id.txtActiveSpeed, R.id.btnPauseResume);
    }

    static String downloaded(DA da, int i) {
        return shown(row(da.downloadsRecycler, i), R.id.txtName, R.id.txtInfo);
    }

    static void press(DA da, int i, int button) {
        row(da.activeRecycler, i).findViewById(button).performClick();
    }

    JobInfo job(String id) {
        // The job id is the hash of the task id with the sign bit cleared, and at least 1; e.g.
        // "a" hashes to 97 and gives 97, while a hash of 0 gives 1. A null result means no job is
        // pending.
        return app.getSystemService(JobScheduler.class).getPendingJob(Math.max(1, id.hashCode() & 0x7fffffff));
    }

    @Test
    public void openShowsActiveRowsAndCompletedDownloadsNewestFirst() throws Exception {
        File old = finished("old", 1_600_000_000L);
        // A thumbnail image is written into the old folder so its row loads a picture, while the
        // new folder has none and keeps the placeholder.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 9, 1), "png", new File(old, ".b51c77"));
        // Writing the image changed the folder's time, so it is set back to keep "old" older than
        // "new".
        old.setLastModified(1_600_000_000_000L);
        long size = new File(finished("new", 1_700_000_000L), ".0a93d8").length();
        // The values show the row formatting. 1572864 bytes is 1.5 MB and 2097152 per second is
        // 2.0 MB/s. A blank status on a running task reads "Downloading...", and underscores in
        // the title become spaces with the trailing one dropped. 150% shows as 100%, a paused task
        // shows "Paused" for its speed, and a failed one offers Retry with "Starting..." as its
        // speed.
        store(t("run", "My_Movie_", "English", 42, 1572864, 2097152, "", false, false, false),
                t("held", "Held", "Default", 150, 0, 0, "Downloading", true, false, false),
                t("bad", "Bad", "Default", 7, 2048, 0, "Network error", false, false, true),
                done("old", "Old_One"), done("new", ""));
        DA da = open(null);

        assertEquals(View.VISIBLE, da.txtActiveTitle.getVisibility());
        assertEquals(3, da.activeAdapter.getItemCount());
        assertEquals("My Movie|Downloading...|42%|English • 1.5 MB|2.0 MB/s|Pause", active(da, 0));
        assertEquals("Held|Paused|100%|0 MB|Paused|Resume", active(da, 1));
        assertEquals("Bad|Network error|7%|2 KB|Starting...|Retry", active(da, 2));

        assertEquals(View.GONE, da.txtEmpty.getVisibility());
        assertEquals(2, da.adapter.getItemCount());
        // The newer folder comes first. Its empty title is shown as "Offline movie", and its info
        // is the playlist size in bytes and the folder date in the medium date format.
        assertEquals("Offline movie|" + size + " B • " + DateFormat.getDateInstance(2).format(new Date(1_700_000_000_000L)), downloaded(da, 0));
        assertTrue(downloaded(da, 1).startsWith("Old One|"));
        ImageView placeholder = row(da.downloadsRecycler, 0).findViewById(R.id.imgThumbnail);
        assertEquals(R.drawable.video_library_24px, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
        ImageView shot = row(da.downloadsRecycler, 1).findViewById(R.id.imgThumbnail); // Glide loads ".b51c77"
        // Thumbnail loading is asynchronous, so the looper is pumped until the row's drawable is
        // no longer the placeholder.
        until(() -> shot.getDrawable() != null
                && shadowOf(shot.getDrawable()).getCreatedFromResId() != R.drawable.video_library_24px);
    }

    @Test
    public void noActiveTaskAndNoPlayableFileShowOnlyTheEmptyText() throws Exception {
        // "gone" has a folder but no playlist file, and "empty" has a zero-length one; neither
        // counts as a playable download.
        DownloadUtilsKt.getDownloadDir(app, "gone").mkdirs();
        File empty = new File(DownloadUtilsKt.getDownloadDir(app, "empty"), ".0a93d8");
        empty.getParentFile().mkdirs();
        empty.createNewFile();
        store(done("gone", "Gone"), done("empty", "Empty"));
        DA da = open(null);
        assertEquals(View.GONE, da.txtActiveTitle.getVisibility());
        assertEquals(View.GONE, da.activeRecycler.getVisibility());
        assertEquals(View.VISIBLE, da.txtEmpty.getVisibility());
        assertEquals(View.GONE, da.downloadsRecycler.getVisibility());
        assertEquals(0, da.adapter.getItemCount());
    }

    @Test
    public void liveProgressRefreshesRowsAndAFinishedDownloadMovesToTheDownloadedList() throws Exception {
        // A paused task is used so no job starts, and the row changes only when the stored record
        // changes.
        store(t("live", "Live", "English", 10, 1024, 0, "Downloading", true, false, false));
        DA da = open(null);
        assertEquals("Live|Paused|10%|English • 1 KB|Paused|Resume", active(da, 0));
        store(t("live", "Live", "English", 55, 4096, 0, "Downloading", true, false, false));
        // One second of fake time covers at least one periodic refresh, which re-reads the stored
        // task.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Live|Paused|55%|English • 4 KB|Paused|Resume", active(da, 0));
        // Refreshes run only while the activity is resumed, so the stored 70% is not shown during
        // the 3 s that follow.
        screen.pause(); // not shown: no refresh
        store(t("live", "Live", "English", 70, 4096, 0, "Downloading", true, false, false));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(active(da, 0).contains("|55%|"));
        screen.resume();
        // Resuming refreshes at once, without waiting for the next periodic turn.
        ShadowLooper.idleMainLooper();
        assertTrue(active(da, 0).contains("|70%|"));

        // Resume, then the job the app scheduled runs as Android runs it, downloading the site's stream.
        press(da, 0, R.id.btnPauseResume);
        JobInfo info = job("live");
        // The service is built and started by hand with the pending job's id and extras, standing
        // in for the system running it; onStartJob returning true means the work continues in the
        // background.
        HDownloadJobService service = Robolectric.buildService(HDownloadJobService.class).create().get();
        assertTrue(service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), new Bundle(),
                null, 0, false, false, info.isUserInitiated(), null, null, null)));
        // Once the download finishes, the task leaves the active list and that list is hidden.
        until(() -> da.activeRecycler.getVisibility() == View.GONE);
        until(() -> da.adapter.getItemCount() == 1); // the drop in active tasks reloaded the downloaded list
        assertTrue(downloaded(da, 0).startsWith("Live|"));
    }

    @Test
    public void resumeQueuesPauseCancelsAndRetryRequeuesFailedOrInterruptedTasks() throws Exception {
        // Four tasks cover each button case: a paused task with a URL, a paused task whose URL is
        // empty, a failed task, and a task that is neither failed nor paused but whose status
        // reports no connection.
        store(t("p", "P", "English", 30, 0, 0, "Downloading", true, false, false),
                new DownloadTaskState("nourl", "NoUrl", "Default", 4, "", null, null, null, 5, 0, 0, "Paused",
                        false, true, false, false, false, null),
                t("f", "F", "English", 40, 100, 0, "Download failed", false, false, true),
                t("i", "I", "English", 20, 100, 0, "No internet connection", false, false, false));
        DA da = open(null);
        // Resuming clears the paused flag and schedules a job whose extras carry the task id under
        // "download_id".
        press(da, 0, R.id.btnPauseResume);
        assertFalse(stored("p").isPaused);
        assertEquals("p", job("p").getExtras().getString("download_id"));
        assertTrue(active(da, 0).endsWith("|Pause"));

        // Pausing cancels the pending job and keeps the record as paused.
        press(da, 0, R.id.btnPauseResume);
        assertTrue(stored("p").isPaused);
        assertNull(job("p"));
        assertTrue(active(da, 0).endsWith("|Paused|Resume"));

        // With an empty URL there is nothing to resume from, so the record stays paused and no job
        // is scheduled.
        press(da, 1, R.id.btnPauseResume); // nothing to resume from: told so, left as it is
        assertEquals("Unable to resume this download", ShadowToast.getTextOfLatestToast());
        assertTrue(stored("nourl").isPaused);
        assertNull(job("nourl"));

        // A non-failed task with a connection-error status also gets Retry.
        assertTrue(active(da, 3).endsWith("|Retry"));
        press(da, 2, R.id.btnPauseResume);
        press(da, 3, R.id.btnPauseResume);
        // Retrying either kind of task sets the status to "Queued", clears failed and paused, and
        // schedules a job.
        for (String id : new String[] {"f", "i"}) {
            assertEquals("Queued", stored(id).status);
            assertFalse(stored(id).isFailed || stored(id).isPaused);
            assertNotNull(job(id));
        }
        assertEquals("F|Queued|40%|English • 100 B|Starting...|Pause", active(da, 2));
    }

    @Test
    public void removeCancelsTheJobAndDeletesFolderAndRecord() throws Exception {
        DownloadTaskState rm = t("rm", "Rm", "English", 60, 0, 0, "Downloading", false, false, false);
        store(rm, t("keep", "Keep", "English", 5, 0, 0, "", true, false, false));
        File dir = finished("rm", 1_700_000_000L);
        // A real job is scheduled first, so the check below shows that removing cancels it.
        DownloadServiceController.Companion.startDownload(app, rm);
        DA da = open(null);
        // Removing deletes the folder, the stored record and the pending job, and drops the row
        // from the active list.
        press(da, 0, R.id.btnRemove);
        assertFalse(dir.exists());
        assertNull(stored("rm"));
        assertNull(job("rm"));
        assertEquals(1, da.activeAdapter.getItemCount());
        assertTrue(active(da, 0).startsWith("Keep|"));
    }

    @Test
    public void tapOpensThePlayerOfflineOnTheMasterPlaylist() throws Exception {
        File master = new File(finished("movie", 1_700_000_000L), ".0a93d8");
        store(done("movie", "Movie"));
        DA da = open(null);
        // A tap on a downloaded row starts PA in offline mode, with the folder's master playlist
        // passed as a file URI.
        row(da.downloadsRecycler, 0).performClick();
        Intent started = shadowOf(da).getNextStartedActivity();
        assertEquals(PA.class.getName(), started.getComponent().getClassName());
        assertEquals("offline", started.getStringExtra("player_mode"));
        assertEquals(Uri.fromFile(master).toString(), started.getStringExtra("video_path"));
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheSelectionAfterConfirming() throws Exception {
        File a = finished("a", 1_700_000_000L);
        File b = finished("b", 1_600_000_000L);
        store(done("a", "A"), done("b", "B"));
        DA da = open(null);
        // The first long press starts selection mode with one item; a second long press on the
        // same row deselects it.
        row(da.downloadsRecycler, 0).performLongClick();
        assertEquals("1 selected", da.actionMode.getTitle().toString());
        row(da.downloadsRecycler, 0).performLongClick();
        assertNull(da.actionMode); // none left selected ends the selection mode

        row(da.downloadsRecycler, 0).performLongClick();
        row(da.downloadsRecycler, 1).performClick(); // while selecting, a tap selects instead of playing
        assertNull(shadowOf(da).getNextStartedActivity());
        assertEquals("2 selected", da.actionMode.getTitle().toString());
        row(da.downloadsRecycler, 1).performClick();
        // Select all with both rows already selected leaves the count at two.
        da.actionMode.getMenu().performIdentifierAction(1, 0); // Select all
        assertEquals("2 selected", da.actionMode.getTitle().toString());

        // Choosing Delete shows a confirmation dialog, and cancelling it leaves both folders in
        // place.
        da.actionMode.getMenu().performIdentifierAction(2, 0); // Delete asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.exists() && b.exists());

        da.actionMode.getMenu().performIdentifierAction(2, 0);
        // The adapter is captured so the test can wait for the list to be rebuilt after deleting.
        RecyclerView.Adapter before = da.adapter;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes both folders and records, ends selection mode and shows a toast with
        // the count.
        ShadowLooper.idleMainLooper();
        assertFalse(a.exists() || b.exists());
        assertNull(stored("a"));
        assertNull(stored("b"));
        assertNull(da.actionMode);
        assertEquals("2 downloads deleted", ShadowToast.getTextOfLatestToast());
        // The list reloads with a new adapter; with nothing left, the empty text is shown.
        until(() -> da.adapter != before);
        assertEquals(View.VISIBLE, da.txtEmpty.getVisibility());
    }

    @Test
    public void backOpensTheBrowserAtTheLastPageFromTheNotificationExitsOfflineElseFinishes() throws Exception {
        // The stored last browser page is what back sends the browser to.
        String last = site.base() + "/watch/42";
        app.getSharedPreferences("browser", 0).edit().putString("lastWebViewUrl", last).commit();
        // The activity is opened with the intent saved in the progress notification's content
        // intent, as tapping that notification would open it.
        DA da = open(shadowOf(UtilsKt.buildProgressNotification(app, "Movie", 50, 1024, 0).contentIntent)
                .getSavedIntent());
        da.getOnBackPressedDispatcher().onBackPressed();
        Intent browser = shadowOf(da).getNextStartedActivity();
        assertEquals(WA.class.getName(), browser.getComponent().getClassName());
        assertEquals(last, browser.getStringExtra("url"));
        // Back from the notification starts WA at the stored URL with these exact flags and
        // finishes DA.
        assertEquals(0x20020000, browser.getFlags());
        assertTrue(da.isFinishing());

        // A plain intent, and one marked as opened offline even though it also comes from the
        // notification, both just finish on back without starting anything.
        for (Intent intent : new Intent[] {null, new Intent(app, DA.class).putExtra("opened_offline", true)
                .putExtra("opened_from_notification", true)}) {
            da = open(intent);
            da.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(da.isFinishing());
            assertNull(shadowOf(da).getNextStartedActivity());
        }
    }
}
