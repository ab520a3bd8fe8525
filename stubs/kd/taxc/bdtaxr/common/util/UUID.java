/* Replacement for the sibling module kd.taxc.bdtaxr: random serial numbers (32 hex digits). */
package kd.taxc.bdtaxr.common.util;

public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
