/*
 * Read access to a content payload: its clip, flags, source and platform ContentInfo.
 */
package viewcompat;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentCompat {

    ClipData getClip();

    int getFlags();

    int getSource();

    ContentInfo getContentInfo();
}
