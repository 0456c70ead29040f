/*
 * Renders in-progress downloads in a RecyclerView. Each row shows a cleaned-up title, a status
 * line, a clamped progress bar and percentage, the language and downloaded size, the transfer
 * speed, and two buttons. items is read at bind time, so whoever assigns a new list must also
 * notify the adapter. Both button clicks go through ItemClickListener back to this adapter's pause
 * or remove action, carrying the row's DownloadTaskState.
 */
package app.download;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelor.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ActiveDownloadAdapter extends RecyclerView.Adapter {
    /**
     * A single red tint, reapplied to every progress bar on each bind.
     */
    public static final int progressColor = Color.rgb(255, 0, 0);
    /**
     * Starts empty so getItemCount returns 0 before any data arrives. Elements are cast to
     * DownloadTaskState when bound.
     */
    public List items = EmptyList.INSTANCE;
    public final DownloadTaskAction pauseListener;
    public final DownloadTaskAction removeListener;

    public ActiveDownloadAdapter(DownloadTaskAction pauseListener, DownloadTaskAction removeListener) {
        this.pauseListener = pauseListener;
        this.removeListener = removeListener;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        ActiveDownloadViewHolder holder = (ActiveDownloadViewHolder) itemHolder;
        Button button = holder.pauseButton;
        ProgressBar progressBar = holder.progressBar;
        DownloadTaskState task = (DownloadTaskState) this.items.get(position);
        TextView nameView = holder.nameView;
        String title = task.title;
        int progress = task.progress;
        boolean isCancelled = task.isCancelled;
        String language = task.language;
        boolean isPaused = task.isPaused;
        String status = task.status;
        // Underscores become spaces and the ends are trimmed, e.g. "_My_Show_" shows as "My Show".
        nameView.setText(StringsKt.trim(StringsKt.replace(title, "_", " ", false)).toString());
        TextView statusView = holder.statusView;
        boolean isFailed = task.isFailed;
        // Default speed text. It survives only when the task is paused.
        String speedText = "Paused";
        String statusText;
        // Branch order matters. Failure or cancellation shows the raw status even when paused. The
        // keyword checks ignore case and run in the order finish, check, prepar, so "checking,
        // finishing" shows "Finishing download...".
        if (isFailed || isCancelled) {
            statusText = status;
        } else if (isPaused) {
            statusText = "Paused";
        } else if (StringsKt.contains(status, "finish", true)) {
            statusText = "Finishing download...";
        } else if (StringsKt.contains(status, "check", true)) {
            statusText = "Checking link...";
        } else if (StringsKt.contains(status, "prepar", true)) {
            statusText = "Preparing download...";
        } else {
            // Any other non-blank status is shown as-is. A blank one falls back to
            // "Downloading...".
            if (!StringsKt.isBlank(status)) {
                statusText = status;
            } else {
                statusText = null;
            }
            if (statusText == null) {
                statusText = "Downloading...";
            }
        }
        statusView.setText(statusText);
        // Progress is clamped to 0..100, so 130 shows a full bar and "100%", and -5 shows an empty
        // bar and "0%".
        progressBar.setProgress(RangesKt.coerceIn(progress, 0, 100));
        progressBar.setProgressTintList(ColorStateList.valueOf(progressColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(872415231));
        holder.percentView.setText(RangesKt.coerceIn(progress, 0, 100) + "%");
        TextView infoView = holder.infoView;
        StringBuilder sb = new StringBuilder();
        // The language prefix is left out when blank or equal to "Default" in any letter case.
        if (!StringsKt.isBlank(language) && !language.equalsIgnoreCase("Default")) {
            sb.append(language);
            sb.append(" • ");
        }
        long downloadedBytes = task.downloadedBytes;
        String sizeText = "0 MB";
        // Sizes use 1024-based units. Locale.US keeps the decimal point a dot. Examples: 1,572,864
        // bytes gives "1.5 MB", 2,048 gives "2 KB", 500 gives "500 B", and zero or negative gives
        // "0 MB".
        if (downloadedBytes <= 0) {
            sizeText = "0 MB";
        } else {
            double kb = downloadedBytes / 1024.0d;
            double mb = kb / 1024.0d;
            double gb = mb / 1024.0d;
            if (gb >= 1.0d) {
                sizeText = String.format(Locale.US, "%.2f GB", Arrays.copyOf(new Object[]{Double.valueOf(gb)}, 1));
            } else if (mb >= 1.0d) {
                sizeText = String.format(Locale.US, "%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(mb)}, 1));
            } else if (kb >= 1.0d) {
                sizeText = String.format(Locale.US, "%.0f KB", Arrays.copyOf(new Object[]{Double.valueOf(kb)}, 1));
            } else {
                sizeText = downloadedBytes + " B";
            }
        }
        sb.append(sizeText);
        infoView.setText(sb.toString());
        TextView speedView = holder.speedView;
        // A running task with zero or negative speed shows "Starting...". Otherwise the speed uses
        // the same unit steps, e.g. 3,145,728 gives "3.0 MB/s".
        if (!isPaused) {
            long speed = task.speedBytesPerSecond;
            speedText = "Starting...";
            if (speed > 0) {
                double kb = speed / 1024.0d;
                double mb = kb / 1024.0d;
                double gb = mb / 1024.0d;
                if (gb >= 1.0d) {
                    speedText = String.format(Locale.US, "%.2f GB/s", Arrays.copyOf(new Object[]{Double.valueOf(gb)}, 1));
                } else if (mb >= 1.0d) {
                    speedText = String.format(Locale.US, "%.1f MB/s", Arrays.copyOf(new Object[]{Double.valueOf(mb)}, 1));
                } else if (kb >= 1.0d) {
                    speedText = String.format(Locale.US, "%.0f KB/s", Arrays.copyOf(new Object[]{Double.valueOf(kb)}, 1));
                } else {
                    speedText = speed + " B/s";
                }
            }
        }
        speedView.setText(speedText);
        boolean interrupted = StringsKt.contains(status, "interrupted", true);
        boolean internetLost = StringsKt.contains(status, "internet", true);
        // Retry takes precedence over Resume, so a paused task whose status mentions "interrupted"
        // or "internet" still shows Retry. All three labels call the same pause action, which
        // receives the task and has to tell the cases apart from its fields.
        button.setText((isFailed || isCancelled || interrupted || internetLost) ? "Retry" : isPaused ? "Resume" : "Pause");
        // Listeners are rebuilt on every bind so a recycled row acts on the task now at its
        // position. Slot 0 is pause and slot 1 is remove.
        button.setOnClickListener(new ItemClickListener(this, task, 0));
        holder.removeButton.setOnClickListener(new ItemClickListener(this, task, 1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_active_download, viewGroup, false);
        Intrinsics.checkNotNull(view);
        return new ActiveDownloadViewHolder(view);
    }
}
