/*
 * Replacement of the SWC base library's JSON helper (Jackson).
 */
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class SWCJSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SWCJSONUtils() {
    }

    /** The JSON text read as the given type; an IOException when it is not valid JSON of that type. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
