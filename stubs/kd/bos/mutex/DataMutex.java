/*
 * Stand-in for the business platform's data lock service: the locks are the rows of the stand-in database's table
 * t_standin_datamutex (fdataobjid, fgroupid, fentitykey, fuserid), so a seed can hold a record as another user's.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.StandInDatabase;

public class DataMutex implements Closeable {

    private boolean closed;

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The lock held on the record in the group ("userid", "dataobjid", "groupid", "entitykey"), or an empty map. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        if (closed) {
            throw new IllegalStateException("DataMutex is closed");
        }
        List<Map<String, Object>> rows = StandInDatabase.query(
            "SELECT fuserid FROM t_standin_datamutex WHERE fdataobjid = ? AND fgroupid = ? AND fentitykey = ?",
            dataObjId, groupId, entityKey);
        Map<String, String> info = new HashMap<>(4);
        if (!rows.isEmpty()) {
            info.put("userid", String.valueOf(rows.get(0).get("fuserid")));
            info.put("dataobjid", dataObjId);
            info.put("groupid", groupId);
            info.put("entitykey", entityKey);
        }
        return info;
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
