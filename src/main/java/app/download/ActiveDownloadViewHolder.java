/*
 * Looks up the eight views of one active-download row once, so binding does not search the layout
 * each time. Every lookup is null-checked in the constructor. A layout missing any of the ids
 * therefore fails when the holder is created, not later during binding.
 */
package app.download;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelor.R;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class ActiveDownloadViewHolder extends RecyclerView.ViewHolder {
    public final Button pauseButton;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final TextView percentView;
    public final TextView infoView;
    public final TextView speedView;
    public final Button removeButton;
    public final TextView nameView;

    /**
     * rowView must contain all eight ids, with widget types that match the casts. A view of the
     * wrong type fails with ClassCastException.
     */
    public ActiveDownloadViewHolder(View rowView) {
        super(rowView);
        View foundName = rowView.findViewById(R.id.txtActiveName);
        // Throws, labelled findViewById(...), when the id is absent from the inflated row.
        Intrinsics.checkNotNullExpressionValue(foundName, "findViewById(...)");
        this.nameView = (TextView) foundName;
        View foundStatus = rowView.findViewById(R.id.txtActiveStatus);
        Intrinsics.checkNotNullExpressionValue(foundStatus, "findViewById(...)");
        this.statusView = (TextView) foundStatus;
        View foundProgress = rowView.findViewById(R.id.activeProgress);
        Intrinsics.checkNotNullExpressionValue(foundProgress, "findViewById(...)");
        this.progressBar = (ProgressBar) foundProgress;
        View foundPercent = rowView.findViewById(R.id.txtActivePercent);
        Intrinsics.checkNotNullExpressionValue(foundPercent, "findViewById(...)");
        this.percentView = (TextView) foundPercent;
        View foundInfo = rowView.findViewById(R.id.txtActiveInfo);
        Intrinsics.checkNotNullExpressionValue(foundInfo, "findViewById(...)");
        this.infoView = (TextView) foundInfo;
        View foundSpeed = rowView.findViewById(R.id.txtActiveSpeed);
        Intrinsics.checkNotNullExpressionValue(foundSpeed, "findViewById(...)");
        this.speedView = (TextView) foundSpeed;
        View foundPauseButton = rowView.findViewById(R.id.btnPauseResume);
        Intrinsics.checkNotNullExpressionValue(foundPauseButton, "findViewById(...)");
        this.pauseButton = (Button) foundPauseButton;
        View foundRemoveButton = rowView.findViewById(R.id.btnRemove);
        Intrinsics.checkNotNullExpressionValue(foundRemoveButton, "findViewById(...)");
        this.removeButton = (Button) foundRemoveButton;
    }
}
