/*
 * Runs the contextual action bar over a downloads list. It adds Select all and Delete items,
 * selects every listed download or asks before deleting the chosen ones, and clears the selection
 * when the mode ends. The selection is the adapter's shared LinkedHashSet of download ids, and
 * each change is reported to the adapter's tertiary callback as a count. On confirm, the dialog's
 * Delete button hands the selected list to DeleteConfirmListener.
 */
package app.download;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.lornelor.in.DA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadActionModeCallback implements ActionMode.Callback {
    public final DA activity;

    public DownloadActionModeCallback(DA activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        Intrinsics.checkNotNullParameter(menuItem, "item");
        int itemId = menuItem.getItemId();
        DA activity = this.activity;
        // Item 1 selects every download, item 2 deletes the selected ones.
        if (itemId != 1) {
            // Any other item id returns false, so the click is left unhandled here.
            if (itemId != 2) {
                return false;
            }
            // Builds the selection by filtering the adapter's items in list order against the id
            // set, so it follows display order rather than the order items were picked.
            MediaAdapter mediaAdapter = activity.adapter;
            List<DownloadedItem> list = null;
            if (mediaAdapter != null) {
                Iterable items = (List) mediaAdapter.items;
                ArrayList selected = new ArrayList();
                for (Object item : items) {
                    if (((LinkedHashSet) mediaAdapter.shared).contains(((DownloadedItem) item).downloadId)) {
                        selected.add(item);
                    }
                }
                list = selected;
            }
            // A missing adapter yields an empty list, which the isEmpty check turns into a no-op;
            // the click still counts as handled.
            if (list == null) {
                list = (List) EmptyList.INSTANCE;
            }
            if (!list.isEmpty()) {
                // Wording follows the count: one item uses its own name and the title "Delete
                // download?"; three items give "3 downloads" and "Delete downloads?".
                String name = list.size() == 1 ? list.get(0).name : list.size() + " downloads";
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Delete download" + (list.size() > 1 ? "s" : "") + '?');
                builder.setMessage(name + " and all related offline video/audio segments will be removed.");
                builder.setNegativeButton("Cancel", null);
                // Nothing is removed until the user confirms; Cancel only closes the dialog.
                builder.setPositiveButton("Delete", new DeleteConfirmListener(list, activity));
                builder.create().show();
            }
        } else {
            MediaAdapter mediaAdapter = activity.adapter;
            if (mediaAdapter != null) {
                LinkedHashSet selectedIds = (LinkedHashSet) mediaAdapter.shared;
                // Clearing before re-adding makes the set equal exactly the current item ids,
                // dropping ids of items no longer listed.
                selectedIds.clear();
                Iterator iterator = ((List) mediaAdapter.items).iterator();
                while (iterator.hasNext()) {
                    selectedIds.add(((DownloadedItem) iterator.next()).downloadId);
                }
                // Redraws all rows so their selected state shows, then reports the new selection
                // count through tertiary.
                mediaAdapter.notifyDataSetChanged();
                ((Function1) mediaAdapter.tertiary).invoke(selectedIds.size());
            }
        }
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        Intrinsics.checkNotNullParameter(menu, "menu");
        // Ids 1 and 2 must match those tested in onActionItemClicked; the order argument puts
        // Select all before Delete.
        menu.add(0, 1, 0, "Select all").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 1, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        DA activity = this.activity;
        // Clears the activity's reference first so a closed mode is not reused.
        activity.actionMode = null;
        MediaAdapter mediaAdapter = activity.adapter;
        if (mediaAdapter != null) {
            LinkedHashSet selectedIds = (LinkedHashSet) mediaAdapter.shared;
            // With nothing selected there is nothing to redraw, so the redraw and the zero-count
            // callback are skipped.
            if (selectedIds.isEmpty()) {
                return;
            }
            selectedIds.clear();
            mediaAdapter.notifyDataSetChanged();
            ((Function1) mediaAdapter.tertiary).invoke(0);
        }
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        Intrinsics.checkNotNullParameter(menu, "menu");
        // Returning false tells the framework the menu was not changed.
        return false;
    }
}
