/*
 * Replacement of the SWC base library's person service: answers from the platform's persons, which the stand-in keeps
 * as its users (bos_user: number, name, phone, email, idcard).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SWCPersonServiceHelper {

    private SWCPersonServiceHelper() {
    }

    /** For each of the values that a person holds in the field (phone, email or idcard): value -> that person's number. */
    public static Map<String, String> getTargetValueAndNumByTargetValue(List<String> values, String field) {
        Map<String, String> result = new HashMap<>(16);
        for (DynamicObject user : EntityStore.load("bos_user", new QFilter[] {new QFilter(field, "in", values)}, null, 0)) {
            result.put(user.getString(field), user.getString("number"));
        }
        return result;
    }

    /** The persons with these numbers: id, number and name of each. */
    public static List<Map<String, Object>> getUserInfoByNumber(List<String> numbers) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject user : EntityStore.load("bos_user", new QFilter[] {new QFilter("number", "in", numbers)}, null, 0)) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", user.getLong("id"));
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
            result.add(info);
        }
        return result;
    }
}
