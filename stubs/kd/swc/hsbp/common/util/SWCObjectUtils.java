/*
 * Replacement of the SWC base library's object helpers.
 */
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class SWCObjectUtils {

    /** Null, blank text, an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
