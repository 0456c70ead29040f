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

/**
 * Binds the list of active download states; replace items as a whole list to change what is shown.
 */
public final class ActiveDownloadAdapter extends RecyclerView.Adapter {
    public static final int errorColor = Color.rgb(255, 0, 0);
    public List items = EmptyList.INSTANCE;
    public final DownloadTaskAction pauseListener;
    public final DownloadTaskAction removeListener;

    public ActiveDownloadAdapter(DownloadTaskAction downloadTaskAction, DownloadTaskAction downloadTaskAction2) {
        this.pauseListener = downloadTaskAction;
        this.removeListener = downloadTaskAction2;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int i) {
        ActiveDownloadViewHolder activeDownloadViewHolder = (ActiveDownloadViewHolder) itemHolder;
        Button button = activeDownloadViewHolder.pauseButton;
        ProgressBar progressBar = activeDownloadViewHolder.progressBar;
        DownloadTaskState downloadTaskState = (DownloadTaskState) this.items.get(i);
        TextView nameView = activeDownloadViewHolder.nameView;
        String title = downloadTaskState.title;
        int progress = downloadTaskState.progress;
        boolean isCancelled = downloadTaskState.isCancelled;
        String language = downloadTaskState.language;
        boolean isPaused = downloadTaskState.isPaused;
        String status = downloadTaskState.status;
        nameView.setText(StringsKt.trim(StringsKt.replace(title, "_", " ", false)).toString());
        TextView statusView = activeDownloadViewHolder.statusView;
        boolean z = downloadTaskState.isFailed;
        String speedText = "Paused";
        String statusText;
        // Failed or cancelled downloads show the raw status; otherwise keywords are matched
        // case-insensitively in a fixed order, and the first match wins.
        if (z || isCancelled) {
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
            // A blank status falls back to "Downloading...".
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
        // Progress is clamped to 0 to 100 for both the bar and the label, so outside values are
        // not shown.
        progressBar.setProgress(RangesKt.coerceIn(progress, 0, 100));
        progressBar.setProgressTintList(ColorStateList.valueOf(errorColor));
        // Packed ARGB value for the bar background tint.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(872415231));
        activeDownloadViewHolder.percentView.setText(RangesKt.coerceIn(progress, 0, 100) + "%");
        TextView infoView = activeDownloadViewHolder.infoView;
        StringBuilder sb = new StringBuilder();
        if (!StringsKt.isBlank(language) && !language.equalsIgnoreCase("Default")) {
            sb.append(language);
            sb.append(" • ");
        }
        long j = downloadTaskState.downloadedBytes;
        String string = "0 MB";
        if (j <= 0) {
            string = "0 MB";
        } else {
            // Binary units with the largest unit at or above 1. Example: 1572864 bytes is 1.5 MB,
            // and 0 or negative byte counts show "0 MB".
            double d = j / 1024.0d;
            double d2 = d / 1024.0d;
            double d3 = d2 / 1024.0d;
            if (d3 >= 1.0d) {
                string = String.format(Locale.US, "%.2f GB", Arrays.copyOf(new Object[]{Double.valueOf(d3)}, 1));
            } else if (d2 >= 1.0d) {
                string = String.format(Locale.US, "%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(d2)}, 1));
            } else if (d >= 1.0d) {
                string = String.format(Locale.US, "%.0f KB", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1));
            } else {
                string = j + " B";
            }
        }
        sb.append(string);
        infoView.setText(sb.toString());
        TextView textView = activeDownloadViewHolder.speedView;
        // Paused rows show "Paused"; a speed of 0 or less shows "Starting...".
        if (!isPaused) {
            long j2 = downloadTaskState.speedBytesPerSecond;
            speedText = "Starting...";
            if (j2 > 0 && j2 > 0) {
                double d = j2 / 1024.0d;
                double d2 = d / 1024.0d;
                double d3 = d2 / 1024.0d;
                if (d3 >= 1.0d) {
                    speedText = String.format(Locale.US, "%.2f GB/s", Arrays.copyOf(new Object[]{Double.valueOf(d3)}, 1));
                } else if (d2 >= 1.0d) {
                    speedText = String.format(Locale.US, "%.1f MB/s", Arrays.copyOf(new Object[]{Double.valueOf(d2)}, 1));
                } else if (d >= 1.0d) {
                    speedText = String.format(Locale.US, "%.0f KB/s", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1));
                } else {
                    speedText = j2 + " B/s";
                }
            }
        }
        textView.setText(speedText);
        boolean interrupted = StringsKt.contains(status, "interrupted", true);
        boolean internetLost = StringsKt.contains(status, "internet", true);
        // Failed, cancelled, interrupted or lost-connection rows show Retry. All of them use the
        // same pause listener, which decides what to do.
        button.setText((z || isCancelled || interrupted || internetLost) ? "Retry" : isPaused ? "Resume" : "Pause");
        // Listeners are set again on every bind, so a recycled row acts on its current item.
        button.setOnClickListener(new ItemClickListener(this, downloadTaskState, 0));
        activeDownloadViewHolder.removeButton.setOnClickListener(new ItemClickListener(this, downloadTaskState, 1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_active_download, viewGroup, false);
        Intrinsics.checkNotNull(inflate);
        return new ActiveDownloadViewHolder(inflate);
    }
}
