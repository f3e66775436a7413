/*
 * Stand-in for the business platform's interaction context: the form the client shows and its parameters.
 */
package kd.bos.entity.operate.interaction;

import java.util.LinkedHashMap;
import java.util.Map;

public class InteractionContext {

    private String custShowFormId;
    private final Map<String, String> custShowParameter = new LinkedHashMap<>();

    public String getCustShowFormId() {
        return custShowFormId;
    }

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }

    public Map<String, String> getCustShowParameter() {
        return custShowParameter;
    }
}
