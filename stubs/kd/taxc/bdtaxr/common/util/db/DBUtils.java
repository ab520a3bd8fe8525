/* Replacement for the sibling module kd.taxc.bdtaxr: runs SQL on the tax database route "taxc" through kd.bos.db.DB. */
package kd.taxc.bdtaxr.common.util.db;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    private static final DBRoute TAXC = DBRoute.of("taxc");

    public static boolean execute(String sql) {
        return DB.execute(TAXC, sql, null);
    }

    /** Runs the statement once for each parameter array. */
    public static int[] executeBatch(String sql, List<Object[]> paramsList) {
        return DB.executeBatch(TAXC, sql, paramsList);
    }
}
