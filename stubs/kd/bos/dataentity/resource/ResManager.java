/* Stand-in for the host platform (kd.bos): localized texts; the given text is the text of every locale here. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
