/*
 * Long-press handler tied to one downloaded item: each long press toggles that item's selection on
 * the owning adapter and reports the event consumed.
 */
package app.download;

import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final DownloadedItem item;
    public final MediaAdapter owner;

    public ItemLongClickListener(MediaAdapter owner, DownloadedItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View v) {
        owner.toggleSelection(item);
        return true;
    }
}
