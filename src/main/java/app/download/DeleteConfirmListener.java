/*
 * Deletes the selected downloaded items once the user confirms the dialog, then refreshes the
 * activity and reports the outcome in a toast. For each DownloadedItem it recursively removes that
 * download's folder. It drops the stored task only when the folder was already gone or fully
 * deleted, so an item whose deletion failed keeps its task.
 */
package app.download;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.lornelor.in.DA;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final List items;
    public final DA activity;

    public DeleteConfirmListener(List items, DA activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DA activity = this.activity;
        List items = this.items;
        Iterator it = items.iterator();
        int deleted = 0;
        while (it.hasNext()) {
            String downloadId = ((DownloadedItem) it.next()).downloadId;
            Intrinsics.checkNotNullParameter(activity, "context");
            File downloadDir = DownloadUtilsKt.getDownloadDir(activity, downloadId);
            if (!downloadDir.exists() || kotlin.io.FilesKt.deleteRecursively(downloadDir)) {
                DownloadUtilsKt.removeTask(activity, downloadId);
                deleted++;
            }
        }
        // Any open selection action mode is closed before the title and list are refreshed.
        ActionMode actionMode = activity.actionMode;
        if (actionMode != null) {
            actionMode.finish();
        }
        activity.updateTitle();
        // The deleted rows leave the downloaded list.
        activity.refreshList();
        int size = items.size();
        // Examples: 3 of 3 deleted gives "3 downloads deleted", 1 of 1 gives "Download deleted",
        // and 2 of 3 gives "2 of 3 downloads deleted".
        String message = deleted == size ? deleted == 1 ? "Download deleted" : deleted + " downloads deleted" : deleted + " of " + size + " downloads deleted";
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
