package app.download;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelor.R;

/**
 * The row holder of MediaAdapter's settings variant (Media3's private settings row holder): title,
 * subtitle and icon of exo_styled_settings_list_item.
 */
public final class SettingViewHolder extends RecyclerView.ViewHolder {
    public final TextView mainTextView;
    public final TextView subTextView;
    public final ImageView iconView;

    public SettingViewHolder(PlayerControlView settingsView, View view) {
        super(view);
        // findViewById returns null when the inflated row lacks one of these ids, so the row must
        // use exo_styled_settings_list_item.
        mainTextView = view.findViewById(R.id.exo_main_text);
        subTextView = view.findViewById(R.id.exo_sub_text);
        iconView = view.findViewById(R.id.exo_icon);
    }
}
