// Stand-in of the platform's exception: an error code (its message formatted with the args) and a cause.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + String.format(String.valueOf(errorCode.getMessage()), args), cause);
    }
}
