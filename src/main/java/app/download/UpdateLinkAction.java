/*
 * Has two behaviours fixed by the order of the constructor arguments. (String, WA) builds variant
 * 0, which opens the link in an external viewer. (WA, String) builds variant 1, which hands the
 * link to launchPlayer.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.lornelor.WA;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class UpdateLinkAction implements Function0<Object> {
    public final int variant;
    public final WA activity;
    public final String link;

    public UpdateLinkAction(WA activity, String link) {
        variant = 1;
        this.activity = activity;
        this.link = link;
    }

    @Override
    public final Object invoke() {
        int i = this.variant;
        Unit unit = Unit.INSTANCE;
        String link = this.link;
        WA activity = this.activity;
        switch (i) {
            case 0: {
                String url = StringsKt.trim(link).toString();
                if (!StringsKt.startsWith(url, "http://", true) && !StringsKt.startsWith(url, "https://", true)) {
                    url = "https://".concat(url);
                }
                try {
                    // The flag is set before startActivity and reset if starting throws, for
                    // example when no app handles the VIEW intent, so it stays true only after a
                    // viewer was started.
                    activity.updateLinkOpened = true;
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    activity.updateLinkOpened = false;
                    Log.e("UPDATE_LINK", "Failed to open update URL = " + url, e);
                    Toast.makeText(activity, "Unable to open update link", Toast.LENGTH_LONG).show();
                }
                return unit;
            }
            default: {
                activity.launchPlayer(link);
                return unit;
            }
        }
    }

    public UpdateLinkAction(String link, WA activity) {
        variant = 0;
        this.link = link;
        this.activity = activity;
    }
}
