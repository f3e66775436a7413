/*
 * Stand-in for the business platform's code rules: numbers a bill from a per-entity counter kept in the stand-in
 * database (t_standin_coderule), as <ENTITY>-<yyyyMMdd>-<000001>.
 */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;

/**
 * Ignores `dataEntity` and `orgId`: the number comes only from the per-entity counter and the
 * entity name.
 */
public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        List<Map<String, Object>> rows = StandInDatabase.query("SELECT flast FROM t_standin_coderule WHERE fentity = ?", entityNumber);
        long next = rows.isEmpty() ? 1L : ((Number) rows.get(0).get("flast")).longValue() + 1;
        if (rows.isEmpty()) {
            StandInDatabase.update("INSERT INTO t_standin_coderule (fentity, flast) VALUES (?, ?)", entityNumber, next);
        } else {
            StandInDatabase.update("UPDATE t_standin_coderule SET flast = ? WHERE fentity = ?", next, entityNumber);
        }
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
        return String.format("%s-%s-%06d", prefix, new SimpleDateFormat("yyyyMMdd").format(new Date()), next);
    }
}
