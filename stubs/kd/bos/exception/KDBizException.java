// Stand-in for the host platform's business exception (unchecked).
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
    }

    private static String message(ErrorCode errorCode, Object[] args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        return message == null || args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
