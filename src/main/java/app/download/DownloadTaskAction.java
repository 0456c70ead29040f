/*
 * Runs one of three actions on a download task, chosen by the action code. Code 0 toggles a
 * DownloadTaskState between retry or resume and pause, and code 1 deletes the task with its files;
 * both change the stored task and the running download through DA, then refresh the list. Code 2
 * only reads files and returns a DownloadedItem or null. The retry path rewrites stored tasks
 * while holding DownloadUtilsKt.LOCK, so its load, modify and save steps run as one unit against
 * other code taking that lock.
 */
package app.download;

import android.net.Uri;
import android.widget.Toast;

import com.lornelor.in.DA;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class DownloadTaskAction implements kotlin.jvm.functions.Function1 {
    public final int action;
    public final DA activity;

    public DownloadTaskAction(DA activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * This constructor always selects action 2; the scope argument is not stored.
     */
    public DownloadTaskAction(DA activity, kotlinx.coroutines.CoroutineScope scope) {
        this.action = 2;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0: {
                DA activity = this.activity;
                DownloadTaskState task = (DownloadTaskState) obj;
                Intrinsics.checkNotNullParameter(task, "task");
                // A failed or cancelled task, or one whose status text contains "interrupted" or
                // "internet" in any letter case, is restarted rather than paused or resumed.
                if (task.isFailed || task.isCancelled || StringsKt.contains(task.status, "interrupted", true) || StringsKt.contains(task.status, "internet", true)) {
                    String id = task.id;
                    synchronized (DownloadUtilsKt.LOCK) {
                        ArrayList tasks = (ArrayList) CollectionsKt.toMutableList(DownloadUtilsKt.loadTasks(activity));
                        Iterator it = tasks.iterator();
                        int index = 0;
                        // Finds the stored task's position by id and leaves -1 when none matches;
                        // in that case the stored list is left as is, but the download is still
                        // started.
                        while (true) {
                            if (it.hasNext()) {
                                if (((DownloadTaskState) it.next()).id.equals(id)) {
                                    break;
                                }
                                index++;
                            } else {
                                index = -1;
                                break;
                            }
                        }
                        if (index != -1) {
                            // The stored entry is replaced through DownloadTaskState.copy with the
                            // status "Queued" before the download service is started again.
                            tasks.set(index, DownloadTaskState.copy((DownloadTaskState) tasks.get(index), 0, 0L, 0L, "Queued", true, false, false, false, null, 132095));
                            DownloadUtilsKt.saveTasks(activity, tasks);
                        }
                    }
                    DownloadServiceController.Companion.startDownload(activity, task);
                    activity.refreshList();
                } else if (task.isPaused) {
                    String id = task.id;
                    String videoUrl = task.videoUrl;
                    if (StringsKt.isBlank(videoUrl)) {
                        Toast.makeText(activity, "Unable to resume this download", Toast.LENGTH_SHORT).show();
                    } else {
                        DownloadUtilsKt.setPaused(activity, id, false);
                        DownloadServiceController.Companion.startDownload(activity, task);
                        activity.refreshList();
                    }
                } else {
                    // Any other task is paused: the paused flag is stored, then the download is
                    // cancelled.
                    DownloadUtilsKt.setPaused(activity, task.id, true);
                    activity.cancelDownload(task.id);
                    activity.refreshList();
                }
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                DA activity = this.activity;
                DownloadTaskState task = (DownloadTaskState) obj;
                Intrinsics.checkNotNullParameter(task, "task");
                String id = task.id;
                // The download is cancelled before its folder is removed, and then the stored task
                // is dropped; a missing folder is skipped.
                activity.cancelDownload(id);
                File downloadDir = DownloadUtilsKt.getDownloadDir(activity, id);
                if (downloadDir.exists()) {
                    kotlin.io.FilesKt.deleteRecursively(downloadDir);
                }
                DownloadUtilsKt.removeTask(activity, id);
                activity.refreshList();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                DA activity = this.activity;
                DownloadTaskState task = (DownloadTaskState) obj;
                String outputUri = task.outputUri;
                String id = task.id;
                File file;
                // Use the recorded file:// output when it parses, else the default file in the download folder.
                resolve: {
                    if (outputUri != null) {
                        Object parsed;
                        try {
                            parsed = Uri.parse(outputUri);
                        } catch (Throwable e) {
                            parsed = kotlin.ResultKt.createFailure(e);
                        }
                        Uri uri = (Uri) (parsed instanceof kotlin.Result.Failure ? null : parsed);
                        if (uri != null) {
                            if (!Intrinsics.areEqual(uri.getScheme(), "file")) {
                                uri = null;
                            }
                            if (uri != null) {
                                String path = uri.getPath();
                                if (path != null) {
                                    file = new File(path);
                                    break resolve;
                                }
                            }
                        }
                    }
                    // Fallback used when outputUri is null, fails to parse, is not a file URI or
                    // has no path.
                    file = new File(DownloadUtilsKt.getDownloadDir(activity, id), ".0a93d8");
                }
                // Only an existing, non-empty output file yields an item; otherwise the method
                // returns null.
                if (file.exists() && file.length() > 0L) {
                    File downloadDir = DownloadUtilsKt.getDownloadDir(activity, id);
                    File extraFile = new File(DownloadUtilsKt.getDownloadDir(activity, id), ".b51c77");
                    // The extra file's path is passed on only when that file exists and is
                    // non-empty, and is null otherwise.
                    if (!extraFile.exists() || extraFile.length() <= 0L) {
                        extraFile = null;
                    }
                    String title = task.title;
                    // A blank title is shown as "Offline movie".
                    if (StringsKt.isBlank(title)) {
                        title = "Offline movie";
                    }
                    // The reported size is that of the whole download folder, not just the output
                    // file.
                    long folderSize = DownloadUtilsKt.folderSize(downloadDir);
                    // Date added is the folder's modification time in seconds; when that is 0 or
                    // less (for example 999 ms gives 0), the current time in seconds is used
                    // instead.
                    Long modifiedSeconds = Long.valueOf(downloadDir.lastModified() / 1000L);
                    if (modifiedSeconds.longValue() <= 0L) {
                        modifiedSeconds = null;
                    }
                    long dateAdded = modifiedSeconds != null ? modifiedSeconds.longValue() : System.currentTimeMillis() / 1000L;
                    return new DownloadedItem(title, folderSize, dateAdded, Uri.fromFile(file), id, extraFile != null ? extraFile.getAbsolutePath() : null);
                }
                return null;
            }
        }
    }
}
