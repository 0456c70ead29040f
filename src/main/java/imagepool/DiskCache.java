package imagepool;

import java.io.File;

import common.ValueHolder;

import loading.CacheKey;

public interface DiskCache {

    /**
     * Stores what writer supplies under key. getCacheFile returns the file for that same key.
     */
    void write(CacheKey key, ValueHolder writer);

    File getCacheFile(CacheKey key);
}
