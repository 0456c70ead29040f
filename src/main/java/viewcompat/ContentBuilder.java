/*
 * Builder contract for ContentInfoCompat: set the source, link Uri and extras, then call build to
 * get the result.
 */
package viewcompat;

import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

public interface ContentBuilder {

    void setSource(int source);

    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ContentInfoCompat build();
}
