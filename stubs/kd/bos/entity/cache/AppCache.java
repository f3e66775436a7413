/*
 * Stand-in for the business platform's application cache: one region per name (usually a page id), its values kept as
 * JSON in the stand-in database's table t_standin_appcache (fregion, fkey, fvalue), so a seed can fill what a page
 * would have put there.
 */
package kd.bos.entity.cache;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.StandInDatabase;

public class AppCache implements IAppCache {

    private final String region;

    protected AppCache(String region) {
        this.region = region;
    }

    public static IAppCache get(String region) {
        return new AppCache(region);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        List<Map<String, Object>> rows = StandInDatabase.query("SELECT fvalue FROM t_standin_appcache WHERE fregion = ? AND fkey = ?", region, key);
        return rows.isEmpty() ? null : SerializationUtils.fromJsonString((String) rows.get(0).get("fvalue"), type);
    }

    @Override
    public void put(String key, Object value) {
        remove(key);
        StandInDatabase.update("INSERT INTO t_standin_appcache (fregion, fkey, fvalue) VALUES (?, ?, ?)", region, key,
            SerializationUtils.toJsonString(value));
    }

    @Override
    public void remove(String key) {
        StandInDatabase.update("DELETE FROM t_standin_appcache WHERE fregion = ? AND fkey = ?", region, key);
    }
}
