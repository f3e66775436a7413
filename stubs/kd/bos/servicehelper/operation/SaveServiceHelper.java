/*
 * Stand-in for the business platform's save service: writes data entities through the stand-in's ORM.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Writes the set fields of an existing row (with its entries). */
    public static void update(DynamicObject dataEntity) {
        EntityStore.save(new DynamicObject[] {dataEntity});
    }
}
