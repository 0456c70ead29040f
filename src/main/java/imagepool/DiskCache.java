/*
 * Declares a key-addressed disk cache that writes through a Glide writer and maps keys to files.
 */
package imagepool;

import java.io.File;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache.Writer;

public interface DiskCache {

    void write(Key key, Writer writer);

    File getCacheFile(Key key);
}
