/*
 * Stand-in for the business platform's database layer: one in-memory H2 database per JVM, reached through one JDBC
 * connection. Every table is created from the entity metadata when the database starts.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class StandInDatabase {

    private static Connection connection;
    private static int txDepth;
    private static boolean rollbackOnly;

    private StandInDatabase() {
    }

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;MODE=MySQL;DB_CLOSE_DELAY=-1");
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Drops all data and creates the tables again. */
    public static synchronized void reset() {
        try (Statement st = getConnection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS standin_id START WITH 900000001");
            st.execute("CREATE TABLE IF NOT EXISTS t_standin_appcache (fregion VARCHAR, fkey VARCHAR, fvalue VARCHAR, PRIMARY KEY (fregion, fkey))");
            st.execute("CREATE TABLE IF NOT EXISTS t_standin_coderule (fentity VARCHAR PRIMARY KEY, flast BIGINT)");
            st.execute("CREATE TABLE IF NOT EXISTS t_standin_message (fid BIGINT AUTO_INCREMENT PRIMARY KEY, ftitle VARCHAR, fcontent VARCHAR,"
                + " fuserids VARCHAR, fentitynumber VARCHAR, fbizdataid BIGINT, fcontenturl VARCHAR, ftag VARCHAR, fnotifytype VARCHAR)");
            st.execute("CREATE TABLE IF NOT EXISTS t_standin_datamutex (fdataobjid VARCHAR, fgroupid VARCHAR, fentitykey VARCHAR, fuserid BIGINT)");
            for (MainEntityType type : EntityMetadataCache.getAll()) {
                createTable(st, type);
                for (EntityType entry : type.getEntries().values()) {
                    createTable(st, entry);
                    for (EntityType subEntry : entry.getEntries().values()) {
                        createTable(st, subEntry);
                    }
                }
            }
            for (MainEntityType type : EntityMetadataCache.getAll()) {
                for (EntityType entityType : type.getAllEntities().values()) {
                    if (entityType.getView() != null) {
                        st.execute("CREATE VIEW IF NOT EXISTS " + entityType.getTable() + " AS " + entityType.getView());
                    }
                }
            }
        }
    }

    private static void createTable(Statement st, EntityType type) throws SQLException {
        if (type.getTable() == null || type.getTable().isEmpty() || type.getView() != null) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getTable()).append(" (");
        sql.append(type.getParent() == null ? "fid BIGINT PRIMARY KEY" : "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0");
        for (EntityType.Field field : type.getFields().values()) {
            if ("multiref".equals(field.kind)) {
                st.execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + "_" + field.name + " (fid BIGINT, fbasedataid BIGINT)");
                continue;
            }
            if ("seq".equals(field.name) && type.getParent() != null) {
                continue;
            }
            sql.append(", ").append(field.column).append(' ').append(columnType(field.kind));
        }
        st.execute(sql.append(')').toString());
    }

    private static String columnType(String kind) {
        switch (kind) {
            case "text":
                return "VARCHAR DEFAULT ''";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(30,10) DEFAULT 0";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            case "date":
                return "TIMESTAMP";
            default:
                return "BIGINT DEFAULT 0";
        }
    }

    /** Runs a script of statements separated by semicolons at line ends. */
    public static void runScript(String script) {
        for (String statement : script.split(";\\s*(\\r?\\n|$)")) {
            String sql = statement.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (!sql.isEmpty()) {
                update(sql);
            }
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The rows of a query, each a map from lower-case column label to value. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    public static synchronized long[] nextIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ((Number) query("SELECT NEXT VALUE FOR standin_id AS id").get(0).get("id")).longValue();
        }
        return ids;
    }

    /** Starts a transaction, or joins the one running. */
    public static synchronized void begin() {
        try {
            if (txDepth++ == 0) {
                getConnection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends one level; the outermost level commits, or rolls back when any level asked for it. */
    public static synchronized void end(boolean rollback) {
        try {
            rollbackOnly |= rollback;
            if (--txDepth == 0) {
                if (rollbackOnly) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                rollbackOnly = false;
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

}
