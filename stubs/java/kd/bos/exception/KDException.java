// Stand-in of the platform's exception: the error code's message (formatted with the args) over its cause.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(String.valueOf(errorCode.getMessage()), args),
            cause);
    }
}
