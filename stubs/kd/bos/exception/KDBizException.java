// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.exception;

/** A business failure whose message is shown to the user as it is. */
public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("bos.bizexception");
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
