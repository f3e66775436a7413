/*
 * Stand-in for the business platform's delete service helper: deletes the rows of one entity that match the filters,
 * through the stand-in's ORM.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] rows = EntityStore.load(entityName, filters, null, 0);
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = rows[i].getPkValue();
        }
        return EntityStore.delete(entityName, ids);
    }
}
