/*
 * Stand-in for the business platform's configuration-client string helper.
 */
package kd.bos.config.client.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
