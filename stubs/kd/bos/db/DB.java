/*
 * Stand-in for the host platform (kd.bos): runs SQL on an in-memory H2 database, one per route
 * name. On a route's first use the schema script /db/<route>.sql is loaded from the classpath
 * (if there is one). reset(route) empties a route's database and loads the script again.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;

public class DB {

    private static final Set<String> LOADED = new HashSet<>();

    private DB() {
    }

    /** True when the route's database has a table of that name, whatever its case. */
    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection con = connect(route);
             ResultSet rs = con.getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a query and returns all its rows; algoKey only names the caller. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Connection con = connect(route);
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(values);
            }
            return new DataSet(names, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    /** Runs one statement with its ? parameters (params may be null or empty). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = connect(route);
             PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs one statement once for each parameter array; returns the update counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = connect(route);
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Drops everything in the route's database and loads its schema script again (for tests). */
    public static void reset(String routeKey) {
        synchronized (LOADED) {
            try (Connection con = DriverManager.getConnection(url(routeKey));
                 Statement st = con.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            LOADED.remove(routeKey);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        synchronized (LOADED) {
            Connection con = DriverManager.getConnection(url(key));
            if (LOADED.add(key)) {
                String script = "/db/" + key + ".sql";
                if (DB.class.getResource(script) != null) {
                    try (Statement st = con.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:" + script + "'");
                    } catch (SQLException e) {
                        LOADED.remove(key);
                        con.close();
                        throw e;
                    }
                }
            }
            return con;
        }
    }

    private static String url(String routeKey) {
        return "jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1";
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }
}
