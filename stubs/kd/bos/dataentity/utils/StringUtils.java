/* Stand-in for the host platform (kd.bos): null-safe string checks. */
package kd.bos.dataentity.utils;

/**
 * isBlank is true for null or trimmed-empty text; startsWith is false on any null.
 */
public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null || b == null ? a == b : a.toString().contentEquals(b);
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }
}
