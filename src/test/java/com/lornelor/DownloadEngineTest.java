/*
 * Robolectric tests that queue DownloadTaskState records in the shared task store and let
 * DownloadServiceController schedule them with JobScheduler. They then run HDownloadJobService, or
 * HlsDownloadWorker, by hand against HLS playlists served by the local SiteServer. The server's
 * failures and delays maps inject HTTP errors and slow segments per path, and its request log
 * shows which segments were fetched. Results are read back from the task store, the job's shadow
 * (finished, reschedule needed), the notification manager and the notifications PostingJobService
 * captures. StatFs is registered for the files directory in each test, so the engine's space check
 * sees the size the test intends.
 */
package com.lornelor;

import static org.junit.Assert.*;

import android.app.*;
import android.app.job.*;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.download.*;
import static app.download.DownloadUtilsKt.*;

import com.lornelor.in.HDownloadJobService;
import com.lornelor.in.HlsDownloadWorker;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import stubs.SiteServer;

/** The download engine: queue, job service, HLS download, progress, pause, failure and retry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadEngineTest.PostingJobService.class)
public class DownloadEngineTest {
    /** Android's part of JobService.setNotification: it shows the notification (kept here with the stored task). */
    @Implements(JobService.class)
    public static class PostingJobService extends ShadowJobService {
        /**
         * Each setNotification call in order: the notification and the task as stored at that
         * moment, so shown progress can be paired with stored progress. A CopyOnWriteArrayList,
         * because jobs post from worker threads while the test reads.
         */
        static final List<Object[]> posts = new CopyOnWriteArrayList<>();

        /**
         * Applies only from API 34, where JobService.setNotification exists; the notification is
         * posted under the given id, so later lookups by that id find it.
         */
        @Implementation(minSdk = 34)
        protected void setNotification(JobParameters params, int id, Notification n, int policy) {
            Context c = RuntimeEnvironment.getApplication();
            c.getSystemService(NotificationManager.class).notify(id, n);
            posts.add(new Object[] {n, getTask(c, params.getExtras().getString("download_id"))});
        }
    }

    private SiteServer site;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start(SiteServer.DEFAULT_PORT);
        ctx = RuntimeEnvironment.getApplication();
        PostingJobService.posts.clear();
        // 524288 free blocks times the shadow's default 4096-byte block size gives 2 GiB.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1 << 20, 1 << 19, 1 << 19); // 2 GiB free
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /** Saves queued tasks as the browser does (video_720, or the given playlist with audio_en). */
    private void queue(String video, String... ids) {
        // The load, change and save of the task list run under LOCK, so other code that takes the
        // same lock cannot interleave with them.
        synchronized (LOCK) {
            ArrayList<DownloadTaskState> tasks = loadTasks(ctx);
            for (String id : ids) {
                String dir = site.base() + "/hls/" + id + "/";
                // Each task is saved as "Queued". A null video means the video_720.m3u8 playlist
                // with no audio; otherwise the given playlist is used, plus audio_en.m3u8.
                tasks.add(new DownloadTaskState(id, "Movie " + id, "en", 4, dir + (video == null ? "video_720.m3u8" : video),
                        video == null ? null : dir + "audio_en.m3u8", null, null, 0, 0L, 0L, "Queued", true, false, false, false, false, null));
            }
            saveTasks(ctx, tasks);
        }
    }

    private void resume() {
        // Asks the controller singleton to schedule queued tasks up to its running limit.
        DownloadServiceController.Companion.getInstance().resumePending(ctx);
    }

    private DownloadTaskState task(String id) {
        return getTask(ctx, id);
    }

    /**
     * Finds a scheduled job by its download_id extra; null when the task has no pending job.
     */
    private JobInfo pendingJob(String id) {
        return ctx.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(i -> id.equals(i.getExtras().getString("download_id"))).findFirst().orElse(null);
    }

    /**
     * Polls every 10 ms without idling the looper, since the download runs on other threads; fails
     * after 20 seconds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** What Android does with a scheduled job: creates the service and starts it with the JobInfo's id and extras. */
    private Object[] startJob(String id) {
        // Requires a pending job for the id; the parameters copy its job id, its extras and its
        // user-initiated flag.
        JobInfo info = pendingJob(id);
        HDownloadJobService service = Robolectric.buildService(HDownloadJobService.class).create().get();
        JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(), new Bundle(), null, 0,
                false, false, info.isUserInitiated(), null, null, null);
        // true means the job goes on asynchronously until it calls jobFinished; the service and
        // parameters are returned so a test can call onStopJob later.
        assertTrue(service.onStartJob(params));
        return new Object[] {service, params};
    }

    private ShadowJobService runJob(String id) throws InterruptedException {
        // The shadow's finished flag is set when the service calls jobFinished; its reschedule
        // flag can be read afterwards.
        ShadowJobService shadow = Shadow.extract(startJob(id)[0]);
        waitFor(shadow::getIsJobFinished);
        return shadow;
    }

    private File segment(String id, int index) {
        // Where the engine stores video segment number index for a task; the folder and file names
        // must match the engine's layout.
        return new File(getDownloadDir(ctx, id), ".2d6a71/v" + index + ".seg");
    }

    @Test
    public void queuedTasksStartAtMostTwoAtATimeAsUserInitiatedJobs() {
        queue(null, "a", "b", "c");
        // A second call does not add jobs while both slots are taken, so the count below stays 2.
        resume();
        resume();

        assertEquals(2, ctx.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        JobInfo c = pendingJob("c");
        assertTrue(c.isUserInitiated() && pendingJob("b") != null);
        assertEquals(HDownloadJobService.class.getName(), c.getService().getClassName());
        // The two started are c and b, the tasks queued last, while a is still waiting.
        assertTrue(!task("c").isQueued && !task("b").isQueued && task("a").isQueued);

        // Cancelling c removes its job and pauses the task, which frees a slot, so a is scheduled.
        DownloadServiceController.Companion.getInstance().cancelDownload(ctx, "c");
        assertTrue(pendingJob("c") == null && task("c").isPaused && !task("c").isQueued);
        assertTrue(pendingJob("a") != null && !task("a").isQueued);
    }

    private static String read(String fileUri) throws Exception {
        return new String(Files.readAllBytes(new File(Uri.parse(fileUri).getPath()).toPath()));
    }

    @Test
    public void jobDownloadsEncryptedVideoAndAudioToLocalPlaylists() throws Exception {
        queue("enc.m3u8", "enc1");
        File first = segment("enc1", 0);
        // Registers a frame for the first segment's path, so the metadata retriever returns a
        // bitmap for that file.
        ShadowMediaMetadataRetriever.addFrame(first.getAbsolutePath(), 0L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        resume();
        // The run ends without asking to be rescheduled.
        assertFalse(runJob("enc1").getIsRescheduleNeeded());

        DownloadTaskState t = task("enc1");
        assertTrue(t.status, t.isCompleted && t.outputUri.startsWith("file://"));
        String[] master = read(t.outputUri).split("\n");
        String[] video = read(master[4]).split("\n");
        String key = video[5].replaceAll(".*URI=\"([^\"]+)\".*", "$1");
        assertEquals("0123456789abcdef", read(key));
        assertEquals(Uri.fromFile(first).toString(), video[7]);
        byte[] served = new java.net.URL(site.base() + "/hls/enc1/enc_0.ts").openStream().readAllBytes();
        // The stored segment equals the bytes the server sent, so it is kept still encrypted, and
        // the player uses the local key.
        assertArrayEquals(served, Files.readAllBytes(first.toPath()));
        String audio = read(master[2].replaceAll(".*URI=\"([^\"]+)\".*", "$1"));
        assertTrue(audio, audio.contains("file://") && !audio.contains("http"));
        assertTrue(new File(getDownloadDir(ctx, "enc1"), ".b51c77").length() > 0);
        // The completion notification is found under the job's id.
        Notification done = Shadow.<ShadowNotificationManager>extract(ctx.getSystemService(NotificationManager.class))
                .getNotification(pendingJob("enc1").getId());
        assertEquals("Download completed", done.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void progressReachesStoreAndNotificationWithSpeed() throws Exception {
        queue(null, "p1");
        site.delays.put("/hls/p1/video_720_0.ts", 1100L); // a segment ends after a second, when the rate is taken
        resume();
        runJob("p1");

        boolean storedSpeed = false, shownSpeed = false;
        List<String> titles = new ArrayList<>();
        // Each captured post pairs a notification with the task stored at that time.
        for (Object[] post : PostingJobService.posts) {
            Notification n = (Notification) post[0];
            DownloadTaskState s = (DownloadTaskState) post[1];
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
            // At least one stored Downloading state must have speed, bytes and progress all above
            // zero, and at least one notification must have progress with text ending in "/s".
            storedSpeed |= s.speedBytesPerSecond > 0 && s.downloadedBytes > 0 && s.progress > 0 && "Downloading...".equals(s.status);
            shownSpeed |= n.extras.getInt(Notification.EXTRA_PROGRESS) > 0 && String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).endsWith("/s");
        }
        assertTrue(storedSpeed && shownSpeed);
        // The first two titles and the last two titles, each in this order.
        assertEquals(Arrays.asList("Checking link...", "Downloading..."), titles.subList(0, 2));
        assertEquals(Arrays.asList("Download ready", "Download completed"), titles.subList(titles.size() - 2, titles.size()));
        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel("downloads"));
    }

    @Test
    public void httpErrorFailsWithItsMessageAndTheNextQueuedTaskStarts() throws Exception {
        queue(null, "next", "bad", "other");
        // HTTP 404 on the third video segment of bad.
        site.failures.put("/hls/bad/video_720_2.ts", 404);
        resume();
        // With two slots, bad and other start and next, queued first, waits.
        assertTrue(task("next").isQueued);
        ShadowJobService job = runJob("bad");

        assertTrue(task("bad").isFailed);
        assertEquals("File was not found (HTTP 404)", task("bad").status);
        // A 404 is final: the task fails with a message, the job asks for no reschedule, and its
        // slot goes to next.
        assertFalse(job.getIsRescheduleNeeded());
        waitFor(() -> pendingJob("next") != null);
        assertFalse(task("next").isQueued);
    }

    @Test
    public void serverErrorIsRetriedAndTheRerunSkipsSegmentsOnDisk() throws Exception {
        queue(null, "r1");
        site.failures.put("/hls/r1/video_720_2.ts", 500);
        // The delay on the failing segment gives the other segments time to reach the disk before
        // the run ends.
        site.delays.put("/hls/r1/video_720_2.ts", 600L);
        resume();
        ShadowJobService job = runJob("r1");

        DownloadTaskState t = task("r1");
        // A 500 asks for a reschedule and leaves the task not failed, with its progress kept.
        assertTrue(job.getIsRescheduleNeeded() && !t.isFailed);
        assertEquals("Network interrupted • Retrying...", t.status);
        assertTrue("progress kept: " + t.progress, t.progress > 0);
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < 4; i++) if (segment("r1", i).length() > 0) kept.add("/hls/r1/video_720_" + i + ".ts");
        assertFalse(kept.isEmpty());

        site.failures.clear();
        // Requests logged after this index belong to the rerun.
        int before = site.requests.size();
        runJob("r1");
        assertTrue(task("r1").status, task("r1").isCompleted);
        List<String> rerun = site.requests.subList(before, site.requests.size());
        // The rerun fetches none of the segments that were already on disk.
        assertTrue(rerun.toString(), Collections.disjoint(kept, rerun));
    }

    @Test
    public void pausedRunKeepsItsProgressAndIsNotRescheduled() throws Exception {
        // With audio, work remains after the held video segment, so the cancel always lands before the end.
        queue("video_720.m3u8", "q1", "s1", "s2");
        // The last video segment of s2 is held for 2.5 s, so the run is still downloading when the
        // pause arrives.
        site.delays.put("/hls/s2/video_720_3.ts", 2500L);
        resume();
        Object[] job = startJob("s2");
        // Waits for the stored progress, then pauses while the held segment keeps the run going.
        waitFor(() -> task("s2").progress >= 71);

        setPaused(ctx, "s2", true); // the pause button, then Android stops the cancelled job
        // false tells the system not to reschedule the stopped job, as JobService.onStopJob
        // defines it.
        assertFalse(((HDownloadJobService) job[0]).onStopJob((JobParameters) job[1]));
        waitFor(() -> "Paused".equals(task("s2").status));
        DownloadTaskState t = task("s2");
        assertTrue(t.isPaused && !t.isCompleted && !t.isFailed);
        assertTrue("progress kept: " + t.progress, t.progress >= 71);
        // The paused task's slot goes to q1, the task that waited.
        waitFor(() -> pendingJob("q1") != null);
    }

    @Test
    public void fullDiskFailsAtOnceWithoutRetry() throws Exception {
        // 100 blocks of 4096 bytes with 10 free is 40 KiB, too little for the download.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 100, 10, 10);
        queue(null, "d1");
        resume();
        ShadowJobService job = runJob("d1");

        assertTrue(task("d1").isFailed);
        assertEquals("Not enough storage. Free some space and retry.", task("d1").status);
        assertFalse(job.getIsRescheduleNeeded());
        // No segment was requested, so the run failed at the space check before downloading
        // anything.
        assertFalse(site.requests.toString(), site.requests.toString().contains(".ts"));
    }

    /**
     * Builds WorkerParameters by hand: runAttemptCount is attempt, and both executors run tasks on
     * the calling thread. The progress and foreground updaters add each Data or ForegroundInfo to
     * reports and return an already completed future. doWork is a suspend function, so runBlocking
     * runs it to its Result.
     */
    private Result runWorker(String id, int attempt, List<Object> reports) throws Exception {
        DownloadTaskState t = task(id);
        Data input = new Data.Builder().putString("download_id", id).putString("video_url", t.videoUrl)
                .putInt("threads", t.threadCount).build();
        SettableFuture<Void> done = SettableFuture.create();
        done.set(null);
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, new ArrayList<>(),
                new WorkerParameters.RuntimeExtras(), attempt, 0, Runnable::run, new WorkManagerTaskExecutor(Runnable::run), null,
                (c, uuid, data) -> { reports.add(data); return done; },
                (c, uuid, info) -> { reports.add(info); return done; });
        HlsDownloadWorker worker = new HlsDownloadWorker(ctx, params);
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> worker.doWork(cont));
    }

    @Test
    public void workerReportsProgressAndRetriesUpToEightRuns() throws Exception {
        queue(null, "w1");
        site.failures.put("/hls/w1/video_720_1.ts", 500);
        List<Object> reports = new CopyOnWriteArrayList<>();

        // The first run, at attempt 0, gets a 500 on segment 1 and returns retry with the retrying
        // status, after reporting progress and foreground info.
        assertEquals(Result.retry(), runWorker("w1", 0, reports));
        assertEquals("Network interrupted • Retrying...", task("w1").status);
        assertTrue(reports.stream().anyMatch(r -> r instanceof Data && "Downloading...".equals(((Data) r).getString("status"))));
        assertTrue(reports.stream().anyMatch(r -> r instanceof ForegroundInfo));

        // At runAttemptCount 8 the same error ends in failure, and the status shows the server
        // error and its code.
        assertEquals(Result.failure(), runWorker("w1", 8, reports));
        assertTrue(task("w1").isFailed);
        assertEquals("Server error (HTTP 500)", task("w1").status);
    }
}
