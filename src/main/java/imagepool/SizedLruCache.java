package imagepool;

import engine.CachedResource;
import engine.ResourceEngine;

import lru.BoundedCache;

public final class SizedLruCache extends BoundedCache {
    public ResourceEngine cache;

    @Override
    public final int sizeOf(Object item) {
        CachedResource resource;
        resource = (CachedResource) item;
        int size;
        if(resource == null) {
            size = 1;
        } else {
            size = resource.getSize();
        }
        return size;
    }

    @Override
    public final void entryRemoved(Object key, Object value) {
        ResourceEngine resourceEngine = this.cache;
        if(resourceEngine != null) {
            CachedResource resource = (CachedResource) value;
            if(resource != null) {
                resourceEngine.recycler.recycle(resource, true);
            }
        }
    }

    /**
     * maxSize is measured in the units sizeOf returns.
     */
    public SizedLruCache(long maxSize) {
        super(maxSize);
    }
}
