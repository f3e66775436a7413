/*
 * Stand-in for the business platform's query service: plain rows (no metadata) holding the selected fields, dotted
 * names following references, read through the stand-in's ORM.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** One plain row per matching entity row; a selected reference gives its id. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject entity : EntityStore.load(entityName, filters, null, 0)) {
            DynamicObject row = new DynamicObject();
            row.putLoaded("id", entity.getPkValue());
            for (String field : selectFields.split(",")) {
                String name = field.trim();
                if (!name.isEmpty()) {
                    Object value = entity.get(name);
                    row.putLoaded(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
