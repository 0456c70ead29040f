package u3;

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
public final class n_2 extends RecyclerView.ViewHolder {
    public final TextView u;
    public final TextView v;
    public final ImageView w;

    public n_2(PlayerControlView settingsView, View view) {
        super(view);
        u = view.findViewById(R.id.exo_main_text);
        v = view.findViewById(R.id.exo_sub_text);
        w = view.findViewById(R.id.exo_icon);
    }
}
