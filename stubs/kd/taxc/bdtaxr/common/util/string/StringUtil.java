/* Replacement for the sibling module kd.taxc.bdtaxr: null-safe string checks. */
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {

    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    /** True when every text has a non-whitespace character. */
    public static boolean isNoneBlank(String... texts) {
        for (String text : texts) {
            if (text == null || text.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
