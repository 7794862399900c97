package com.talvilin.middleware.device;

/**
 * The public MiddlewareException with the ErrorCode and cause that the payload builder gives it.
 */
@SuppressWarnings("serial")
class MiddlewareException extends com.talvilin.middleware.publicclasses.MiddlewareException {
    final ErrorCode errorCode;

    MiddlewareException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    MiddlewareException(ErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, message);
        initCause(cause);
    }
}
