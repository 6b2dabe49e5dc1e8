/*
 * Unchecked exception that carries an arbitrary detail object alongside the usual message and
 * cause; ThrowableMessage shows its localized message to users when it is non-empty.
 */
package com.milera.hellorf.lang;

public class ValidatorException extends RuntimeException {

    /**
     * Stored as given and never inspected here, so it may be null.
     */
    private final Object mDetailObject;

    public ValidatorException(Object detailObject) {
        mDetailObject = detailObject;
    }

    public ValidatorException(Object detailObject, String message) {
        super(message);
        mDetailObject = detailObject;
    }

    public ValidatorException(Object detailObject, String message, Throwable cause) {
        super(message, cause);
        mDetailObject = detailObject;
    }

    public ValidatorException(Object detailObject, Throwable cause) {
        super(cause);
        mDetailObject = detailObject;
    }

    public Object getDetailObject() {
        return mDetailObject;
    }
}
