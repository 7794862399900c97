/*
 * Pairs an ErrorCode with a detail, and the message is "NAME: detail". For example,
 * MP200Exception(BAD_SWIPE) gives "BAD_SWIPE: E99|Bad Swipe". getReason() returns the code's text
 * even when the detail differs from it.
 */
package com.talvilin.middleware.device;

/**
 * A reader or update failure with its ErrorCode and a detail text.
 */
@SuppressWarnings("serial")
class MP200Exception extends Exception {
    private final ErrorCode errorCode;
    private final String detail;

    MP200Exception(ErrorCode errorCode) {
        this(errorCode, errorCode.text);
    }

    MP200Exception(ErrorCode errorCode, String detail) {
        super(errorCode + ": " + detail);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    ErrorCode getErrorCode() {
        return errorCode;
    }

    String getDetail() {
        return detail;
    }

    String getReason() {
        return errorCode.text;
    }
}
