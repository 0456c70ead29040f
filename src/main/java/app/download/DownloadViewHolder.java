package app.download;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornelor.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the views of one downloaded-video row; every view lookup fails fast if the layout lacks
 * the expected id.
 */
public final class DownloadViewHolder extends RecyclerView.ViewHolder {

    public final ImageView thumbnail;
    public final ImageView playButton;
    public final TextView nameView;
    public final TextView infoView;
    public final TextView typeView;
    public final Drawable playDrawable;

    public DownloadViewHolder(View view) {
        super(view);

        View findViewById = view.findViewById(R.id.imgThumbnail);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        thumbnail = (ImageView) findViewById;

        View findViewById2 = view.findViewById(R.id.imgPlay);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        playButton = (ImageView) findViewById2;

        View findViewById3 = view.findViewById(R.id.txtName);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        nameView = (TextView) findViewById3;

        View findViewById4 = view.findViewById(R.id.txtInfo);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        infoView = (TextView) findViewById4;

        View findViewById5 = view.findViewById(R.id.txtType);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        typeView = (TextView) findViewById5;

        // Keep an independent copy of the play icon so it can be restored after a selection check mark
        Drawable drawable = playButton.getDrawable();
        Drawable.ConstantState constantState;
        // A drawable from getConstantState().newDrawable() keeps its own state, so swapping the
        // play button to the check mark and back does not touch the original icon; it stays null
        // when the source has no constant state.
        playDrawable = drawable != null && (constantState = drawable.getConstantState()) != null
                ? constantState.newDrawable()
                : null;
    }
}
