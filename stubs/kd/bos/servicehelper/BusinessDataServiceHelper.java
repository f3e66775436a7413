/*
 * Stand-in for the business platform's business-data service: loads rows of an entity through the stand-in's ORM
 * (whole rows are loaded; the select list only names what the caller reads). There is no separate cache: a load
 * "from cache" reads the database.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = EntityStore.load(entityName, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }
}
