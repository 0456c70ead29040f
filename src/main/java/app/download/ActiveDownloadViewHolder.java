package app.download;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelor.R;

import app.recycler.ItemHolder;
import app.runtime.NullChecks;

/**
 * Caches the row views for an active download. The ids must exist in the inflated layout, or
 * construction fails on the null check.
 */
public final class ActiveDownloadViewHolder extends ItemHolder {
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
        NullChecks.checkNotNullValue(findViewById, "findViewById(...)");
        this.nameView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.txtActiveStatus);
        NullChecks.checkNotNullValue(findViewById2, "findViewById(...)");
        this.statusView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.activeProgress);
        NullChecks.checkNotNullValue(findViewById3, "findViewById(...)");
        this.progressBar = (ProgressBar) findViewById3;
        View findViewById4 = view.findViewById(R.id.txtActivePercent);
        NullChecks.checkNotNullValue(findViewById4, "findViewById(...)");
        this.percentView = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.txtActiveInfo);
        NullChecks.checkNotNullValue(findViewById5, "findViewById(...)");
        this.infoView = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.txtActiveSpeed);
        NullChecks.checkNotNullValue(findViewById6, "findViewById(...)");
        this.speedView = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.btnPauseResume);
        NullChecks.checkNotNullValue(findViewById7, "findViewById(...)");
        this.pauseButton = (Button) findViewById7;
        View findViewById8 = view.findViewById(R.id.btnRemove);
        NullChecks.checkNotNullValue(findViewById8, "findViewById(...)");
        this.removeButton = (Button) findViewById8;
    }
}
