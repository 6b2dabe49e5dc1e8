/*
 * Base server reply with a success flag and a message; validation throws a ValidatorException
 * carrying that message when result is false, and subclasses copy both fields from a raw response.
 */
package com.milera.hellorf.data.api.entity.passport;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

public class SimpleResult implements Validator {
    public boolean result;
    public String message;

    public SimpleResult() {
    }

    protected SimpleResult(SimpleResult source) {
        result = source.result;
        message = source.message;
    }

    @Override
    public void validateOrThrow() {
        if (!result) {
            throw new ValidatorException(this, message);
        }
    }
}
