// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.api;

/** The outcome of a service call. */
public class ApiResult {
    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.message = message;
        return r;
    }

    @Override
    public String toString() {
        return success ? "success " + data : "failed " + message;
    }
}
