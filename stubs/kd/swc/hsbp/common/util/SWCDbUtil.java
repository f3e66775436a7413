/*
 * Replacement of the SWC base library's SQL helper: runs SQL on the platform stand-in's database (one route).
 */
package kd.swc.hsbp.common.util;

import kd.bos.db.StandInDatabase;

public class SWCDbUtil {

    public static int update(String route, String sql, Object[] params) {
        return StandInDatabase.update(sql, params);
    }
}
