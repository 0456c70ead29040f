/*
 * Glide LRU cache of engine resources, weighted by each resource's reported size. When an entry is
 * evicted, it tells the engine, if one has been assigned, that the resource was removed.
 */
package imagepool;

import com.bumptech.glide.load.engine.Engine;
import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.LruCache;

public final class SizedLruCache extends LruCache {
    public Engine engine;

    @Override
    public final int getSize(Object item) {
        Resource resource;
        resource = (Resource) item;
        int size;
        if(resource == null) {
            size = 1;
        } else {
            size = resource.getSize();
        }
        return size;
    }

    @Override
    public final void onItemEvicted(Object key, Object value) {
        Engine engine = this.engine;
        if(engine != null) {
            Resource resource = (Resource) value;
            if(resource != null) {
                engine.onResourceRemoved(resource);
            }
        }
    }

    /**
     * maxSize is measured in the units getSize returns.
     */
    public SizedLruCache(long maxSize) {
        super(maxSize);
    }
}
