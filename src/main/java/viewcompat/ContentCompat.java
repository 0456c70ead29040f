package viewcompat;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentCompat {

    ClipData getClip2();

    int getFlags2();

    int getSource2();

    ContentInfo getContentInfo();
}
