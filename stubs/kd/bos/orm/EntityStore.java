/*
 * Stand-in for the business platform's object-relational layer: loads, saves and deletes data entities, with their
 * entries and multi-select references, on the stand-in's H2 tables (columns as the metadata names them).
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private EntityStore() {
    }

    /** The whole rows of the entity that match all filters, in the given order ("field [desc], ..."), at most top (<= 0: all). */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getTable()).append(" WHERE 1=1");
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                sql.append(" AND (").append(filter.toSql(type, params)).append(')');
            }
        }
        sql.append(" ORDER BY ").append(orderBy(type, orderBy));
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        List<DynamicObject> result = new ArrayList<>();
        LOADED_REFS.set(new HashMap<>());
        try {
            for (Map<String, Object> row : StandInDatabase.query(sql.toString(), params.toArray())) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, type, row);
                loadChildren(obj, type);
                obj.clearDirty();
                result.add(obj);
            }
        } finally {
            LOADED_REFS.remove();
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static String orderBy(EntityType type, String orderBy) {
        List<String> columns = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                EntityType.Field field = type.getField(words[0].replace(".id", ""));
                String column = field == null ? type.getKeyColumn() : field.column;
                columns.add(column + (words.length > 1 ? ' ' + words[1] : ""));
            }
        }
        columns.add(type.getKeyColumn());
        return String.join(", ", columns);
    }

    /** Reads the row of a reference that was made from its id alone. */
    public static void loadInto(DynamicObject ref) {
        EntityType type = ref.getDataEntityType();
        if (type == null || type.getTable().isEmpty()) {
            return;
        }
        List<Map<String, Object>> rows = StandInDatabase.query("SELECT * FROM " + type.getTable() + " WHERE fid = ?", ref.getPkValue());
        if (!rows.isEmpty()) {
            fill(ref, type, rows.get(0));
            loadChildren(ref, type);
        }
    }

    /** Within one load, the rows and entry rows that refer to the same record share one reference, as the platform's loader gives them. */
    private static final ThreadLocal<Map<String, DynamicObject>> LOADED_REFS = new ThreadLocal<>();

    private static Object shared(Object value) {
        Map<String, DynamicObject> refs = LOADED_REFS.get();
        if (refs == null || !(value instanceof DynamicObject) || ((DynamicObject) value).getDataEntityType() == null) {
            return value;
        }
        DynamicObject ref = (DynamicObject) value;
        return refs.computeIfAbsent(ref.getDataEntityType().getName() + '#' + ref.getPkValue(), key -> ref);
    }

    private static void fill(DynamicObject obj, EntityType type, Map<String, Object> row) {
        obj.putLoaded("id", ((Number) row.get(type.getKeyColumn())).longValue());
        for (EntityType.Field field : type.getFields().values()) {
            if (field.column != null && row.containsKey(field.column)) {
                Object value = row.get(field.column);
                obj.putLoaded(field.name, shared(DynamicObject.convert(field, field.isRef() && value == null ? 0L : value)));
            } else if ("seq".equals(field.name) && row.containsKey("fseq")) {
                obj.putLoaded("seq", row.get("fseq"));
            }
        }
        if (type.getParent() != null && row.containsKey("fseq")) {
            obj.putLoaded("seq", row.get("fseq"));
        }
    }

    private static void loadChildren(DynamicObject obj, EntityType type) {
        Object pk = obj.getPkValue();
        for (EntityType.Field field : type.getFields().values()) {
            if ("multiref".equals(field.kind)) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                EntityType ref = EntityMetadataCache.tryGet(field.refEntity);
                for (Map<String, Object> row : StandInDatabase.query("SELECT fbasedataid FROM " + type.getTable() + '_' + field.name
                    + " WHERE fid = ?", pk)) {
                    rows.add(multiRefRow(ref, row.get("fbasedataid")));
                }
                obj.putLoaded(field.name, rows);
            }
        }
        for (EntityType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entry, obj);
            for (Map<String, Object> row : StandInDatabase.query("SELECT * FROM " + entry.getTable() + " WHERE fid = ? ORDER BY fseq, fentryid", pk)) {
                DynamicObject entryRow = new DynamicObject(entry);
                fill(entryRow, entry, row);
                loadChildren(entryRow, entry);
                entryRow.clearDirty();
                rows.add(entryRow);
            }
            obj.putLoaded(entry.getName(), rows);
        }
        obj.putLoaded("$entries", snapshot(obj, type));
    }

    /** One row of a multi-select reference: the referenced row as fbasedataid, its id as fbasedataid_id. */
    public static DynamicObject multiRefRow(EntityType ref, Object id) {
        DynamicObject row = new DynamicObject();
        row.set("fbasedataid", id == null ? null : DynamicObject.reference(ref, ((Number) id).longValue()));
        row.set("fbasedataid_id", id);
        return row;
    }

    private static String snapshot(DynamicObject obj, EntityType type) {
        StringBuilder text = new StringBuilder();
        for (EntityType entry : type.getEntries().values()) {
            text.append(obj.getValues().get(entry.getName()));
        }
        for (EntityType.Field field : type.getFields().values()) {
            if ("multiref".equals(field.kind)) {
                text.append(obj.getValues().get(field.name));
            }
        }
        return text.toString();
    }

    /** Inserts new rows (giving them ids) and writes the set fields of existing ones, with their entries. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            save(obj, obj.getDataEntityType(), null, 0);
        }
    }

    private static void save(DynamicObject obj, EntityType type, Object parentId, int seq) {
        long pk = obj.getLong("id");
        boolean isNew = pk == 0L || StandInDatabase.query("SELECT 1 FROM " + type.getTable() + " WHERE " + type.getKeyColumn() + " = ?", pk).isEmpty();
        if (isNew && pk != 0L && obj.isFromDatabase() && type.getParent() == null) {
            // a row loaded from the database and deleted since (e.g. by an operation's plug-in) is not re-created
            return;
        }
        if (pk == 0L) {
            pk = StandInDatabase.nextIds(1)[0];
            obj.set("id", pk);
        }
        Map<String, Object> columns = new HashMap<>();
        for (EntityType.Field field : type.getFields().values()) {
            if (field.column != null && (isNew || obj.getDirtyProperties().contains(field.name))) {
                columns.put(field.column, columnValue(field, obj.getValues().get(field.name)));
            }
        }
        if (type.getParent() != null) {
            columns.put("fid", parentId);
            columns.put("fseq", obj.getInt("seq") > 0 ? obj.getInt("seq") : seq);
        }
        List<Object> params = new ArrayList<>(columns.values());
        if (isNew) {
            params.add(pk);
            StandInDatabase.update("INSERT INTO " + type.getTable() + " (" + String.join(", ", columns.keySet()) + ", "
                + type.getKeyColumn() + ") VALUES (" + "?, ".repeat(columns.size()) + "?)", params.toArray());
        } else if (!columns.isEmpty()) {
            params.add(pk);
            StandInDatabase.update("UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", columns.keySet()) + " = ? WHERE "
                + type.getKeyColumn() + " = ?", params.toArray());
        }
        boolean wasLoaded = obj.getValues().containsKey("$entries");
        if (isNew || !wasLoaded || !snapshot(obj, type).equals(obj.getValues().get("$entries"))) {
            saveChildren(obj, type, pk, isNew || wasLoaded);
        }
        obj.clearDirty();
    }

    private static void saveChildren(DynamicObject obj, EntityType type, long pk, boolean entriesKnown) {
        for (EntityType.Field field : type.getFields().values()) {
            if ("multiref".equals(field.kind) && (entriesKnown || obj.getDirtyProperties().contains(field.name))) {
                String table = type.getTable() + '_' + field.name;
                StandInDatabase.update("DELETE FROM " + table + " WHERE fid = ?", pk);
                for (DynamicObject row : (DynamicObjectCollection) obj.getValues().get(field.name)) {
                    long id = row.getLong("fbasedataid_id") != 0L ? row.getLong("fbasedataid_id") : row.getLong("fbasedataid");
                    StandInDatabase.update("INSERT INTO " + table + " (fid, fbasedataid) VALUES (?, ?)", pk, id);
                }
            }
        }
        if (!entriesKnown) {
            return;
        }
        for (EntityType entry : type.getEntries().values()) {
            Object rows = obj.getValues().get(entry.getName());
            StandInDatabase.update("DELETE FROM " + entry.getTable() + " WHERE fid = ?", pk);
            int seq = 0;
            for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new DynamicObjectCollection()) {
                row.getValues().remove("$entries");
                row.setFromDatabase(false);
                save(row, entry, pk, ++seq);
            }
        }
        obj.putLoaded("$entries", snapshot(obj, type));
    }

    private static Object columnValue(EntityType.Field field, Object value) {
        if (field.isRef()) {
            return value == null ? 0L : ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** Deletes the rows with these ids, with their entries and multi-select references. */
    public static int delete(String entity, Object[] ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (Object id : ids) {
            for (EntityType.Field field : type.getFields().values()) {
                if ("multiref".equals(field.kind)) {
                    StandInDatabase.update("DELETE FROM " + type.getTable() + '_' + field.name + " WHERE fid = ?", id);
                }
            }
            for (EntityType entry : type.getEntries().values()) {
                StandInDatabase.update("DELETE FROM " + entry.getTable() + " WHERE fid = ?", id);
            }
            count += StandInDatabase.update("DELETE FROM " + type.getTable() + " WHERE fid = ?", id);
        }
        return count;
    }
}
