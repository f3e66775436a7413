/*
 * Replacement of the SWC base library's data service helper: queries and saves one entity's rows through the
 * platform stand-in's ORM (whole rows are loaded; the select list only names what the caller reads).
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** Points the helper at another entity. */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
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

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** Flat rows holding the selected properties ("a", "b.c"; a reference as its id) of the matching rows. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("id", new QFilter[] {new QFilter("id", "=", pk)});
    }

    public int count(QFilter[] filters) {
        return EntityStore.load(entityName, filters, null, 0).length;
    }

    public boolean isExists(QFilter[] filters) {
        return EntityStore.load(entityName, filters, null, 1).length > 0;
    }

    public boolean isExists(Object pk) {
        return isExists(new QFilter[] {new QFilter("id", "=", pk)});
    }

    public void updateOne(DynamicObject row) {
        EntityStore.save(new DynamicObject[] {row});
    }

    public void delete(Object[] pks) {
        EntityStore.delete(entityName, pks);
    }

    public void deleteOne(Object pk) {
        EntityStore.delete(entityName, new Object[] {pk});
    }

    public void deleteOne(DynamicObject row) {
        EntityStore.delete(entityName, new Object[] {row.getPkValue()});
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public void deleteByFilter(QFilter[] filters) {
        DynamicObject[] rows = EntityStore.load(entityName, filters, null, 0);
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = rows[i].getPkValue();
        }
        EntityStore.delete(entityName, ids);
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
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** A new data entity of the given entity with one property set, e.g. a reference by its id. */
    public DynamicObject generateDynamicObject(String entityName, Object value, String property) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        row.set(property, value);
        return row;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName).getEntry(entryName));
    }

    /** The entry collection of the parent row (the one attached to it, so rows added to it are saved with it). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return parent.getDynamicObjectCollection(entryName);
    }
}
