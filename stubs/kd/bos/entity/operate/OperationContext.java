// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.operate;

import java.util.Map;

public class OperationContext {
    private Map<String, Object> parameter;

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }
}
