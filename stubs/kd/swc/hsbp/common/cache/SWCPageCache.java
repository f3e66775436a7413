/*
 * Replacement of the SWC base library's page cache: the values one page keeps, as a region (the page id) of the
 * platform stand-in's AppCache.
 */
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SWCPageCache {

    private final IAppCache cache;

    public SWCPageCache(String pageId) {
        this.cache = AppCache.get(pageId);
    }

    public <T> T get(String key, Class<T> type) {
        return cache.get(key, type);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
