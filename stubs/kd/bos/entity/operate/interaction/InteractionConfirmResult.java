/*
 * Stand-in for the business platform's answers to interactions: sponsor to answer, read from JSON.
 */
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class InteractionConfirmResult {

    private final Map<String, String> results = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        if (map != null) {
            map.forEach((k, v) -> result.results.put(k, v == null ? null : String.valueOf(v)));
        }
        return result;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
