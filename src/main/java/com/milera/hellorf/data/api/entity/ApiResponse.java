/*
 * Wraps every typed server response with a result flag, code, message and payload. validateOrThrow
 * fails when result is false and otherwise delegates to data if the payload is itself a Validator.
 */
package com.milera.hellorf.data.api.entity;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

public class ApiResponse<T> implements Validator {
    public boolean result;
    public int code;
    public String message;
    public T data;

    @Override
    public void validateOrThrow() {
        if (!result) {
            throw new ValidatorException(this, message);
        }

        // A null data field fails instanceof, so a null payload passes validation.
        if (data instanceof Validator) {
            Validator validator = (Validator) data;
            validator.validateOrThrow();
        }
    }
}
