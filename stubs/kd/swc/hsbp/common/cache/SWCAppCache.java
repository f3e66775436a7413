/*
 * Replacement of the SWC base library's application cache: a region of the platform stand-in's AppCache.
 */
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SWCAppCache implements ISWCAppCache {

    private final IAppCache cache;

    /** The cache of the base library's own region. */
    public SWCAppCache() {
        this("swc");
    }

    private SWCAppCache(String region) {
        this.cache = AppCache.get(region);
    }

    public static ISWCAppCache get(String region) {
        return new SWCAppCache(region);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return cache.get(key, type);
    }

    @Override
    public void put(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }
}
