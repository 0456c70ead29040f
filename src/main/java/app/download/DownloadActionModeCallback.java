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

/**
 * Contextual action bar for the downloads list; selection state lives in the adapter's host set,
 * keyed by downloadId.
 */
public final class DownloadActionModeCallback implements ActionMode.Callback {
    public final DA downloadsFragment;

    public DownloadActionModeCallback(DA downloadsFragment) {
        this.downloadsFragment = downloadsFragment;
    }

    @Override // android.view.ActionMode.Callback
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        Intrinsics.checkNotNullParameter(menuItem, "item");
        int itemId = menuItem.getItemId();
        DA downloadsFragment = this.downloadsFragment;
        // Item 1 selects every download, item 2 deletes the selected ones.
        if (itemId != 1) {
            if (itemId != 2) {
                return false;
            }
            MediaAdapter mediaAdapter = downloadsFragment.adapter;
            List<DownloadedItem> list = null;
            if (mediaAdapter != null) {
                // Keeps adapter order, so a single-item dialog names the first selected download
                // as listed.
                Iterable iterable = (List) mediaAdapter.items;
                ArrayList arrayList = new ArrayList();
                for (Object obj : iterable) {
                    if (((LinkedHashSet) mediaAdapter.shared).contains(((DownloadedItem) obj).downloadId)) {
                        arrayList.add(obj);
                    }
                }
                list = arrayList;
            }
            // A missing adapter is treated as an empty selection, so no dialog is shown.
            if (list == null) {
                list = (List) EmptyList.INSTANCE;
            }
            if (!list.isEmpty()) {
                // One selection shows its own name; two or more show a count, e.g. "3 downloads".
                String name = list.size() == 1 ? list.get(0).name : list.size() + " downloads";
                AlertDialog.Builder builder = new AlertDialog.Builder(downloadsFragment);
                builder.setTitle("Delete download" + (list.size() > 1 ? "s" : "") + '?');
                builder.setMessage(name + " and all related offline video/audio segments will be removed.");
                builder.setNegativeButton("Cancel", null);
                // Deletion happens only after the user confirms; the listener gets the list built
                // here.
                builder.setPositiveButton("Delete", new DeleteConfirmListener(list, downloadsFragment));
                builder.create().show();
            }
        } else {
            MediaAdapter mediaAdapter2 = downloadsFragment.adapter;
            if (mediaAdapter2 != null) {
                // Clearing first means select-all replaces the selection rather than adding to it;
                // duplicate ids collapse in the set.
                LinkedHashSet linkedHashSet = (LinkedHashSet) mediaAdapter2.shared;
                linkedHashSet.clear();
                Iterator iterator = ((List) mediaAdapter2.items).iterator();
                while (iterator.hasNext()) {
                    linkedHashSet.add(((DownloadedItem) iterator.next()).downloadId);
                }
                // The adapter is refreshed before the selected count is reported.
                mediaAdapter2.notifyDataSetChanged();
                ((Function1) mediaAdapter2.tertiary).invoke(linkedHashSet.size());
            }
        }
        return true;
    }

    @Override // android.view.ActionMode.Callback
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        Intrinsics.checkNotNullParameter(menu, "menu");
        menu.add(0, 1, 0, "Select all").setShowAsAction(1);
        menu.add(0, 2, 1, "Delete").setShowAsAction(1);
        return true;
    }

    @Override // android.view.ActionMode.Callback
    public final void onDestroyActionMode(ActionMode actionMode) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        DA downloadsFragment = this.downloadsFragment;
        // Clears the fragment's reference first so a closed mode is not reused.
        downloadsFragment.actionMode = null;
        MediaAdapter mediaAdapter = downloadsFragment.adapter;
        if (mediaAdapter != null) {
            LinkedHashSet linkedHashSet = (LinkedHashSet) mediaAdapter.shared;
            // An empty selection needs no refresh or count update.
            if (linkedHashSet.isEmpty()) {
                return;
            }
            linkedHashSet.clear();
            mediaAdapter.notifyDataSetChanged();
            ((Function1) mediaAdapter.tertiary).invoke(0);
        }
    }

    @Override // android.view.ActionMode.Callback
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        Intrinsics.checkNotNullParameter(actionMode, "mode");
        Intrinsics.checkNotNullParameter(menu, "menu");
        // Returning false tells the framework the menu was not changed.
        return false;
    }
}
