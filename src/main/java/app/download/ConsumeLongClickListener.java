package app.download;

import android.view.View;

/* Swallows long clicks so that no default action runs. */
public final class ConsumeLongClickListener implements View.OnLongClickListener {
    public ConsumeLongClickListener() {
    }

    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
