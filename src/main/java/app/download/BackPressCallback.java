/*
 * Handles a back press for a DA activity in one of three ways chosen when the callback is built.
 * It can close the whole task stack, return to the browser activity WA, or just finish. It runs as
 * a Function1 that receives the OnBackPressedCallback, which it only null-checks. exitAll wins
 * over openBrowser when both are true.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

import com.lornelor.WA;
import com.lornelor.in.DA;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BackPressCallback implements kotlin.jvm.functions.Function1<Object, kotlin.Unit> {
    public final boolean exitAll;
    public final DA activity;
    public final boolean openBrowser;

    public BackPressCallback(boolean exitAll, DA activity, boolean openBrowser) {
        this.exitAll = exitAll;
        this.activity = activity;
        this.openBrowser = openBrowser;
    }

    @Override
    public final kotlin.Unit invoke(Object obj) {
        OnBackPressedCallback backPressedCallback = (OnBackPressedCallback) obj;
        Intrinsics.checkNotNullParameter(backPressedCallback, "$this$addCallback");
        if (this.exitAll) {
            this.activity.finishAffinity();
        } else if (this.openBrowser) {
            DA activity = this.activity;
            // The last page URL is read from the private "browser" preferences; a null or blank
            // value opens WA without a "url" extra.
            String lastUrl = activity.getSharedPreferences("browser", Context.MODE_PRIVATE).getString("lastWebViewUrl", null);
            Intent intent = new Intent(activity, WA.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing WA forward instead of stacking a
            // new one, and this activity then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (lastUrl != null && !StringsKt.isBlank(lastUrl)) {
                intent.putExtra("url", lastUrl);
            }
            activity.startActivity(intent);
            activity.finish();
        } else {
            this.activity.finish();
        }
        return kotlin.Unit.INSTANCE;
    }
}
