/*
 * Serial numbers that link a draft summary row to its detail rows: 32 hex digits without dashes.
 */
package kd.taxc.tcvat.common.util;

public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
