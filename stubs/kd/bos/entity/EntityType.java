/*
 * Stand-in for the business platform's entity type: an entity (or one of its entries) read from the JSON metadata
 * under metadata/, with its table, fields and entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class EntityType {

    /** A field of the metadata: its kind (text, int, long, decimal, boolean, date, ref, multiref) and column. */
    public static class Field {
        public final String name;
        public final String kind;
        public final String refEntity;
        public final String column;
        /** The default of a text field, given in the metadata as "text=value". */
        public final String defaultText;

        Field(String name, String type) {
            this.name = name;
            this.defaultText = type.startsWith("text=") ? type.substring(5) : null;
            type = this.defaultText != null ? "text" : type;
            switch (type) {
                case "text": case "int": case "long": case "decimal": case "boolean": case "date":
                    this.kind = type;
                    this.refEntity = null;
                    this.column = "f" + name;
                    break;
                default:
                    boolean multi = type.startsWith("[");
                    this.kind = multi ? "multiref" : "ref";
                    this.refEntity = multi ? type.substring(1, type.length() - 1) : type;
                    this.column = multi ? null : "f" + name + "id";
            }
        }

        public boolean isRef() {
            return "ref".equals(kind);
        }
    }

    protected final String name;
    protected final String table;
    protected final EntityType parent;
    protected final Map<String, Field> fields = new LinkedHashMap<>();
    protected final Map<String, EntityType> entries = new LinkedHashMap<>();
    protected String displayName;
    protected String view;

    public EntityType(String name, String table, EntityType parent) {
        this.name = name;
        this.table = table;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public EntityType getParent() {
        return parent;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    /** The fields, by lower-case name. */
    public Map<String, Field> getFields() {
        return fields;
    }

    /** The entries, by lower-case name. */
    public Map<String, EntityType> getEntries() {
        return entries;
    }

    public Field getField(String key) {
        return fields.get(key.toLowerCase());
    }

    public EntityType getEntry(String key) {
        return entries.get(key.toLowerCase());
    }

    /** The column of this type's own key: fentryid for an entry, fid for an entity. */
    public String getKeyColumn() {
        return parent == null ? "fid" : "fentryid";
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The query of a table that is a view on other tables (read only), or null. */
    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void addField(String key, String type) {
        fields.put(key.toLowerCase(), new Field(key.toLowerCase(), type));
    }
}
