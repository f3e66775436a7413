/*
 * Stand-in for the business platform's operation option: string variables shared by an operation's plug-ins and
 * validators.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public String getVariableValue(String name) {
        String value = variables.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Option variable " + name + " is not set");
        }
        return value;
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }
}
