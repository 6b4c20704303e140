// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.exception;

public class ErrorCode {
    private final String code;

    public ErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
