/*
 * Holds the views of one row in the download list: the thumbnail, the play button and three text
 * views, looked up once at construction so MediaAdapter's bind step can reuse them on every
 * rebind. It also keeps its own copy of the play icon, which the adapter puts back when a row
 * leaves the selected state.
 */
package app.download;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornelor.R;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadViewHolder extends RecyclerView.ViewHolder {

    public final ImageView thumbnail;
    public final ImageView playButton;
    public final TextView nameView;
    public final TextView infoView;
    public final TextView typeView;
    public final Drawable playDrawable;

    public DownloadViewHolder(View rowView) {
        super(rowView);

        View foundThumbnail = rowView.findViewById(R.id.imgThumbnail);
        // Each lookup throws at construction if the inflated layout lacks the id, rather than
        // failing at the first bind.
        Intrinsics.checkNotNullExpressionValue(foundThumbnail, "findViewById(...)");
        thumbnail = (ImageView) foundThumbnail;

        View foundPlayButton = rowView.findViewById(R.id.imgPlay);
        Intrinsics.checkNotNullExpressionValue(foundPlayButton, "findViewById(...)");
        playButton = (ImageView) foundPlayButton;

        View foundName = rowView.findViewById(R.id.txtName);
        Intrinsics.checkNotNullExpressionValue(foundName, "findViewById(...)");
        nameView = (TextView) foundName;

        View foundInfo = rowView.findViewById(R.id.txtInfo);
        Intrinsics.checkNotNullExpressionValue(foundInfo, "findViewById(...)");
        infoView = (TextView) foundInfo;

        View foundType = rowView.findViewById(R.id.txtType);
        Intrinsics.checkNotNullExpressionValue(foundType, "findViewById(...)");
        typeView = (TextView) foundType;

        // Keep an independent copy of the play icon so it can be restored after a selection check mark
        Drawable playIcon = playButton.getDrawable();
        Drawable.ConstantState playIconState;
        // newDrawable gives a separate instance that later setImageResource calls on the button do
        // not change; with no drawable or no constant state, playDrawable is null and a deselected
        // row shows no play icon.
        playDrawable = playIcon != null && (playIconState = playIcon.getConstantState()) != null
                ? playIconState.newDrawable()
                : null;
    }
}
