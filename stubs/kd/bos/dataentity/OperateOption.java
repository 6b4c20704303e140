// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** The variables of an operation. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Throws when the variable is missing. */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("no operation variable " + name);
        }
        return variables.get(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
