package common;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Holds a content URI, its description and a link URI for imagepool.PlatformCompatDelegate
 * kind 23 before API 25.
 */
public final class ValueHolder {

    public ValueHolder(Uri contentUri, ClipDescription description, Uri linkUri, int kind, boolean flag) {
    }
}
