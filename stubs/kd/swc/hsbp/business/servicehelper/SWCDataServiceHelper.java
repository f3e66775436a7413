/*
 * Replacement of the SWC base library's data service helper: queries and saves one entity's rows through the
 * platform stand-in's ORM (whole rows are loaded; the select list only names what the caller reads).
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return EntityStore.load(entityName, filters, null, 0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.load(entityName, filters, orderBy, 0);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = EntityStore.load(entityName, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("id", new QFilter[] {new QFilter("id", "=", pk)});
    }

    public void save(DynamicObject[] rows) {
        EntityStore.save(rows);
    }

    public void save(DynamicObjectCollection rows) {
        EntityStore.save(rows.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject row) {
        EntityStore.save(new DynamicObject[] {row});
        return row.getPkValue();
    }

    public void update(DynamicObject[] rows) {
        EntityStore.save(rows);
    }

    public DynamicObject generateEmptyDynamicObject() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return new DynamicObject(type);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName).getEntry(entryName));
    }

    /** The entry collection of the parent row (the one attached to it, so rows added to it are saved with it). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return parent.getDynamicObjectCollection(entryName);
    }
}
