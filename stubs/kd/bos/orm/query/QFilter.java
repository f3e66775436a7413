/*
 * Stand-in for the business platform's query filter: property path, comparison and value, joined in place with and/or.
 * It is turned into SQL on the stand-in's tables; a path through a reference or an entry becomes a sub-query.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The SQL condition of this filter on the table of the type, its values appended to params. */
    public String toSql(EntityType type, List<Object> params) {
        StringBuilder sql = new StringBuilder(condition(type, property, params));
        for (Object[] nest : nests) {
            // Each nest wraps everything before it, so `a.and(b).or(c)` gives `((a) AND (b)) OR
            // (c)`. Grouping is strictly left to right, not by AND/OR precedence.
            sql.insert(0, '(').append(") ").append(nest[0]).append(" (")
                .append(((QFilter) nest[1]).toSql(type, params)).append(')');
        }
        return sql.toString();
    }

    private String condition(EntityType type, String path, List<Object> params) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        if ("id".equalsIgnoreCase(head)) {
            return leaf(type.getKeyColumn(), "long", params);
        }
        if ("seq".equalsIgnoreCase(head) && type.getParent() != null) {
            return leaf("fseq", "int", params);
        }
        EntityType.Field field = type.getField(head);
        if (field != null && field.isRef()) {
            if (rest.isEmpty() || "id".equalsIgnoreCase(rest)) {
                return leaf(field.column, "long", params);
            }
            EntityType ref = EntityMetadataCache.getDataEntityType(field.refEntity);
            return field.column + " IN (SELECT fid FROM " + ref.getTable() + " WHERE " + condition(ref, rest, params) + ')';
        }
        if (field != null && "multiref".equals(field.kind)) {
            String inner;
            if (rest.isEmpty() || "id".equalsIgnoreCase(rest) || "fbasedataid".equalsIgnoreCase(rest)
                || "fbasedataid.id".equalsIgnoreCase(rest) || "fbasedataid_id".equalsIgnoreCase(rest)) {
                inner = positive(params, "fbasedataid");
            } else {
                EntityType ref = EntityMetadataCache.getDataEntityType(field.refEntity);
                String refPath = rest.startsWith("fbasedataid.") ? rest.substring(12) : rest;
                inner = "fbasedataid IN (SELECT fid FROM " + ref.getTable() + " WHERE " + condition(ref, refPath, params) + ')';
            }
            return type.getKeyColumn() + (isNegative() ? " NOT IN" : " IN") + " (SELECT fid FROM " + type.getTable() + '_'
                + field.name + " WHERE " + inner + ')';
        }
        if (field != null) {
            return leaf(field.column, field.kind, params);
        }
        EntityType entry = type.getEntry(head);
        if (entry != null && !rest.isEmpty()) {
            return "fid IN (SELECT fid FROM " + entry.getTable() + " WHERE " + condition(entry, rest, params) + ')';
        }
        throw new IllegalArgumentException("Unknown field " + path + " of entity " + type.getName());
    }

    private boolean isNegative() {
        return "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
    }

    /** The condition of a multi-select reference's rows, with a negative comparison made positive. */
    private String positive(List<Object> params, String column) {
        switch (cp) {
            case "!=":
            case "<>":
                return new QFilter(property, "=", value).leaf(column, "long", params);
            case "not in":
                return new QFilter(property, "in", value).leaf(column, "long", params);
            default:
                return leaf(column, "long", params);
        }
    }

    private String leaf(String column, String kind, List<Object> params) {
        switch (cp) {
            case "is null":
                return "(" + column + " IS NULL OR " + column + " = " + emptyOf(kind) + ')';
            case "is not null":
                return "(" + column + " IS NOT NULL AND " + column + " <> " + emptyOf(kind) + ')';
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sql = new StringBuilder(column).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "?" : ",?");
                    params.add(convert(values.get(i), kind));
                }
                return sql.append(')').toString();
            default:
                if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(convert(value, kind));
                return column + ' ' + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
    }

    private static String emptyOf(String kind) {
        switch (kind) {
            case "text":
                return "''";
            case "boolean":
                return "FALSE";
            case "date":
                return "NULL";
            default:
                return "0";
        }
    }

    private static List<Object> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** The value in the column's type: ids and numbers as numbers, codes as text, flags as booleans. */
    static Object convert(Object value, String kind) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "long":
            case "int":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                try {
                    return new BigDecimal(value.toString().trim()).longValue();
                } catch (NumberFormatException e) {
                    return Long.MIN_VALUE;
                }
            case "text":
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "decimal":
                return value instanceof Number ? new BigDecimal(value.toString()) : value;
            case "date":
                return value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()) : value;
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return property + ' ' + cp + ' ' + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
