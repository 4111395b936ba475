/*
 * Exception carrying an ExceptionType fixed at construction, so callers can tell network failures
 * from others.
 */
package de.selnora.android.et4pagesstick.util;

public class CustomException extends Exception {
    private ExceptionType mType;

    public CustomException(String msg, ExceptionType type) {
        super(msg);
        mType = type;
    }

    public CustomException(String msg, Exception ex, ExceptionType type) {
        super(msg, ex);
        mType = type;
    }

    public ExceptionType getType() {
        return mType;
    }
}
