/*
 * Works in two modes chosen by the constructor, keeping mode-dependent data in untyped fields that
 * each method casts according to variant. The list constructor binds DownloadedItem rows into
 * DownloadViewHolder and keeps the selected download ids in shared. ItemClickListener and
 * ItemLongClickListener are attached to each row, and toggleSelection updates the selection,
 * rebinds every row and reports the new count through tertiary. The PlayerControlView constructor
 * binds settings rows into SettingViewHolder, collapsing rows whose player command is unavailable.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lornelor.R;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Variant 0 lists downloaded videos, variant 1 lists player settings rows.
public final class MediaAdapter extends RecyclerView.Adapter {

    /**
     * Fixed by the constructor that ran; every cast below depends on it, so the field types must
     * match the variant.
     */
    public final int variant;
    public final Object items;
    /**
     * Variant 0: the second Function1 passed in; variant 1: one subtitle per title, all null at
     * first.
     */
    public final Object secondary;
    /**
     * Variant 0: the callback receiving the selected count; variant 1: icons indexed like the
     * titles.
     */
    public final Object tertiary;
    /**
     * Variant 0: the set of selected download ids, in insertion order; variant 1: the owning
     * PlayerControlView.
     */
    public final Object shared;

    public MediaAdapter(List items, Function1 secondary, Function1 tertiary) {
        super();
        variant = 0;
        this.items = items;
        this.secondary = secondary;
        this.tertiary = tertiary;
        shared = new LinkedHashSet<>();
    }

    @Override
    public final int getItemCount() {
        switch (variant) {
            case 0:
                return ((List) items).size();
            default:
                return ((String[]) items).length;
        }
    }

    @Override
    public long getItemId(int position) {
        switch (variant) {
            case 1:
                // Settings rows use their position as a stable id; the download list keeps the
                // default NO_ID.
                return position;
            default:
                return super.getItemId(position);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.variant) {
            case 0: {
                DownloadViewHolder viewHolder = (DownloadViewHolder) holder;
                ImageView playButton = viewHolder.playButton;
                View itemView = viewHolder.itemView;
                ImageView thumbnail = viewHolder.thumbnail;
                DownloadedItem item = (DownloadedItem) ((List) items).get(position);
                String downloadId = item.downloadId;
                // Selection is keyed by downloadId, not by position.
                boolean selected = ((LinkedHashSet) shared).contains(downloadId);
                // Underscores become spaces and the ends are trimmed, so "_My_Video_" shows as "My
                // Video".
                viewHolder.nameView.setText(StringsKt.trim(StringsKt.replace(item.name, "_", " ", false)).toString());
                TextView textView = viewHolder.infoView;
                StringBuilder fileSizeFormat = new StringBuilder();
                long sizeBytes = item.size;
                String sizeText;
                // Zero or negative sizes show "Unknown size"; otherwise the largest unit that
                // reaches 1 is used, in steps of 1024. For example, 1,572,864 bytes gives "1.50
                // MB", 1536 gives "1.5 KB" and 512 gives "512 B". Locale.US keeps a dot as the
                // decimal mark.
                if (sizeBytes <= 0L) {
                    sizeText = "Unknown size";
                } else {
                    double kilobytes = sizeBytes / 1024.0;
                    double megabytes = kilobytes / 1024.0;
                    double gigabytes = megabytes / 1024.0;
                    sizeText = gigabytes >= 1.0
                            ? String.format(Locale.US, "%.2f GB",
                            Arrays.copyOf(new Object[]{Double.valueOf(gigabytes)}, 1))
                            : megabytes >= 1.0
                            ? String.format(Locale.US, "%.2f MB",
                            Arrays.copyOf(new Object[]{Double.valueOf(megabytes)}, 1))
                            : kilobytes >= 1.0
                            ? String.format(Locale.US, "%.1f KB", Arrays.copyOf(new Object[]{Double.valueOf(kilobytes)}, 1))
                            : sizeBytes + " B";
                }
                textView.setText(fileSizeFormat.append(sizeText).append(" • ")
                        .append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(item.dateAdded * 1000L))).toString());
                viewHolder.typeView.setText("Video");
                playButton.setVisibility(View.VISIBLE);
                String thumbnailPath = item.thumbnailPath;
                File thumbnailFile = null;
                if (thumbnailPath != null) {
                    File candidate = new File(thumbnailPath);
                    // A missing or empty file counts as no thumbnail.
                    if (candidate.exists() && candidate.length() > 0L) {
                        thumbnailFile = candidate;
                    }
                }
                if (thumbnailFile != null) {
                    com.bumptech.glide.RequestManager requestManager = com.bumptech.glide.Glide.with(thumbnail);
                    requestManager.getClass();
                    // The thumbnail is center-cropped; into() also replaces a load still pending
                    // on this recycled row.
                    requestManager.load(thumbnailFile).transform(new CenterCrop()).into(thumbnail);
                } else {
                    com.bumptech.glide.RequestManager clearingManager = com.bumptech.glide.Glide.with(thumbnail);
                    clearingManager.getClass();
                    // clear cancels any Glide load still pending for this recycled row, so an
                    // older thumbnail cannot land over the placeholder icon.
                    clearingManager.clear(thumbnail);
                    thumbnail.setImageResource(R.drawable.video_library_24px);
                }
                // Selected rows dim to 72% and shrink to 98.5%; unselected values are set
                // explicitly because rows are recycled.
                itemView.setAlpha(selected ? 0.72f : 1.0f);
                itemView.setScaleX(selected ? 0.985f : 1.0f);
                itemView.setScaleY(selected ? 0.985f : 1.0f);
                if (selected) {
                    playButton.setImageResource(R.drawable.ic_selection_check);
                } else {
                    // Restores the play icon in place of a check mark the recycled row may still
                    // carry.
                    playButton.setImageDrawable(viewHolder.playDrawable);
                }
                // Listeners are rebound on every bind so that each row refers to its current item.
                itemView.setOnClickListener(new ItemClickListener(this, item, 2));
                itemView.setOnLongClickListener(new ItemLongClickListener(this, item));
                return;
            }
            default: {
                SettingViewHolder settingsHolder = (SettingViewHolder) holder;
                View view = settingsHolder.itemView;
                // A row whose command is unavailable gets 0×0 layout params, so it takes no space
                // while still being counted.
                if (isItemEnabled(position)) {
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                }
                TextView titleView = settingsHolder.mainTextView;
                ImageView iconView = settingsHolder.iconView;
                TextView subtitleView = settingsHolder.subTextView;
                titleView.setText(((String[]) items)[position]);
                String subtitle = ((String[]) this.secondary)[position];
                // A null subtitle hides the subtitle line, and a null icon hides the icon view.
                if (subtitle == null) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setText(subtitle);
                }
                Drawable drawable = ((Drawable[]) tertiary)[position];
                if (drawable == null) {
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setImageDrawable(drawable);
                }
                return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (variant) {
            case 0: {
                View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download, viewGroup, false);
                Intrinsics.checkNotNull(inflate);
                return new DownloadViewHolder(inflate);
            }
            default: {
                // The settings view's context is used for inflation instead of the parent's.
                PlayerControlView settingsView = (PlayerControlView) this.shared;
                View inflate = LayoutInflater.from(settingsView.getContext())
                        .inflate(R.layout.exo_styled_settings_list_item, viewGroup, false);
                return new SettingViewHolder(settingsView, inflate);
            }
        }
    }

    /**
     * Row 0 needs speed and pitch control, and row 1 needs both track listing and track selection;
     * every other row is enabled. With no player attached, every row is disabled.
     */
    public boolean isItemEnabled(int position) {
        PlayerControlView settingsView = (PlayerControlView) this.shared;
        Player player = settingsView.getPlayer();
        if (player == null) {
            return false;
        }
        if (position != 0) {
            if (position != 1) {
                return true;
            }
            return player.isCommandAvailable(Player.COMMAND_GET_TRACKS) && settingsView.getPlayer().isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS);
        }
        return player.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH);
    }

    public void toggleSelection(DownloadedItem item) {
        AbstractCollection selectedIds = (LinkedHashSet) this.shared;
        String downloadId = item.downloadId;
        // add returns false when the id is already present, so each call toggles: an absent id is
        // added and a present one is removed.
        if (!selectedIds.add(downloadId)) {
            selectedIds.remove(downloadId);
        }
        // Every row is rebound because a selection change alters the look of rows.
        notifyDataSetChanged();
        ((Function1) tertiary).invoke(selectedIds.size());
    }

    public MediaAdapter(PlayerControlView settingsView, String[] items, Drawable[] tertiary) {
        super();
        variant = 1;
        shared = settingsView;
        this.items = items;
        // Starts with every entry null, so subtitle lines stay hidden until entries are set.
        secondary = new String[items.length];
        this.tertiary = tertiary;
    }
}
