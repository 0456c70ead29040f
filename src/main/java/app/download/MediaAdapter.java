package app.download;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

// Variant 0 lists downloaded videos, variant 1 lists player settings rows.
public final class MediaAdapter extends y3.v_2 {

    /**
     * items is a List of DownloadedItem in variant 0 and a String[] of titles in variant 1; shared
     * is the selected-id set in variant 0 and the settings view in variant 1.
     */
    public final int variant;
    public final Object items;
    public final Serializable secondary;
    public final Serializable tertiary;
    public final Object shared;

    /**
     * secondary is kept for the download list; tertiary receives the selection count after each
     * toggle.
     */
    public MediaAdapter(List items, o9.d1_2 secondary, o9.d1_2 tertiary) {
        super();
        variant = 0;
        this.items = items;
        this.secondary = secondary;
        this.tertiary = tertiary;
        shared = new LinkedHashSet<>();
    }

    @Override
    public final int a() {
        switch (variant) {
            case 0:
                return ((List) items).size();
            default:
                return ((String[]) items).length;
        }
    }

    @Override
    public long b(int i) {
        switch (variant) {
            case 1:
                // Settings rows use their position as a stable id.
                return i;
            default:
                return super.b(i);
        }
    }

    @Override
    public final void c(y3.u0_2 holder, int i) {
        switch (this.variant) {
            case 0: {
                DownloadViewHolder viewHolder = (DownloadViewHolder) holder;
                ImageView playButton = viewHolder.playButton;
                View itemView = viewHolder.a;
                ImageView thumbnail = viewHolder.thumbnail;
                DownloadedItem item = (DownloadedItem) ((List) items).get(i);
                String downloadId = item.downloadId;
                // Selected rows are dimmed, slightly shrunk and show a check mark instead of the
                // play icon.
                boolean includes = ((LinkedHashSet) shared).contains(downloadId);
                // Underscores become spaces and the ends are trimmed, so "My_Clip_" shows as "My
                // Clip".
                viewHolder.nameView.setText(m9.j_2.F0(m9.s_2.h0(item.name, "_", " ")).toString());
                TextView textView = viewHolder.infoView;
                StringBuilder fileSizeFormat = new StringBuilder();
                long sizeBytes = item.size;
                String sizeText;
                // Zero or negative size is shown as unknown. Units are 1024-based: 1536 bytes
                // gives "1.5 KB", 1610612736 gives "1.50 GB".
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
                        .append(DateFormat.getDateInstance(2).format(new Date(item.dateAdded * 1000L))).toString());
                viewHolder.typeView.setText("Video");
                playButton.setVisibility(0);
                String thumbnailPath = item.thumbnailPath;
                File thumbnailFile = null;
                if (thumbnailPath != null) {
                    File candidate = new File(thumbnailPath);
                    // A missing or zero-length thumbnail file falls back to the placeholder icon.
                    if (candidate.exists() && candidate.length() > 0L) {
                        thumbnailFile = candidate;
                    }
                }
                if (thumbnailFile != null) {
                    com.bumptech.glide.n_2 with = com.bumptech.glide.b_2.c(thumbnail);
                    with.getClass();
                    v5.a_2 request = new com.bumptech.glide.k_2(with.k, with, Drawable.class, with.l).y(thumbnailFile);
                    request.getClass();
                    n5.n_2 downsample = n5.n_2.d;
                    com.bumptech.glide.k_2 builder = (com.bumptech.glide.k_2) ((com.bumptech.glide.k_2) ((com.bumptech.glide.k_2) request.r(new n5.h()))
                            .j()).e();
                    builder.getClass();
                    z5.m_2.a();
                    z5.f_2.b(thumbnail);
                    v5.a_2 options;
                    // Apply the transformation that matches the view's scale type
                    if (!v5.a_2.g(builder.k, 2048) && thumbnail.getScaleType() != null) {
                        switch (thumbnail.getScaleType()) {
                            case CENTER_CROP:
                                options = builder.clone().h(downsample, new n5.h());
                                break;
                            case CENTER_INSIDE:
                                options = builder.clone().h(n5.n_2.c, new n5.i());
                                options.z = true;
                                break;
                            case FIT_CENTER:
                            case FIT_START:
                            case FIT_END:
                                options = builder.clone().h(n5.n_2.b, new n5.u_2());
                                options.z = true;
                                break;
                            case FIT_XY:
                                options = builder.clone().h(n5.n_2.c, new n5.i());
                                options.z = true;
                                break;
                            default:
                                options = builder;
                                break;
                        }
                    } else {
                        options = builder;
                    }
                    com.bumptech.glide.e glideContext = builder.E;
                    Class cls = builder.D;
                    glideContext.c.getClass();
                    w5.a_2 viewTarget;
                    if (Bitmap.class.equals(cls)) {
                        viewTarget = new w5.a_2(thumbnail, 0);
                    } else {
                        if (!Drawable.class.isAssignableFrom(cls)) {
                            throw new IllegalArgumentException("Unhandled class: " + cls
                                    + ", try .as*(Class).transcode(ResourceTranscoder)");
                        }
                        viewTarget = new w5.a_2(thumbnail, 1);
                    }
                    builder.x(viewTarget, options);
                } else {
                    com.bumptech.glide.n_2 with2 = com.bumptech.glide.b_2.c(thumbnail);
                    with2.getClass();
                    // Clearing any pending load stops a recycled row from later receiving a
                    // thumbnail meant for another item.
                    with2.l(new com.bumptech.glide.l_2(thumbnail));
                    thumbnail.setImageResource(R.drawable.video_library_24px);
                }
                itemView.setAlpha(includes ? 0.72f : 1.0f);
                itemView.setScaleX(includes ? 0.985f : 1.0f);
                itemView.setScaleY(includes ? 0.985f : 1.0f);
                if (includes) {
                    playButton.setImageResource(R.drawable.ic_selection_check);
                } else {
                    // Restores the row's own copy of the play icon after a selection check mark.
                    playButton.setImageDrawable(viewHolder.playDrawable);
                }
                itemView.setOnClickListener(new ItemClickListener(this, item, 2));
                itemView.setOnLongClickListener(new ItemLongClickListener(this, item));
                return;
            }
            default: {
                u3.n_2 settingsHolder = (u3.n_2) holder;
                View view = settingsHolder.a;
                // Disabled rows get zero size instead of being removed so positions stay aligned
                // with the arrays.
                if (isItemEnabled(i)) {
                    view.setLayoutParams(new y3.f0_2(-1, -2));
                } else {
                    view.setLayoutParams(new y3.f0_2(0, 0));
                }
                TextView titleView = settingsHolder.u;
                ImageView iconView = settingsHolder.w;
                TextView subtitleView = settingsHolder.v;
                titleView.setText(((String[]) items)[i]);
                // A null subtitle or icon hides that view; it is not made visible again for a
                // non-null entry on a reused holder.
                String str = ((String[]) this.secondary)[i];
                if (str == null) {
                    subtitleView.setVisibility(8);
                } else {
                    subtitleView.setText(str);
                }
                Drawable drawable = ((Drawable[]) tertiary)[i];
                if (drawable == null) {
                    iconView.setVisibility(8);
                } else {
                    iconView.setImageDrawable(drawable);
                }
                return;
            }
        }
    }

    @Override
    public final y3.u0_2 d(ViewGroup viewGroup) {
        switch (variant) {
            case 0: {
                View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download, viewGroup, false);
                f9.h.b(inflate);
                return new DownloadViewHolder(inflate);
            }
            default: {
                u3.r_2 settingsView = (u3.r_2) this.shared;
                View inflate = LayoutInflater.from(settingsView.getContext())
                        .inflate(R.layout.exo_styled_settings_list_item, viewGroup, false);
                return new u3.n_2(settingsView, inflate);
            }
        }
    }

    /**
     * With no player every row is disabled; row 0 needs command 13, row 1 needs commands 30 and
     * 29, any other row is always enabled.
     */
    public boolean isItemEnabled(int i) {
        u3.r_2 settingsView = (u3.r_2) this.shared;
        j1.p0_2 player = settingsView.A0;
        if (player == null) {
            return false;
        }
        if (i != 0) {
            if (i != 1) {
                return true;
            }
            return ((h1.b_2) player).c(30) && ((h1.b_2) settingsView.A0).c(29);
        }
        return ((h1.b_2) player).c(13);
    }

    public void toggleSelection(DownloadedItem item) {
        AbstractCollection selectedIds = (LinkedHashSet) this.shared;
        String downloadId = item.downloadId;
        // add returns false for an id already present, so a second toggle removes it.
        if (!selectedIds.add(downloadId)) {
            selectedIds.remove(downloadId);
        }
        a.b();
        ((o9.d1_2) tertiary).a(selectedIds.size());
    }

    public MediaAdapter(u3.r_2 settingsView, String[] items, Drawable[] tertiary) {
        super();
        variant = 1;
        shared = settingsView;
        this.items = items;
        // Subtitles start as all null, one slot per title.
        secondary = new String[items.length];
        this.tertiary = tertiary;
    }
}
