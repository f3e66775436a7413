/*
 * Replacement of the SWC base library's SQL helper: runs SQL on the platform stand-in's database (one route).
 */
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.StandInDatabase;

public class SWCDbUtil {

    /**
     * Route ignored; the library routes by it.
     */
    public static int update(String route, String sql, Object[] params) {
        return StandInDatabase.update(sql, params);
    }

    public static void executeBatch(String route, String sql, List<Object[]> paramsList) {
        for (Object[] params : paramsList) {
            StandInDatabase.update(sql, params);
        }
    }

    public static DataSet queryDataSet(String algoKey, String route, String sql, Object[] params) {
        return new DataSet(StandInDatabase.query(sql, params));
    }
}
