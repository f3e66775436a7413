/*
 * Stand-in for the business platform's string helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String text, String other) {
        return Objects.equals(text, other);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
