/*
 * Stand-in for the business platform's data entity: the values of one entity (or entry row) by case-insensitive
 * property name. Dotted paths follow references; a reference loads its row from the stand-in's database when a field
 * other than its id is read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.EntityStore;

public class DynamicObject {

    private final EntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> dirty = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private boolean loaded = true;
    private boolean fromDatabase;

    /** A row without metadata, as a query returns it. */
    public DynamicObject() {
        this.type = null;
    }

    /** A new, empty entity or entry row with the defaults of its fields. */
    public DynamicObject(EntityType type) {
        this.type = type;
        if (type == null) {
            return;
        }
        values.put("id", 0L);
        for (EntityType.Field field : type.getFields().values()) {
            values.put(field.name, defaultValue(field));
        }
        for (EntityType entry : type.getEntries().values()) {
            values.put(entry.getName(), new DynamicObjectCollection(entry, this));
        }
    }

    /** A reference to the row with this id, loaded on first use. */
    public static DynamicObject reference(EntityType type, Object pk) {
        DynamicObject obj = type == null ? new DynamicObject() : new DynamicObject(type);
        obj.values.put("id", pk);
        obj.loaded = type == null;
        obj.fromDatabase = true;
        return obj;
    }

    static Object defaultValue(EntityType.Field field) {
        switch (field.kind) {
            case "text":
                return field.defaultText != null ? field.defaultText : "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "multiref":
                return new DynamicObjectCollection();
            default:
                return null;
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type != null && (type.getField(name) != null || type.getEntry(name) != null);
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The names of the fields set since the row was loaded or saved. */
    public Set<String> getDirtyProperties() {
        return dirty;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    private void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            EntityStore.loadInto(this);
        }
    }

    public Object get(String name) {
        if (values.containsKey(name) && ("id".equalsIgnoreCase(name) || loaded)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            ensureLoaded();
            if (!values.containsKey(name) && type != null && type.getEntry(name) == null && type.getField(name) == null) {
                return null;
            }
            return values.get(name);
        }
        ensureLoaded();
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return null;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        EntityType entry = type == null ? null : type.getEntry(name);
        DynamicObjectCollection collection = new DynamicObjectCollection(entry, this);
        values.put(name, collection);
        return collection;
    }

    public void set(String name, Object value) {
        ensureLoaded();
        if ("id".equalsIgnoreCase(name)) {
            values.put("id", value == null ? 0L : toLong(value));
            return;
        }
        EntityType.Field field = type == null ? null : type.getField(name);
        values.put(name, field == null ? value : convert(field, value));
        dirty.add(name);
    }

    /** A value in the Java type of the field: references become (unloaded) rows, ids and codes numbers or texts. */
    public static Object convert(EntityType.Field field, Object value) {
        switch (field.kind) {
            case "ref":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                long pk = toLong(value);
                return pk == 0L ? null : reference(EntityMetadataCache.tryGet(field.refEntity), pk);
            case "text":
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).getPkValue());
                }
                return value == null ? "" : value.toString();
            case "int":
                return value == null ? 0 : (int) toLong(value);
            case "long":
                return toLong(value);
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return value instanceof java.sql.Timestamp ? new Date(((Date) value).getTime()) : value;
            default:
                return value;
        }
    }

    /** Forgets the set fields, after the row was saved. */
    public void clearDirty() {
        dirty.clear();
        fromDatabase = true;
    }

    /** Puts a value read from the database without marking it as set. */
    public void putLoaded(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}
