/*
 * Shared click handler whose slot picks the action. Slots 0 and 1 call the owning
 * ActiveDownloadAdapter's pause or remove action with a DownloadTaskState. Any other slot treats
 * owner as a MediaAdapter and arg as a DownloadedItem.
 */
package app.download;

import android.view.View;

import java.util.LinkedHashSet;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;

public final class ItemClickListener implements View.OnClickListener {
    public final int slot;
    public final RecyclerView.Adapter owner;
    public final Object arg;

    public ItemClickListener(RecyclerView.Adapter owner, Object arg, int slot) {
        this.slot = slot;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (this.slot) {
            case 0:
                ((ActiveDownloadAdapter) this.owner).pauseListener.invoke(((DownloadTaskState) this.arg));
                return;
            case 1:
                ((ActiveDownloadAdapter) this.owner).removeListener.invoke(((DownloadTaskState) this.arg));
                return;
            default:
                MediaAdapter mediaAdapter = (MediaAdapter) this.owner;
                DownloadedItem downloadedItem = (DownloadedItem) this.arg;
                // While the shared set is non-empty, a click toggles the item's selection.
                // Otherwise the secondary callback receives the item.
                if (!((LinkedHashSet) mediaAdapter.shared).isEmpty()) {
                    mediaAdapter.toggleSelection(downloadedItem);
                } else {
                    ((Function1) mediaAdapter.secondary).invoke(downloadedItem);
                }
                return;
        }
    }
}
