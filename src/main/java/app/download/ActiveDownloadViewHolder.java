package app.download;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelor.R;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Caches the row views for an active download. The ids must exist in the inflated layout, or
 * construction fails on the null check.
 */
public final class ActiveDownloadViewHolder extends RecyclerView.ViewHolder {
    public final Button pauseButton;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final TextView percentView;
    public final TextView infoView;
    public final TextView speedView;
    public final Button removeButton;
    public final TextView nameView;

    public ActiveDownloadViewHolder(View view) {
        super(view);
        // Each lookup is checked for null so a layout mismatch fails here rather than when the row
        // is bound.
        View findViewById = view.findViewById(R.id.txtActiveName);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.nameView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.txtActiveStatus);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.statusView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.activeProgress);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.progressBar = (ProgressBar) findViewById3;
        View findViewById4 = view.findViewById(R.id.txtActivePercent);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        this.percentView = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.txtActiveInfo);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        this.infoView = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.txtActiveSpeed);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
        this.speedView = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.btnPauseResume);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(...)");
        this.pauseButton = (Button) findViewById7;
        View findViewById8 = view.findViewById(R.id.btnRemove);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(...)");
        this.removeButton = (Button) findViewById8;
    }
}
