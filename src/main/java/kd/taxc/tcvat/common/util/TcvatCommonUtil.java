/*
 * Small helpers of the VAT module.
 */
package kd.taxc.tcvat.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvatCommonUtil {

    /**
     * The next number of the entity for today: "ENTITY-yyyyMMdd-0001", one above the highest
     * number of today already taken.
     */
    public static String getBillno(String entityName) {
        String prefix = entityName.toUpperCase(Locale.ROOT) + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        int last = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityName, "number", new QFilter[]{new QFilter("number", QCP.like, prefix + "%")})) {
            last = Math.max(last, Integer.parseInt(row.getString("number").substring(prefix.length())));
        }
        return prefix + String.format("%04d", last + 1);
    }
}
